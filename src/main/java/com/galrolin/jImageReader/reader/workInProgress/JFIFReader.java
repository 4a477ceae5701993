/*
 * Parses a JPEG file held in memory and walks its Huffman-coded scan data value by value, then
 * builds a BufferedImage from a bitmap sized by the frame. processFile runs three steps in order.
 * readFile loads the whole file into buffer. parse reads the JFIF header and then each marker
 * segment, filling the quantization tables, the frame size and components, and the four Huffman
 * trees. createBufferedImage copies the bitmap's pixels into an ARGB image. Parsed values live in
 * fields, so the scan can only use tables and a frame that came before it in the file.
 */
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
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class JFIFReader implements JImageReader {
    static Logger logger = Logger.getLogger("jfifFilter");

    File jfifFile;
    BufferedImage thisBufferedImage;
    int width;
    int height;
    byte[] buffer;

    IBitmap bitmap;

    /**
     * Markers are kept as shorts cast from their two-byte codes, so they equal the signed value
     * readShort returns for the same bytes; 0xFFD8, for example, is -40.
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


    /**
     * Hold the JFIF header fields as parse reads them, in file order.
     */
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
    /**
     * Set by tables with ids 0 and 1; a later table with the same id replaces the earlier one.
     */
    QuantizationTable luminanceQuantization;
    QuantizationTable chrominanceQuantization;

    /**
     * Taken from the frame's component list: the component with quantization selector 0 becomes Y,
     * the next two become Cb and Cr in that order.
     */
    ImageComponent Y;
    ImageComponent Cb;
    ImageComponent Cr;

    /**
     * Built by inputHuffmanTables and chosen by each table's class/id byte; scan decoding starts
     * in dc_Luminance and moves among all four.
     */
    HuffmanTree dc_Luminance;
    HuffmanTree ac_Luminance;
    HuffmanTree dc_Chrominance;
    HuffmanTree ac_Chrominance;

    public JFIFReader(String fileName){
        jfifFile = new File(fileName);
    }

    /**
     * readFile logs an I/O error and throws it on as an UncheckedIOException.
     */
    public void processFile() throws IllegalDataException, UnsupportedVariantException {
        // Must run before parse, which reads only from buffer.
        readFile();
        try {
            parse();
        } catch (IllegalDataException e) {
            throw e;
        } catch (UnsupportedVariantException e) {
            throw e;
        }
        // Reached whenever parse returns, and parse also returns normally after printing an
        // IOException.
        createBufferedImage();
    }

    public void parse() throws IllegalDataException, UnsupportedVariantException{
        int bytesRead = 0;
        // DataInputStream reads multi-byte values big-endian, the byte order JPEG segments use.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        try {
            // The opening bytes are read as a fixed layout: the start-of-image marker, then the
            // APP0 marker, length, 5-byte identifier, version, density and thumbnail size. The
            // marker values are stored, not compared.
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
            // Both sizes are masked to 0-255 and each thumbnail pixel takes 3 bytes: a 16 by 8
            // thumbnail gives 384 bytes, and none when either size is zero.
            int thumbnailSize = (thumbnailWidth & 0xFF) * (thumbnailHeight & 0xFF) * 3;
            thumbnail = new byte[thumbnailSize];
                in.read(thumbnail,0, thumbnailSize);
                bytesRead+= thumbnailSize;

                // Each pass reads one marker and handles its segment. The loop ends at end of
                // image, or when a read runs past the buffer and the IOException below ends parse.
                while (true) {
                    short sectionHeader = in.readShort();
                    if (sectionHeader == DEFINE_QUANTIZATION_TABLES) {
                        inputQuantizationTables(in);
                        continue;
                    }
                    if (sectionHeader == START_OF_FRAME) {
                        // Baseline frame: length, sample precision, line count and samples per
                        // line, then 3 bytes per component. bitmap is created here, so
                        // createBufferedImage needs a frame to have been read.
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
                            // The high nibble is the horizontal sampling factor and the low nibble
                            // the vertical one, as lumaBlocks reads them.
                            ic.sampleFactor = in.readByte();
                            ic.quantumSelect = in.readByte();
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
                        // The scan header is consumed without being kept: two selector bytes per
                        // component, then the spectral start, end and approximation bytes, read as
                        // a short and a byte.
                        short scanLength = in.readShort();
                        byte numComponents = in.readByte();
                        short dataUnitSelector;
                        for (int i = 0; i < numComponents; i++) {
                            dataUnitSelector = in.readByte();
                            dataUnitSelector = in.readByte();
                        }
                        dataUnitSelector = in.readShort();
                        dataUnitSelector = in.readByte();
                        // The entropy-coded data runs up to the next marker, a 0xFF followed by
                        // neither 0x00 nor a restart code (0xD0 to 0xD7); the marker is left unread.
                        int scanStart = buffer.length - in.available();
                        int scanEnd = scanStart;
                        while(scanEnd + 1 < buffer.length && (buffer[scanEnd] != (byte)0xff
                                || buffer[scanEnd+1] == 0x00 || (buffer[scanEnd+1] & 0xF8) == 0xD0)) scanEnd++;
                        int scanSize = scanEnd - scanStart;
                        // This read leaves the stream at the marker that ends the scan, which the
                        // next loop pass reads.
                        byte[] bits = new byte[scanSize];
                        in.read(bits, 0, scanSize);
                        int ptr = 0;
                        List<Byte> bytes = new ArrayList<>();
                        // Removes byte stuffing: a 0xFF 0x00 pair adds one 0xFF and skips the
                        // 0x00, and any other 0xFF is left out. For FF 00 12 the list gets FF 12.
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
                        // A block is one value from a DC tree, then values from the AC tree of the
                        // same kind until 63 coefficients or an end of block. A unit holds the Y
                        // blocks that Y's sampling factors give, then one block each of Cb and Cr,
                        // which take the chrominance trees.
                        int lumaBlocks = Y == null ? 1 : (Y.sampleFactor >> 4) * (Y.sampleFactor & 0x0F);
                        int blocksPerUnit = lumaBlocks + (Cb == null ? 0 : 1) + (Cr == null ? 0 : 1);
                        int block = 0;
                        int coefficient = 0;
                        HuffmanTree currentTree = dc_Luminance;
                        if (currentTree == null) throw new IOException("Huffman table not defined");
                        HuffmanTree.Node node = currentTree.head;
                        boolean traversingTree = true;
                        int numSignedValueBits = 0;
                        List<Boolean> signedValue = new ArrayList<>();
                        while(iter.hasNext())
                        {
                            byte nextByte = iter.next();

                            // Bits are taken most significant first. Each bit either moves one
                            // step down the current tree or is collected as a magnitude bit.
                            for(int b = 0; b < 8; b++)
                            {
                                if(traversingTree) {
                                    if (bitIsOne(nextByte, b)) {
                                        node = node.one();
                                        if (node == null) throw new IOException("Invalid Huffman code");
                                        if (node.isLeaf) {
                                            // The low nibble of the leaf's value is the number of
                                            // magnitude bits that follow the code; an AC value's
                                            // high nibble is the run of zeros before it.
                                            numSignedValueBits = node.value & 0x0F;
                                            traversingTree = false;
                                        }
                                    } else {
                                        node = node.zero();
                                        if (node == null) throw new IOException("Invalid Huffman code");
                                        if (node.isLeaf) {
                                            numSignedValueBits = node.value & 0x0F;
                                            traversingTree = false;
                                        }
                                    }
                                }
                                else{
                                    // At this point, we have traversed the tree to find a value for a DC code
                                    // now we need to find the signed value

                                    signedValue.add(bitIsOne(nextByte,b));
                                    numSignedValueBits--;
                                }
                                // A value of size zero has no magnitude bits and ends with its code.
                                if(!traversingTree && numSignedValueBits == 0) {
                                    // The magnitude bits form an unsigned number. A leading 1
                                    // means the value is that number; a leading 0 means it is
                                    // negative. For the 3 bits 010, bitsValue is 2 and the result
                                    // is -8 + 1 + 2 = -5. With no bits, the empty check makes the
                                    // value 0.
                                    int bitsValue =getValue(signedValue);
                                    int dcValue = 1<<(signedValue.size()-1);
                                    if(signedValue.isEmpty() || signedValue.get(0)) dcValue = bitsValue;
                                    else {
                                        dcValue = (-1*(dcValue << 1)) + 1;
                                        dcValue+=bitsValue;
                                    }
                                    signedValue.clear();
                                    traversingTree = true;

                                    // An AC value of 0x00 ends the block; 0xF0 is a run of 16 zeros.
                                    if(currentTree == dc_Luminance || currentTree == dc_Chrominance) coefficient = 1;
                                    else coefficient = node.value == 0 ? 64 : coefficient + (node.value >> 4) + 1;

                                    // Example: at coefficient 5, an AC value 0x32 skips a run of 3
                                    // and lands on coefficient 9. A DC value moves on to the AC
                                    // tree of the same kind. An AC value that brings the count to
                                    // 64 ends the block, and the next block starts on its DC tree.
                                    if(currentTree == dc_Luminance) currentTree = ac_Luminance;
                                    else if(currentTree == dc_Chrominance) currentTree = ac_Chrominance;
                                    else if(coefficient >= 64) {
                                        coefficient = 0;
                                        // The block index wraps at blocksPerUnit, so after the
                                        // last chrominance block the next unit starts again with
                                        // luminance.
                                        block = (block + 1) % blocksPerUnit;
                                        currentTree = block < lumaBlocks ? dc_Luminance : dc_Chrominance;
                                    }

                                    if (currentTree == null) throw new IOException("Huffman table not defined");
                                    // Each decoded value restarts the walk at the head of the tree
                                    // chosen for what comes next.
                                    node = currentTree.head;
                                }
                            }
                        }
                        // The scan's bytes are used up; the next pass reads the marker that
                        // followed them.
                        continue;
                    }
                    if(sectionHeader == APP12_DUCKY){
                        // Consumes a fixed 17 bytes after the marker: the length, 11 bytes and two
                        // shorts, none of them kept.
                        short sectionLength = in.readShort();
                        byte[] ducky = new byte[11];
                        in.read(ducky, 0, 11);
                        short ignore = in.readShort();
                        ignore = in.readShort();
                        continue;
                    }
                    if(sectionHeader == APP14_ADOBE){
                        // Consumes 14 bytes after the marker, length included: 5 identifier bytes,
                        // three shorts and the color transform byte.
                        short sectionLength = in.readShort();
                        byte[] adobe = new byte[5];
                        in.read(adobe, 0, 5);
                        short DCTEncodeVersion = in.readShort();
                        short APP14Flags0 = in.readShort();
                        short APP14Flags1 = in.readShort();
                        byte ColorTransformCode = in.readByte();
                        continue;
                    }
                    // End of image is the only marker that ends parse normally. A progressive
                    // frame (0xFFC2) has no branch and is skipped by length below like any other
                    // segment. The length is masked to unsigned so that values over 0x7FFF still
                    // skip forward.
                    if(sectionHeader == END_OF_IMAGE) return;
                    // Any other segment, such as a comment or a restart interval, is skipped by its
                    // length, which counts its own two bytes.
                    in.skipBytes((in.readShort() & 0xFFFF) - 2);
                }

        } catch (IOException e) {
            // Any IOException, including an EOFException from reading past the buffer, is printed
            // to standard error and parse returns without throwing.
            System.err.println(e);
        }
    }

    /**
     * Reads the bits as a binary number, first element most significant: [true, false, true] gives
     * 5, and an empty list gives 0.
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
     * bitFromLeft 0 tests the top bit. For 0, the mask 0x80 becomes the byte -128, but both
     * operands widen to int with the same sign extension, so the equality holds exactly when that
     * bit is set.
     */
    private boolean bitIsOne(byte currentByte, int bitFromLeft)
    {
        byte bit = 0x01;

        bit = (byte)(bit<<(7-bitFromLeft));

        if((currentByte & bit) == bit) return true;
        else return false;

    }

    /**
     * Reads as many tables as the length holds, each an id byte and 64 one-byte entries stored row
     * by row in read order. Tables with ids other than 0 and 1 are read and dropped.
     */
    private void inputQuantizationTables(DataInputStream in)  throws IOException {
        // The length counts its own 2 bytes and each table takes 65, so a length of 132 gives (132
        // - 2) / 65 = 2 tables.
        short tableLength = in.readShort();
        for (int c = 0; c < ((tableLength & 0xFFFF) - 2) / 65; c++) {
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
     * Reads tables until the length, which counts its own two bytes, is used up. Each starts with a
     * class/id byte, then counts for lengths 1 to 16, then the values in order of code length.
     */
    private void inputHuffmanTables(DataInputStream in) throws IOException{
        short tableLength = in.readShort();
        // left drops by one for each value read and by 17 for each header in the loop update. A
        // length of 31 leaves 29; twelve values and one header bring it to 0, which ends the loop.
        for(int left = (tableLength & 0xFFFF) - 2; left > 0; left -= 17) {
            byte type = in.readByte();
            byte[] numCodesPerBit = new byte[16];

            for (int i = 0; i < 16; i++) numCodesPerBit[i] = in.readByte();

            HuffmanTree tree = new HuffmanTree();
            // Codes are added shortest first, the order addNode needs in order to hand out codes
            // in counting order.
            for(int bitLength = 1; bitLength < 17; bitLength++)
            {
                int numForBit = numCodesPerBit[bitLength-1] & 0xFF;
                if(numForBit != 0)
                {
                    for(int j = 0; j < numForBit; j++)
                    {
                        byte nextCode = in.readByte();
                        tree.addNode(bitLength, nextCode & 0xFF);
                        left--;
                    }
                }
            }
            // The high nibble is the class, 0 for DC and 1 for AC, and the low nibble is the table
            // id. Any other byte builds a tree that is then dropped. The DC luminance tree is also
            // printed to standard output.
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
     * Same sign rule as the scan decoding, for a value given as a size and its raw bits. Size 3
     * with bits 2 has no top bit set, so it returns -7 + 2 = -5; size 3 with bits 6 returns 6.
     */
    public int convertDCToDecimal(int dcCodeBits, short bits)
    {
        // takes as input the DC code length (bits) of a tree-traversed entry and the appropriate bits from the file
        // and converts it to decimal notation.

        // if we have a code of length 0, then it is zero
        if(dcCodeBits == 0) return 0;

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
            return bits;
        }
            // otherwise, it is a negative number whose absolute value is the complement to 2 to the (dcCodeBits) power
        else{
            int mostNegativePossible = (-1*(1 << dcCodeBits)) + 1;
            return mostNegativePossible + bits;
        }
    }

    /**
     * Loads the whole file into buffer with one readFully, sized by File.length. The stream is
     * closed in finally, where a close error is only logged.
     */
    public void readFile() {
        LittleEndianDataInputStream inFile = null;
        try {
            inFile = new LittleEndianDataInputStream(
                                                     new BufferedInputStream(
                                                     new FileInputStream(
                                                             jfifFile)));
            buffer = new byte[(int) jfifFile.length()];
            inFile.readFully(buffer);
        } catch (IOException ex) {
            logger.error("IO exception while reading", ex);
            throw new UncheckedIOException(ex);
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
     * Copies each bitmap pixel into a row-major array at index y * width + x and writes it to a
     * new ARGB image in one setRGB call. width, height and bitmap come from the start-of-frame
     * segment, so parse must have read one.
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
     * Holds one quantization table's id byte and its 64 entries, kept as raw signed bytes.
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
     * One frame component as read from the start-of-frame segment; sampleFactor packs the
     * horizontal and vertical factors in its two nibbles.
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

    /**
     * Reports the frame size as parsed; both values are 0 until parse has read a frame.
     */
    public String getMetadataSummary() {
        return "JPEG, height: " + height + ", width: " + width;
    }

    /**
     * Null until createBufferedImage has run.
     */
    public BufferedImage getImage() {
        return thisBufferedImage;
    }
}
