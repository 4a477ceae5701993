/*
 * Decodes a text image made of a C-style header comment followed by comma-separated hexadecimal
 * words, then renders it into a BufferedImage. processFile runs the steps in the needed order.
 * readFile loads the file as characters; parse splits them into lines and sends comment lines to
 * the header logic and the rest to the pixel decoders; createBufferedImage copies the filled
 * Bitmap into an ARGB image. The header line holding the format keys sets width, height, depth and
 * bits per item and creates the bitmap, so it must come before any data line. Each data word then
 * adds 32, 16 or 2 pixels, depending on those header values.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.bitmap.IBitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Parser for Sun's Icon Format
 */

public class SunIconReader implements JImageReader {

    static Logger logger = Logger.getLogger("sunIconFilter");

    File icoFile;       //File to parse
    /**
     * The whole file as characters, filled by readFile and split into lines by parse.
     */
    char[] buffer;

    IBitmap bitmap;     // image represented as a matrix of pixels;

    BufferedImage thisBufferedImage;

    // header data:

    int format_version;
    int width;
    int height;
    int depth;
    int valid_bits_per_item;

    /**
     * Header comment lines other than the format line and the closing marker, kept in file order.
     */
    List<String> commentLines = new ArrayList<String>();

    /**
     * Each data line is read as this many comma-separated words.
     */
    final int HEX_STRINGS_PER_ROW = 8;

    private static final String END_COMMENT = "*/";

    public SunIconReader(String string) {
        icoFile = new File(string);

    }

    /**
     * The pixels need the bitmap that parse builds, and the image needs the finished bitmap, so
     * these three calls must run in this order.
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

    public void readFile() {
        InputStreamReader fileReader = null;

        try {
            fileReader = new InputStreamReader(new FileInputStream(icoFile));
            // The buffer is sized from the file's byte length and read with the platform's default
            // charset.
            buffer = new char[(int)icoFile.length()];
            fileReader.read(buffer);

        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            // I/O failures are rethrown unchecked, so callers of readFile do not declare
            // IOException.
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            logger.error("IO exception while reading", e);
            throw new UncheckedIOException(e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                logger.error("IO exception while closing", e);
            }
        }
    }

    public void parse() throws IllegalDataException, UnsupportedVariantException {
        // Lines are handled in file order; a line counts as a comment only if it starts with a
        // slash or an asterisk after trimming.
        String[] lines = String.valueOf(buffer).split("\n");

        try {
            for(String line : lines) {
                if(isComment(line)) {
                    readHeaderInfo(line);
                } else {
                    readImageDataLine(line);
                }
            }
        } catch (IOException e) {
            // An IOException here is logged and not rethrown, so parse returns with whatever
            // pixels were already added.
            logger.error("IOException",e);
        }
    }

    private void readImageDataLine(String line) throws NumberFormatException {
        StringTokenizer comma = new StringTokenizer(line.trim(),",");
        String hexString;
        // A 32-bit item adds 32 monochrome pixels. A 16-bit item adds 16 monochrome pixels at
        // depth 1 or two colour pixels at depth 8. Any other combination uses up the word and adds
        // nothing.
        for(int j = 0; j < HEX_STRINGS_PER_ROW; j++) {
            hexString = getNextToken(comma);
            if(valid_bits_per_item == 32) {
                addThirtyTwoMonochromePixels(hexString);
            }
            if(valid_bits_per_item == 16) {
                if(depth == 1) {
                    addSixteenMonochromePixels(hexString);
                } else if (depth == 8) {
                    addTwoColorPixels(hexString);
                }
            }
        }
    }

    private String getNextToken(StringTokenizer comma) {
        // Tokens are trimmed before the two-character prefix is dropped, so spaces after a comma
        // do not shift it.
        String hexString = comma.nextToken().trim();
        hexString = hexString.substring(2); // strip off initial "0x"
        return hexString;
    }

    private boolean isComment(String line) {
        String trimmed = line.trim();
        if(trimmed.startsWith("/")
                || trimmed.startsWith("*")
                ) return true;
        return false;
    }

    private void readFirstHeaderLine(String line) {
        // Everything before the first key is dropped, and the rest is read as comma-separated
        // key=value pairs, with unknown keys ignored. For example, Width=64, Height=64 sets both
        // fields to 64.
        line = line.substring(line.indexOf("Format"));

        StringTokenizer comma =  new StringTokenizer(line, ",");

        while(comma.hasMoreTokens()) {
            String token = comma.nextToken().trim();
            String[] keyVal = token.split("=");
            String key = keyVal[0];
            int value = Integer.parseInt(keyVal[1]);
            if(key.equals("Format_version")) format_version = value;
            else if(key.equals("Width")) width = value;
            else if(key.equals("Height")) height = value;
            else if(key.equals("Depth")) depth = value;
            else if(key.equals("Valid_bits_per_item")) valid_bits_per_item = value;
        }
    }

    private void readHeaderInfo(String line) throws NumberFormatException, UnsupportedVariantException, IllegalDataException, IOException {
        if(line.trim().equals(END_COMMENT)) {
            // end of the header comment; nothing to read
        } else if(line.trim().startsWith("/* Format_version")) { // check for "/* Format_version" at start of line;
            readFirstHeaderLine(line);
            // The product is computed in long, so a pair such as 70000 by 70000 is rejected here
            // instead of overflowing an int later in createBufferedImage.
            if(width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE) {
                throw new IllegalDataException("Invalid dimensions for Sun icon file; width: "
                        + width + ", height: " + height);
            }
            bitmap = new Bitmap(width,height);
        } else {
            // Any other comment line is kept as it is.
            commentLines.add(line);
        }
    }

    private void addThirtyTwoMonochromePixels(String hexString) throws NumberFormatException {
        int bits;
        // Long.parseLong accepts words of 80000000 and above, which Integer.parseInt would reject
        // as out of range. For 80000000 the top bit is set, so the first pixel is black.
        bits = (int)Long.parseLong(hexString,16); // converting to a signed int

        // most significant bit first, set bits black, as for 16 bits an item
        for(int k = 0; k < 32; k++) {
            if((bits&0x80000000)!=0) bitmap.add(Color.BLACK);
            else bitmap.add(Color.WHITE);
            bits <<= 1;
        }
    }

    private void addTwoColorPixels(String hexWord) throws NumberFormatException {

        short word;
        word = (short)(Integer.parseInt(hexWord,16)&0xffff);
        // the low nybble of the hi byte is the first pixel's color code,
        // the low nybble of the lo byte is the second pixel's color code
        int c = (word&0x0f00)>>>8;
        // Codes 0 to 7 map to a fixed palette and any higher code to black; for the word 0302, the
        // first pixel is orange and the second red.
        if(c == 0x0) bitmap.add(Color.BLACK);
        else if (c == 0x1) bitmap.add(Color.WHITE);
        else if (c == 0x2) bitmap.add(Color.RED);
        else if (c == 0x3) bitmap.add(Color.ORANGE);
        else if (c == 0x4) bitmap.add(Color.YELLOW);
        else if (c == 0x5) bitmap.add(Color.GREEN);
        else if (c == 0x6) bitmap.add(Color.BLUE);
        else if (c == 0x7) bitmap.add(Color.MAGENTA);
        else bitmap.add(Color.BLACK);

        c = word&0x0f;
        if(c == 0x0) bitmap.add(Color.BLACK);
        else if (c == 0x1) bitmap.add(Color.WHITE);
        else if (c == 0x2) bitmap.add(Color.RED);
        else if (c == 0x3) bitmap.add(Color.ORANGE);
        else if (c == 0x4) bitmap.add(Color.YELLOW);
        else if (c == 0x5) bitmap.add(Color.GREEN);
        else if (c == 0x6) bitmap.add(Color.BLUE);
        else if (c == 0x7) bitmap.add(Color.MAGENTA);
        else bitmap.add(Color.BLACK);
    }

    private void addSixteenMonochromePixels(String hexWord) throws NumberFormatException {

        short a;
        // Bits are tested from 0x8000 down, with set bits black; for the word 8001, the first and
        // sixteenth pixels are black and the rest white.
        a = (short)(Integer.parseInt(hexWord,16)&0xffff);
        int mask = 0x8000;
        for(int k = 0; k < 16; k++) {
            if((a&mask)==mask) {
                bitmap.add(Color.BLACK);
            } else {
                bitmap.add(Color.WHITE);
            }
            mask >>>= 1;
        }
    }

    public void createBufferedImage() {

        // Needs a finished parse, because the bitmap is read by coordinate. The array is row-major
        // with stride width, matching the scansize passed to setRGB.
        thisBufferedImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        int[] rgbArray = new int[width * height];
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                rgbArray[y*width + x] = bitmap.getPixelRGB(x,y);
            }
        }
        thisBufferedImage.setRGB(0,0,width,height,rgbArray,0,width);
    }

    public BufferedImage getImage() {
        // Null until createBufferedImage has run.
        return thisBufferedImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMetadataSummary() {
        return "width: " + width + "\n" + "height: " + height;
    }
}
