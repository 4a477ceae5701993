/*
 * Decodes a one-bit paint image into a Bitmap of white and black pixels. The static canReadImage
 * probe peeks at the little-endian header of an ImageInputStream and then puts the stream back
 * where it was. parse reads the same header from the inherited byte buffer, picks version 1 or 2
 * from the two key words, checks the XOR checksum and fills the bitmap row by row. Version 1 rows
 * are packed bits; version 2 has a per-row length table followed by run-length encoded rows, and
 * parseByte unpacks each data byte. The header fields stay set after parse for toString and
 * getMetadataSummary.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads Microsoft Paint files
 */
public class MSPReader extends BaseImageReader implements JImageReader {

    /**
     * The logger is static, so the INFO level set by the file-name constructor applies to every
     * instance that shares it.
     */
    static Logger logger = Logger.getLogger("pcxFilter");

    String newline = "\n";

    short key1;         // "Da" in V1, "Li" in V2
    short key2;         // "nM" in V1, "nS" in V2
    short xAspectRatio;
    short yAspectRatio;
    short xARPrinter;
    short yARPrinter;
    short printerWidth;
    short printerHeight;
    short xAspectCorrection;
    short yAspectCorrection;
    /**
     * Header word that makes the XOR of all thirteen header words, itself included, come out to
     * zero; parse and canReadImage reject the image otherwise.
     */
    short checksum;

    /**
     * Three header words after the checksum that parse reads only to move past them.
     */
    short padding[] = new short[3];

    short version;          // Version 1 file, version 2 file (or run-length-encoded)

    /**
     * A version 2 run-type byte equal to this marks an encoded run, followed by a count byte and a
     * value byte; any other value is a count of literal bytes that follow.
     */
    private static final int ENCODED_RUN = 0;

    public MSPReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    /**
     * Builds a reader for a named file; unlike the provider constructor, it also sets the shared
     * logger to INFO.
     */
    public MSPReader(String fileName) {
        super(null);
        logger.setLevel(Level.INFO);
        file = new File(fileName);
    }

    /**
     * Returns true only if the first two words match one of the two accepted key pairs and the
     * thirteen header words XOR to zero. The stream is marked first and reset in finally, with its
     * original byte order restored, so the same stream can then go to another probe.
     */
    public static boolean canReadImage(ImageInputStream iis) {
        boolean validExtension = false;

        iis.mark();
        ByteOrder order = iis.getByteOrder();
        try {
            // Header words are little-endian; the caller's order is saved above and put back in
            // finally.
            iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            short key1 = iis.readShort();
            short key2 = iis.readShort();
            boolean versionOkay = false;
            // These are the same two key pairs that parse maps to version 1 and version 2.
            if (key1 == 0x6144 && key2 == 0x4d6e) versionOkay = true;
            else if (key1 == 0x694c && key2 == 0x536e) versionOkay = true;

            if(versionOkay) {

                short width = iis.readShort();
                short height = iis.readShort();
                short xAspectRatio = iis.readShort();
                short yAspectRatio = iis.readShort();
                short xARPrinter = iis.readShort();
                short yARPrinter = iis.readShort();
                short printerWidth = iis.readShort();
                short printerHeight = iis.readShort();
                short xAspectCorrection = iis.readShort();
                short yAspectCorrection = iis.readShort();
                short checksum = iis.readShort();

                // For example, if the twelve other words XOR to 0x1234, the checksum word must
                // also be 0x1234 for the running XOR to end at zero.
                short xor = 0;
                xor ^= key1;
                xor ^= key2;
                xor ^= width;
                xor ^= height;
                xor ^= xAspectRatio;
                xor ^= yAspectRatio;
                xor ^= xARPrinter;
                xor ^= yARPrinter;
                xor ^= printerWidth;
                xor ^= printerHeight;
                xor ^= xAspectCorrection;
                xor ^= yAspectCorrection;
                xor ^= checksum;

                if(xor == 0) validExtension = true;
            }

        } catch (IOException ex) {
            // unreadable header: not an MSP file
        } finally {
            // Runs whether or not the header could be read, so the stream always returns to the
            // mark.
            try {
                iis.reset();
                iis.setByteOrder(order);
            } catch (IOException ex) {
                System.err.println("Could not reset input stream" + ex.getMessage());
            }
        }

        return validExtension;
    }


    @Override
    public void parse() throws IllegalDataException {
        // Every header word and pixel byte comes from this one sequential stream over the whole
        // file held in the inherited buffer.
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(this.buffer));
        try {
            key1            = in.readShort();
            key2            = in.readShort();
            width           = in.readShort();
            height          = in.readShort();
            xAspectRatio    = in.readShort();
            yAspectRatio    = in.readShort();
            xARPrinter      = in.readShort();
            yARPrinter      = in.readShort();
            printerWidth    = in.readShort();
            printerHeight   = in.readShort();
            xAspectCorrection   = in.readShort();
            yAspectCorrection   = in.readShort();
            checksum        = in.readShort();

            // Read so that the version 1 pixel bytes or the version 2 length table start at the
            // right offset.
            padding[0]      = in.readShort();
            padding[1]      = in.readShort();
            padding[2]      = in.readShort();

            if(key1 == 0x6144 && key2 == 0x4d6e) {
                version = 1;
            } else if (key1 == 0x694c && key2 == 0x536e) {
                version = 2;
            } else {
                throw new IllegalDataException("Invalid version for MSP file; key1: "
                        + key1 + ", key2: " + key2);
            }

            // The same zero-XOR rule as canReadImage, applied again because parse can run without
            // the probe.
            short xor = 0;
            xor ^= key1;
            xor ^= key2;
            xor ^= width;
            xor ^= height;
            xor ^= xAspectRatio;
            xor ^= yAspectRatio;
            xor ^= xARPrinter;
            xor ^= yARPrinter;
            xor ^= printerWidth;
            xor ^= printerHeight;
            xor ^= xAspectCorrection;
            xor ^= yAspectCorrection;
            xor ^= checksum;

            if(xor != 0) {
                throw new IllegalDataException("Checksum invalid in MSP file");
            }

            if(version == 1) {
                int numBits = 0;
                // The bitmap takes pixels in order through add, left to right and top to bottom.
                bitmap = new Bitmap(width, height);

                int row = 0;
                int col = 0;

                byte nextByte;
                // Each row starts on a fresh byte: when col reaches width, the inner loop breaks
                // and the unused low bits of that byte are skipped. With width 10, a row uses all
                // 8 bits of one byte and the top 2 bits of the next.
                while(row < height) {
                    nextByte = in.readByte();
                    for(int i = 0; i < 8; i++) {
                        if(numBits == (width * height)) break;
                        // Bits are read from the most significant down; a set bit is white in this
                        // format.
                        if((nextByte & 0x80) == 0x80) {
                            bitmap.add(Color.WHITE);
                        } else {
                            bitmap.add(Color.BLACK);
                        }
                        nextByte <<= 1;
                        col++;
                        if(col == width) {
                            col = 0;
                            row++;
                            break;
                        }

                    }
                }
            } else if(version == 2){
                // Logs the header through toString.
                if(logger.isDebugEnabled()) logger.debug(this);

                //make scanline array
                ScanLine[] scanLines = new ScanLine[height];
                // Running total of row lengths, stored as each ScanLine's start offset; the rows
                // are still read in sequence, not by seeking.
                int sum = 0;
                for(int i = 0; i < height; i++) {
                    // One little-endian word per row, which ScanLine treats as unsigned, giving
                    // the byte length of that row's encoded data.
                    short next = in.readShort();
                    scanLines[i] = new ScanLine(next, sum);
                    sum += next;
                }
                if(logger.isDebugEnabled()) logger.debug("sum of encodings: " + sum);

                //create new bitmap given number of rows
                bitmap = new Bitmap(width, height);

                byte runType;

                //for each row in the scanlines array :
                for(int i = 0; i < height; i++) {
                    // bytesProcessed counts encoded bytes used by this row against its table
                    // length. pixelsAccountedFor counts 8 pixel positions per decoded byte, so
                    // parseByte can drop bits past the width.
                    int bytesProcessed = 0;
                    int maxBytesToProcess = scanLines[i].numBytesInLine;
                    int pixelsAccountedFor = 0;
                    // while current byteNum < numBytesInLine
                    while(bytesProcessed < maxBytesToProcess) {
                        //manage run-length encoding:
                        //read 1 byte
                        runType = in.readByte();

                        //if the byte is equal to 0
                        if(runType == ENCODED_RUN) {
                            //read the next byte as the "run count", unsigned
                            int runCount = in.readByte() & 0xFF;
                            //  read the next byte as the run byte
                            byte runValue = in.readByte();

                            //  for(run count):
                            for(int j = 0; j < runCount; j++) {
                                // add the bits for the runValue
                                parseByte(runValue, pixelsAccountedFor);
                                // An encoded run takes three bytes of the row however long it is:
                                // a count of 5 with value 0xFF adds up to 40 white pixels for 3
                                // bytes.
                                pixelsAccountedFor += 8;
                            }
                            //  add 3 to byteNum
                            bytesProcessed += 3;
                            // Skips the literal path below and its extra type-byte increment,
                            // which the 3 above already covers.
                            continue;
                        }

                        //if the byte is not equal to 0
                        int runCount = runType & 0xFF;
                        
                        // read new bytes for a count equal to the current byte
                        for(int j = 0; j < runCount; j++) {
                            // Literal bytes: a type byte of 2 is followed by two data bytes, each
                            // unpacked into up to 8 pixels, so the row advances 3 bytes in all
                            // once the type byte is counted below.
                            parseByte(in.readByte(), pixelsAccountedFor);
                            bytesProcessed++;
                            pixelsAccountedFor += 8;
                        }

                        bytesProcessed++;   // add run type byte
                    }
                    
                    // If the row's data covered fewer pixels than the width,
                    // pad the rest of the row with black.
                    if(pixelsAccountedFor >= width) continue;
                    else {
                        for(int j = pixelsAccountedFor; j < width; j++) bitmap.add(Color.BLACK);
                    }
                }
            }

        } catch (IOException e) {
            // Any IOException from the reads is logged and raised as IllegalDataException, so
            // callers handle one exception type.
            logger.error("IOException", e);
            throw new IllegalDataException("Truncated MSP file");
        }
    }

    // A scan line that ends within a byte leaves that byte's last bits as padding, not pixels.
    private void parseByte(byte runValue, int pixelsInRow) {
        // Walks the byte from the top bit down with a shifting mask, and set bits become white.
        // The loop stops at the row width, so with width 10 and pixelsInRow 8 only the 0x80 and
        // 0x40 bits are added.
        short comparator = 0x80;
        for(int c = 0; c < 8 && pixelsInRow + c < width; c++) {
            if((runValue & comparator) == comparator) bitmap.add(Color.WHITE);
            else bitmap.add(Color.BLACK);

            comparator >>>= 1;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Holds one row's encoded length from the version 2 table and the running offset where that
     * row's data begins after the table.
     */
    public class ScanLine {
        int numBytesInLine;
        int startOfLine;
        public ScanLine(short info, int prevEnd) {
            // Masking keeps lengths of 0x8000 and above positive instead of turning them into
            // negative shorts.
            numBytesInLine = (info & 0xFFFF);
            startOfLine = prevEnd;
        }
    }

    /**
     * Returns a String containing metadata for this image.
     * Pattern: <description><next_line><next_line><width><next_line><height>
     *
     * @return A String containing the image description, width and height of an image, separated by newline characters.
     */
    public String getMetadataSummary() {
        return "Microsoft Paint Image"
                + newline + newline
                + "width: "
                + width
                + newline
                + "height: "
                + height;
    }

    @Override
    public String toString() {
        // Lists every header word except padding, one per line; version 2 parsing logs this at
        // debug level.
        StringBuffer buf = new StringBuffer();
        buf.append("key1: " + key1 + newline);
        buf.append("key2: " + key2 + newline);
        buf.append("width: " + width + newline);
        buf.append("height: " + height + newline);
        buf.append("xAspectRatio: " + xAspectRatio + newline);
        buf.append("yAspectRatio: " + yAspectRatio + newline);
        buf.append("xAspectRatioPrinter: " + xARPrinter + newline);
        buf.append("yAspectRatioPrinter: " + yARPrinter + newline);
        buf.append("printerWidth: " + printerWidth + newline );
        buf.append("printerHeight: " + printerHeight + newline);
        buf.append("xAspectCorrection: " + xAspectCorrection + newline);
        buf.append("yAspectCorrection: " + yAspectCorrection + newline);
        buf.append("checksum: " + checksum + newline);
        return buf.toString();
    }

}
