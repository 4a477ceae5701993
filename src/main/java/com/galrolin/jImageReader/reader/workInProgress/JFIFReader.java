package com.galrolin.jImageReader.reader.workInProgress;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.bitmap.IBitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;
import com.galrolin.jImageReader.reader.JImageReader;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parses the JFIF header and the marker segments that follow, decoding scan data with the Huffman
 * tables read earlier.
 */
public class JFIFReader implements JImageReader {
    static Logger logger = Logger.getLogger("jfifFilter");

    File jfifFile;
    BufferedImage thisBufferedImage;
    int width;
    int height;
    byte[] buffer;

    IBitmap bitmap;

    /**
     * Markers are signed shorts so they compare directly with DataInputStream.readShort, which
     * reads two bytes big-endian.
     */
    short START_OF_IMAGE = (short) 0xFFD8;
    short START_OF_FRAME = (short) 0xFFC0;
    short START_OF_FRAME_PROGRESSIVE = (short) 0xFFC2;
    short DEFINE_HUFFMAN_TABLE = (short) 0xFFC4;
    short DEFINE_QUANTIZATION_TABLES = (short) 0xFFDB;
    short DEFINE_RESTART_INTERVAL = (short) 0xFFDD;
    short START_OF_SCAN = (short) 0xFFDA;
    short RESTART_0 = (short) 0xFFD0;
    short RESTART_1 = (short) 0xFFD1;
    short RESTART_2 = (short) 0xFFD2;
    short RESTART_3 = (short) 0xFFD3;
    short RESTART_4 = (short) 0xFFD4;
    short RESTART_5 = (short) 0xFFD5;
    short RESTART_6 = (short) 0xFFD6;
    short RESTART_7 = (short) 0xFFD7;
    short APPLICATION_SPECIFIC;
    short APP12_DUCKY = (short) 0xFFEC;
    short APP14_ADOBE = (short) 0xFFEE;
    short COMMENT = (short) 0xFFFE;
    short END_OF_IMAGE = (short) 0xFFD9;


    short startOfImage;
    short app0Marker;
    short lengthOfSegment;
    byte[] identifier = new byte[5];
    byte majorVersion;
    byte minorVersion;
    byte densityUnits;
    short xDensity;
    short yDensity;
    byte thumbnailWidth;
    byte thumbnailHeight;
    byte[] thumbnail;
    QuantizationTable luminanceQuantization;
    QuantizationTable chrominanceQuantization;

    ImageComponent Y;
    ImageComponent Cb;
    ImageComponent Cr;

    HuffmanTree dc_Luminance;
    HuffmanTree ac_Luminance;
    HuffmanTree dc_Chrominance;
    HuffmanTree ac_Chrominance;

    public JFIFReader(String fileName){
        jfifFile = new File(fileName);
    }

    /**
     * readFile logs I/O errors instead of throwing them.
     */
    public void processFile() throws IllegalDataException, UnsupportedVariantException {
        readFile();
        try {
            parse();
        } catch (IllegalDataException e) {
            throw e;
        } catch (UnsupportedVariantException e) {
            throw e;
        }
        createBufferedImage();
    }

    /**
     * Expects SOI followed directly by the APP0 segment, read in its fixed field order. I/O
     * errors, including running off the end of the buffer, are printed and end parsing.
     */
    public void parse() throws IllegalDataException, UnsupportedVariantException{
        int bytesRead = 0;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        try {
            startOfImage = in.readShort();
            bytesRead += 2;
            app0Marker = in.readShort();
            bytesRead+=2;
            lengthOfSegment = in.readShort();
            bytesRead+=2;
            in.read(identifier,0,5);
            bytesRead+=5;
            majorVersion = in.readByte();
            bytesRead+=1;
            minorVersion = in.readByte();
            bytesRead+=1;
            densityUnits = in.readByte();
            bytesRead+=1;
            xDensity = in.readShort();
            bytesRead+=2;
            yDensity= in.readShort();
            bytesRead+=2;
            thumbnailWidth = in.readByte();
            bytesRead+=1;
            thumbnailHeight= in.readByte();
            bytesRead+=1;
            // Masked because the dimensions are signed bytes. The thumbnail takes 3 bytes per
            // pixel, e.g. 16 x 16 gives 768 bytes.
            int thumbnailSize = (thumbnailWidth & 0xFF) * (thumbnailHeight & 0xFF) * 3;
            thumbnail = new byte[thumbnailSize];
                in.read(thumbnail,0, thumbnailSize);
                bytesRead+= thumbnailSize;

                // Each pass reads one 2-byte marker. The loop ends on END_OF_IMAGE or when a read
                // fails at the end of the buffer.
                while (true) {
                    short sectionHeader = in.readShort();
                    if (sectionHeader == DEFINE_QUANTIZATION_TABLES) {
                        inputQuantizationTables(in);
                        continue;
                    }
                    if (sectionHeader == START_OF_FRAME) {
                        short sectionLength = in.readShort();
                        byte samplePrecision = in.readByte();
                        short numLines = in.readShort();
                        short samplesPerLine = in.readShort();
                        height = numLines;
                        width = samplesPerLine;
                        bitmap = new Bitmap(width, height);
                        byte numImageComponents = in.readByte();
                        for (int i = 0; i < numImageComponents; i++) {
                            ImageComponent ic = new ImageComponent();
                            ic.id = in.readByte();
                            ic.sampleFactor = in.readByte();
                            ic.quantumSelect = in.readByte();
                            // The component using quantization table 0 becomes Y. The first other
                            // one becomes Cb and any later one Cr.
                            if(ic.quantumSelect == 0) Y = ic;
                            else if(Cb == null) Cb = ic;
                            else Cr = ic;
                        }
                        continue;
                    }
                    if (sectionHeader == DEFINE_HUFFMAN_TABLE) {
                        inputHuffmanTables(in);
                        continue;
                    }
                    if (sectionHeader == START_OF_SCAN) {
                        short scanLength = in.readShort();
                        byte numComponents = in.readByte();
                        short dataUnitSelector;
                        // Two selector bytes per component, then 3 more bytes before the
                        // entropy-coded data.
                        for (int i = 0; i < numComponents; i++) {
                            dataUnitSelector = in.readByte();
                            dataUnitSelector = in.readByte();
                        }
                        dataUnitSelector = in.readShort();
                        dataUnitSelector = in.readByte();
                        // Masked so a length read as a negative short still gives a positive array
                        // size.
                        int scanSize = scanLength & 0xFFFF;
                        byte[] bits = new byte[scanSize];
                        in.read(bits, 0, scanSize);
                        int ptr = 0;
                        List<Byte> bytes = new ArrayList<>();
                        // Undoes byte stuffing: 0xFF 0x00 becomes one 0xFF. Any other 0xFF is
                        // dropped, including one in the last position.
                        for(int i = 0; i < bits.length; i++)
                        {
                            byte bite = bits[i];
                            if(bite != (byte)0xff) bytes.add(bite);
                            else if(i+1 <bits.length){
                                byte nextBite = bits[i+1];
                                if(nextBite == (byte)0x00)
                                {
                                    bytes.add(bite);
                                    i++;
                                }
                            }
                        }

                        Iterator<Byte> iter = bytes.iterator();
                        // Values are decoded in turn with the DC luminance, AC luminance, DC
                        // chrominance and AC chrominance trees, and then the cycle repeats.
                        HuffmanTree currentTree = dc_Luminance;
                        if (currentTree == null) throw new IOException("Huffman table not defined");
                        HuffmanTree.Node node = currentTree.head;
                        boolean traversingTree = true;
                        int numSignedValueBits = 0;
                        List<Boolean> signedValue = new ArrayList<>();
                        while(iter.hasNext())
                        {
                            Byte nextByte = iter.next();
                            byte byteByte = (byte)nextByte;

                            // Bits are taken most significant first. A code can span bytes because
                            // node and traversingTree carry over between bytes.
                            for(int b = 0; b < 8; b++)
                            {
                                if(traversingTree) {
                                    if (bitIsOne(byteByte, b)) {
                                        node = node.one();
                                        if (node == null) throw new IOException("Invalid Huffman code");
                                        if (node.isLeaf) {
                                            // The leaf's value is the number of magnitude bits
                                            // that follow the code.
                                            numSignedValueBits = node.value;
                                            traversingTree = false;
                                        }
                                    } else {
                                        node = node.zero();
                                        if (node == null) throw new IOException("Invalid Huffman code");
                                        if (node.isLeaf) {
                                            numSignedValueBits = node.value;
                                            traversingTree = false;
                                        }
                                    }
                                }
                                else{
                                    // At this point, we have traversed the tree to find a value for a DC code
                                    // now we need to find the signed value

                                    signedValue.add(bitIsOne(byteByte,b));
                                    numSignedValueBits--;
                                    if(numSignedValueBits == 0) {
                                        int bitsValue =getValue(signedValue);
                                        int dcValue = 1<<(signedValue.size()-1);
                                        if(signedValue.get(0)) dcValue += bitsValue;
                                        else {
                                            // Example with bits 01 (n = 2): dcValue 2 becomes -(4)
                                            // + 1 = -3, then adding the bits value 1 gives -2.
                                            dcValue = (-1*(dcValue << 1)) + 1;
                                            dcValue+=bitsValue;
                                        }
                                        signedValue.clear();
                                        traversingTree = true;

                                        if(currentTree == dc_Luminance) currentTree = ac_Luminance;
                                        else if(currentTree == ac_Luminance) currentTree = dc_Chrominance;
                                        else if(currentTree == dc_Chrominance) currentTree = ac_Chrominance;
                                        else currentTree = dc_Luminance;

                                        if (currentTree == null) throw new IOException("Huffman table not defined");
                                        node = currentTree.head;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    if(sectionHeader == APP12_DUCKY){
                        short sectionLength = in.readShort();
                        byte[] ducky = new byte[11];
                        in.read(ducky, 0, 11);
                        short ignore = in.readShort();
                        ignore = in.readShort();
                        continue;
                    }
                    if(sectionHeader == APP14_ADOBE){
                        short sectionLength = in.readShort();
                        byte[] adobe = new byte[5];
                        in.read(adobe, 0, 5);
                        short DCTEncodeVersion = in.readShort();
                        short APP14Flags0 = in.readShort();
                        short APP14Flags1 = in.readShort();
                        byte ColorTransformCode = in.readByte();
                    }
                    if(sectionHeader == END_OF_IMAGE) return;
                }

        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /**
     * Reads the list as a binary number with the first entry most significant: true, false, true
     * gives 5.
     */
    private int getValue(List<Boolean> values)
    {
        int next = 1;
        int sum = 0;
        for(int i = values.size() -1; i > -1; i--)
        {
            boolean value = values.get(i);
            if(value) sum+= next;
            next =next<<1;
        }
        return sum;
    }

    /**
     * Bit 0 is the most significant. Its mask (byte)0x80 is negative, but both sides of the
     * comparison sign-extend alike, so the test still holds.
     */
    private boolean bitIsOne(byte currentByte, int bitFromLeft)
    {
        byte bit = 0x01;

        bit = (byte)(bit<<(7-bitFromLeft));

        if((currentByte & bit) == bit) return true;
        else return false;

    }

    /**
     * Always reads two tables, each an id byte and 64 one-byte entries stored row by row in read
     * order. Tables with ids other than 0 and 1 are read and dropped, and the length field does
     * not size the read.
     */
    private void inputQuantizationTables(DataInputStream in)  throws IOException {
        short tableLength = in.readShort();
        for (int c = 0; c < 2; c++) {
            QuantizationTable qt = new QuantizationTable();
            qt.destinationID = in.readByte();
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    qt.table[i][j] = in.readByte();
                }
            }
            if (qt.destinationID == 0) luminanceQuantization = qt;
            else if (qt.destinationID == 1) chrominanceQuantization = qt;
        }
    }

    /**
     * Always reads four tables. Each starts with a class/id byte, then the count of 1-bit codes,
     * which is skipped, then counts for lengths 2 to 16, then the values in order of code length.
     */
    private void inputHuffmanTables(DataInputStream in) throws IOException{
        short tableLength = in.readShort();
        for(int h = 0; h < 4; h++) {
            byte type = in.readByte();
            in.readByte();
            byte[] numCodesPerBit = new byte[15];

            for (int i = 0; i < 15; i++) numCodesPerBit[i] = in.readByte();

            HuffmanTree tree = new HuffmanTree();
            // Values arrive sorted by code length, which addNode relies on to put each code in the
            // leftmost free slot.
            for(int bitLength = 2; bitLength < 17; bitLength++)
            {
                byte numForBit = numCodesPerBit[bitLength-2];
                if(numForBit != 0)
                {
                    for(int j = 0; j < numForBit; j++)
                    {
                        byte nextCode = in.readByte();
                        tree.addNode(bitLength, nextCode);
                    }
                }
            }
            // High nibble 0 means DC and 1 means AC. Low nibble 0 means luminance and 1
            // chrominance. Other types are built and then discarded.
            if(type==0x00) {
                dc_Luminance = tree;
                tree.printTree();
            } else if (type==0x01){
                dc_Chrominance = tree;
            } else if(type==0x10){
                ac_Luminance = tree;
            }else if(type==0x11){
                ac_Chrominance = tree;
            }
        }

    }

    /**
     * Example: dcCodeBits 3 with bits 110 returns 6, and bits 010 give -(1 << 3) + 1 + 2 = -5.
     */
    public int convertDCToDecimal(int dcCodeBits, short bits)
    {
        // takes as input the DC code length (bits) of a tree-traversed entry and the appropriate bits from the file
        // and converts it to decimal notation.

        // if we have a code 0, then it is zero
        if(bits == 0) return 0;

        // if we have a one-bit code, then it is either +1 or -1
        if(dcCodeBits == 1) {
            if(bits == 1) return bits;
            else return -1;
        }

        // if it begins with 1, then it is its own absolute value
        int one = 1;
        int dcMinusOne = dcCodeBits-1;
        one = one << (dcMinusOne);
        if((bits & one) == one) {
            return (int)bits;
        }
            // otherwise, it is a negative number whose absolute value is the complement to 2 to the (dcCodeBits) power
        else{
            int mostNegativePossible = (-1*(1 << dcCodeBits)) + 1;
            return (int)(mostNegativePossible + (int) bits);
        }
    }

    /**
     * Loads the whole file into buffer. parse reads it big-endian through its own DataInputStream.
     */
    public void readFile() {
        LittleEndianDataInputStream inFile = null;
        try {
            inFile = new LittleEndianDataInputStream(
                                                     new BufferedInputStream(
                                                     new FileInputStream(
                                                             jfifFile)));
            // File sizes above Integer.MAX_VALUE do not survive the cast to int.
            buffer = new byte[(int) jfifFile.length()];
            inFile.readFully(buffer);
        } catch (IOException ex) {
            logger.error("IO exception while reading", ex);
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException ex) {
                    logger.error("IO exception while closing", ex);
                }
            }
        }
    }

    /**
     * Copies the bitmap row by row into one ARGB array. Pixel (x, y) sits at y * width + x, e.g.
     * (1, 2) at index 9 when width is 4.
     */
    public void createBufferedImage()
    {
        thisBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int rgbArray[] = new int[width * height];
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                rgbArray[(y * width) + x] = bitmap.getPixelRGB(x, y);
        thisBufferedImage.setRGB(0, 0, width, height,	rgbArray, 0, width);
    }

    /**
     * destinationID is the table id from the segment. table holds its 64 entries row by row as
     * read.
     */
    public class QuantizationTable{

        public QuantizationTable()
        {
            this.table = new byte[8][8];
        }

        byte destinationID;
        byte table[][];
    }

    /**
     * One frame component: id, sampling factor byte and quantization table selector, as read from
     * the frame header.
     */
    public class ImageComponent{
        byte id;
        byte sampleFactor;
        byte quantumSelect;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMetadataSummary() {
        return "JPEG, height: " + height + ", width: " + width;
    }

    public BufferedImage getImage() {
        return thisBufferedImage;
    }
}
