/*
 * Decodes TGA images into a BufferedImage and writes 8-bit grayscale TGA files, working both on
 * its own and as a javax.imageio ImageReader. A decode first loads the whole file into a byte
 * buffer, from a File or from an ImageInputStream. parse then reads the optional version 2 footer
 * and extension area, the 18-byte header, the image ID, the color map and the pixel data into an
 * IBitmap, and createBufferedImage copies that bitmap into an ARGB image. Header values live in
 * instance fields shared by the decoders, the getters and the exporter, so calls must follow that
 * order, and an export overwrites the decoded header. canReadImage is a static probe that checks a
 * stream's header and leaves the stream where it found it.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.BitmapLowRAM;
import com.galrolin.jImageReader.bitmap.IBitmap;
import com.galrolin.jImageReader.bitmap.IndexedBitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;
import com.galrolin.jImageReader.utils.LittleEndianDataOutputStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

/**
 * Can be driven through the ImageReader read method or directly through processFile, getImage and
 * the getters; both paths fill the same fields.
 */
public class TGAReader extends ImageReader implements JImageReader
{
    /**
     * Shared by all instances and logs under the name "sunIconFilter" rather than the class name.
     */
    static Logger logger = Logger.getLogger("sunIconFilter");
    /**
     * Source for the no-argument readFile; only the String constructor sets it.
     */
    File tgaFile;
    /**
     * Whole file contents. parse reads every section from this array, so one of the readFile
     * overloads must fill it first.
     */
    byte[] buffer;
    /**
     * Decoded pixels, created in readColorMap: an IndexedBitmap when the header declares color map
     * entries, otherwise a BitmapLowRAM.
     */
    IBitmap bitmap;
    /**
     * Set by createBufferedImage and returned by getImage and read; stays null until a decode
     * completes.
     */
    BufferedImage thisBufferedImage;
    
    /* New TGA Format Information */
    int extensionOffset;
    /**
     * Together with extensionOffset, read from the file footer; the extension offset is used only
     * when the footer signature matched.
     */
    int developerOffset;
    /**
     * Set when the footer carries the version 2 signature; it decides whether the extension area
     * is read.
     */
    boolean newTGAFormat = false;

    /* Image Header Information */
    byte  imageIDLength;
    /**
     * The header fields from here to imageDescriptor follow the byte order of the 18-byte header,
     * as parse reads it and exportFile writes it.
     */
    byte  colorMapType;
    /**
     * Values of the header's color map type byte; canReadImage accepts only these two.
     */
    public static final int COLORMAP_NONE = 0;
    public static final int COLORMAP_PRESENT = 1;
    byte  imageType;
    /**
     * Standard TGA image type codes: 1 to 3 are uncompressed, and 9 to 11 are the run-length
     * encoded forms of the same data.
     */
    static final byte NO_IMAGE_DATA = 0;
    static final byte COLORMAPPED_IMAGE_DATA = 1;
    static final byte TRUECOLOR_IMAGE_DATA = 2;
    static final byte MONOCHROME_IMAGE_DATA = 3;
    static final byte COLORMAPPED_IMAGE_DATA_ENCODED = 9;
    static final byte TRUECOLOR_IMAGE_DATA_ENCODED = 10;
    static final byte MONOCHROME_IMAGE_DATA_ENCODED = 11;
    /**
     * Number of the first color map entry; stored pixel indices are reduced by this before the
     * palette lookup.
     */
    short colorMapStart;
    short colorMapLength;
    byte colorMapDepth;
    short xOffset;
    short yOffset;
    short width;
    short height;
    /**
     * Bits per pixel. readImage handles 16, 24 and 32 for true color, and 8 or 16 for grayscale.
     */
    byte pixelDepth;
    /**
     * Raw descriptor byte, which parse splits into attributeBits (bits 0-3) and originLocation
     * (bits 4-5).
     */
    byte imageDescriptor;
    byte attributeBits;
    byte originLocation;
    /**
     * startAtTop is passed to the bitmap constructor, so the bitmap decides where each row lands.
     */
    boolean startAtTop;
    boolean startAtRight;
    /**
     * Image ID bytes; their count is imageIDLength read as unsigned.
     */
    byte[] imageID;
    
    /* Extension Area Information */
    short extensionSize;
    /**
     * Fixed-size extension area fields; each array's size matches the byte count readExtensionArea
     * reads into it.
     */
    byte[] authorName = new byte[41];
    /**
     * Four comment lines of 81 bytes each.
     */
    byte[][] comments = new byte[4][81];
    short month;
    short day;
    short year;
    short hour;
    short minute;
    short second;
    byte[] jobName = new byte[41];
    short jobHours;
    short jobMinutes;
    short jobSeconds;
    byte[] softwareID = new byte[41];
    short softwareVersion;
    byte softwareLetter;
    int keyColor;
    short aspectRatioNumerator;
    short aspectRatioDenominator;
    short gammaNumerator;
    short gammaDenominator;
    int colorCorrectionTableOffset;
    /**
     * Reported by getMetadata; stays 0 when no extension area was read.
     */
    int postageStampOffset;
    int scanLineOffset;
    byte attributesType;
    
    /**
     * Receives the 16 signature bytes from the footer.
     */
    byte[] sigBuffer = new byte[16];
    
    /**
     * Leaves tgaFile null, so this instance must get its data through an ImageInputStream rather
     * than processFile.
     */
    public TGAReader()
    {
        super(null);
    }
    
    /**
     * Used when a service provider creates the reader; the provider is passed on to ImageReader.
     */
    public TGAReader(ImageReaderSpi originatingProvider)
    {
        super(originatingProvider);
    }
    
    /**
     * The only constructor that sets tgaFile, which processFile needs.
     */
    public TGAReader(String fileName)
    {
        super(null);
        tgaFile = new File(fileName);
    }
    
    /**
     * Runs a full decode from tgaFile: load, parse, then build the image. The catch blocks rethrow
     * unchanged, so a failed parse skips createBufferedImage and the exception reaches the caller.
     * An I/O failure in readFile arrives as UncheckedIOException.
     */
    public void processFile() throws IllegalDataException, UnsupportedVariantException
    {
        readFile();
        try
        {
            parse(); 
        }
        catch (IllegalDataException e)
        {
            throw e;
        }
        catch (UnsupportedVariantException e)
        {
            throw e;
        }
        createBufferedImage();
    }
    
    /**
     * Reads the entire file into buffer with a single readFully, sizing the array from File.length
     * cast to int. Failures are logged and rethrown as UncheckedIOException, and the finally block
     * closes the stream in every case.
     */
    public void readFile()
    {
        LittleEndianDataInputStream inFile = null;
        try
        {
            inFile = new LittleEndianDataInputStream(
                        new BufferedInputStream(
                            new FileInputStream(tgaFile)
                        )
                     );
            buffer = new byte[(int) tgaFile.length()];
            inFile.readFully(buffer);
        }
        catch (IOException e)
        {
            logger.error("IO exception while reading", e);
            throw new UncheckedIOException(e);
        }
        finally
        {
            try {if (inFile != null) inFile.close();}
            catch (IOException e)
            {
                logger.error("IO exception while closing", e);
            }
        }
    }
    
    /**
     * Fills buffer from an ImageInputStream for the ImageReader path; an I/O error is printed to
     * standard error and rethrown unchecked.
     */
    public void readFile(ImageInputStream iis)
    {
        try
        {
            buffer = BaseImageReader.readToEnd(iis);
        }
        catch (IOException ex)
        {
            System.err.println("IOException while reading" + ex.getMessage());
            throw new UncheckedIOException(ex);
        }
    }
    
    /**
     * Decodes buffer into the header fields and the bitmap. It reads the footer at the end first
     * and rewinds, optionally visits the extension area, then reads the header, image ID, color
     * map and pixels one after another from byte 0. Any IOException, such as running off the end
     * of the buffer, becomes IllegalDataException.
     */
    public void parse() throws IllegalDataException, UnsupportedVariantException
    {
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(buffer));
        try {
            // Marks offset 0 with a read limit covering the whole buffer, so each reset returns
            // here after the footer and extension reads.
            in.mark(buffer.length);
            // The footer is the last 26 bytes: extension offset (4 bytes), developer offset (4
            // bytes), then the 16-byte signature. Its two trailing bytes are not read.
            in.skip(buffer.length - 26);
            
            /* Check for new TGA format (version 2.0) */
            extensionOffset = in.readInt();
            developerOffset = in.readInt();
            int numRead = in.read(sigBuffer, 0, 16);
            if (numRead == 16)
            {
                // Decoded as single-byte text, so each of the 16 bytes maps to one character
                // before the comparison.
                String sig = new String(sigBuffer, "Windows-1252");
                if (sig.equals("TRUEVISION-XFILE"))
                    newTGAFormat = true;
            }
            
            // Back to byte 0 for the header; newTGAFormat now decides whether the extension area
            // is visited.
            in.reset();
            
            // The offset must lie inside the buffer. Because the stream sits at byte 0, the skip
            // makes the offset absolute, and the second reset rewinds again for the header.
            if (newTGAFormat && extensionOffset > 0 && extensionOffset < buffer.length)
            {
                in.mark(buffer.length);
                in.skip(extensionOffset);
                readExtensionArea(in);
                in.reset();
            }

            // The 18-byte little-endian header: three single bytes, color map start and length (2
            // each), map depth (1), x and y offsets, width and height (2 each), then pixel depth
            // and descriptor (1 each).
            imageIDLength = in.readByte();
            colorMapType = in.readByte();
            imageType = in.readByte();
            colorMapStart = in.readShort();
            colorMapLength = in.readShort();
            colorMapDepth = in.readByte();
            xOffset = in.readShort();
            yOffset = in.readShort();
            width = in.readShort();
            height = in.readShort();
            pixelDepth = in.readByte();
            imageDescriptor = in.readByte();
            // The low nibble gives the attribute (alpha) bits per pixel; for example, descriptor
            // 0x28 gives attributeBits 8.
            attributeBits = (byte) (imageDescriptor & 0x0F);
            // Bits 4-5 give the origin. For 0x28 that is 2, so startAtTop is true and startAtRight
            // is false.
            originLocation = (byte) ((imageDescriptor & 0x30) >>> 4);
            startAtTop = (originLocation & 0x02) == 0x02;
            startAtRight = (originLocation & 0x01)  == 0x01;
            
            /* Read Image ID */
            int idLength = imageIDLength & 0xFF;
            imageID = new byte[idLength];
            in.read(imageID, 0, idLength);

            // Order matters: the color map follows the image ID and comes before the pixels, and
            // readColorMap creates the bitmap that readImage fills.
            readColorMap(in);
            readImage(in);
        }
        catch (IOException e)
            {
                logger.error("IOException", e);
                throw new IllegalDataException("Truncated TGA file");
            }
    }
    
    /**
     * Creates the bitmap and, when the header announces map entries, loads the palette in file
     * order. The choice of IndexedBitmap depends on colorMapLength > 0 alone, not on the image
     * type, and the color-mapped branches of readImage cast to it.
     */
    private void readColorMap(LittleEndianDataInputStream in) throws IllegalDataException, UnsupportedVariantException
    {
        try
        {
            if (colorMapLength > 0)
            {
                bitmap = new IndexedBitmap(width, height, colorMapLength, startAtTop);
                IndexedBitmap indexedBitmap = (IndexedBitmap) bitmap;
                for (int i = 0; i < colorMapLength; i++)
                {
                    int blue, green, red, alpha;
                    // 32-bit entries are stored as blue, green, red, alpha, with each byte masked
                    // to 0..255.
                    if (colorMapDepth == 32)
                    {
                        blue = in.readByte() & 0xFF;
                        green = in.readByte() & 0xFF;
                        red = in.readByte() & 0xFF;
                        alpha = in.readByte() & 0xFF;
                        indexedBitmap.getPalette().addColor(red, green, blue, alpha);
                    }
                    // 24-bit entries are blue, green, red with no alpha. This is a separate if,
                    // but a depth of 32 cannot also match 24 or 16, so each entry is read once.
                    if (colorMapDepth == 24)
                    {
                        blue = in.readByte() & 0xFF;
                        green = in.readByte() & 0xFF;
                        red = in.readByte() & 0xFF;
                        indexedBitmap.getPalette().addColor(red, green, blue);
                    }
                    else if (colorMapDepth == 16)
                    {
                        // 16-bit entries arrive low byte first. The bytes stay signed, which is
                        // harmless because the helpers mask only the bits they use.
                        int blueGreenByte = in.readByte();
                        int greenRedByte = in.readByte();
                        red = getRed16(greenRedByte, blueGreenByte);
                        green = getGreen16(greenRedByte, blueGreenByte);
                        blue = getBlue16(greenRedByte, blueGreenByte);
                        indexedBitmap.getPalette().addColor(red, green, blue);
                    }
                }
            }
            else
            {
                // No color map, so pixels are stored as full colors.
                bitmap = new BitmapLowRAM(width, height, startAtTop);
            }
        }
        catch (IOException ex)
        {
            System.err.println(ex);
            throw new IllegalDataException("Truncated TGA colour map");
        }
    }
    
    /**
     * Appends decoded pixels to bitmap strictly in file order, with one add per pixel. Row
     * orientation is left to the bitmap through startAtTop.
     */
    private void readImage(LittleEndianDataInputStream in) throws IllegalDataException, UnsupportedVariantException
    {
        try
        {
            // Uncompressed color-mapped data: one unsigned index byte per pixel.
            if (imageType == COLORMAPPED_IMAGE_DATA)
            {
                IndexedBitmap ib = (IndexedBitmap) bitmap;
                for (int r = 0; r < height; r++)
                {
                    for (int c = 0; c < width; c++)
                    {
                        int index = in.readByte() & 0xFF;
                        // The lookup subtracts colorMapStart; for example, stored index 20 with a
                        // map start of 16 asks the palette for entry 4.
                        bitmap.add(ib.getPalette().getColor(index - colorMapStart));
                    }
                }
            }
            /* Colormapped image */
            else if (imageType == COLORMAPPED_IMAGE_DATA_ENCODED)
            {
                IndexedBitmap ib = (IndexedBitmap) bitmap;
                
                /* Keep track of how many pixels were written */
                int expectedPixels = width * height;
                // Packets cannot overrun: each count is clamped to the pixels still missing, and
                // the loop stops once width*height pixels have been added.
                int actualPixels = 0;
                
                do
                {
                    // Packet header: bit 7 set means a run and clear means raw, and the low 7 bits
                    // plus one give 1 to 128 pixels. For example, 0x83 is a run of 4, and 0x02 is
                    // 3 raw pixels.
                    byte packetInfo = in.readByte();
                    if ((0x80 & packetInfo) == 0x80)
                    {
                        // Run packet: a single index byte follows and is repeated count times.
                        int count = Math.min((0x7F & packetInfo) + 1, expectedPixels - actualPixels);
                        int index = in.readByte() & 0xFF;
                        for (int i = 0; i < count; i++)
                        {
                            bitmap.add(ib.getPalette().getColor(index - colorMapStart));
                        }
                        actualPixels += count;
                    }
                    else
                    {
                        // Raw packet: count index bytes follow, one per pixel.
                        int count = Math.min((0x7F & packetInfo) + 1, expectedPixels - actualPixels);
                        for (int i = 0; i < count; i++)
                        {
                            int index = in.readByte() & 0xFF;
                            bitmap.add(ib.getPalette().getColor(index - colorMapStart));
                        }
                        actualPixels += count;
                    }
                }
                while (actualPixels < expectedPixels);
            }
            else if (imageType == TRUECOLOR_IMAGE_DATA)
            {
                /* Signed or unsigned? */
                if (pixelDepth == 24)
                {
                    // 24-bit true color is stored as blue, green, red for each pixel.
                    for (int r = 0; r < height; r++)
                    {
                        for (int c = 0; c < width; c++)
                        {
                            int blue = in.readByte() & 0xFF;
                            int green = in.readByte() & 0xFF;
                            int red = in.readByte() & 0xFF;

                            // TODO More efficient creation of Color objects?
                            bitmap.add(new Color(red, green, blue));
                        }
                    }
                }
                else if (pixelDepth == 32)
                {
                    // 32-bit adds an alpha byte after red.
                    for (int r = 0; r < height; r++)
                    {
                        for (int c = 0; c < width; c++)
                        {
                            int blue = in.readByte() & 0xFF;
                            int green = in.readByte() & 0xFF;
                            int red = in.readByte() & 0xFF;
                            int alpha = in.readByte() & 0xFF;

                            // TODO More efficient creation of Color objects?
                            bitmap.add(new Color(red, green, blue, alpha));
                        }
                    }
                }
                else if (pixelDepth == 16)
                {
                    // 16-bit pixels come low byte first (blue and the low green bits), then the
                    // high byte (attribute bit, red and the high green bits).
                    for (int r = 0; r < height; r++)
                    {
                        for (int c = 0; c < width; c++)
                        {
                            int blueGreenByte = in.readByte();
                            int greenRedByte = in.readByte();
                            int red =   getRed16(greenRedByte, blueGreenByte);
                            int green = getGreen16(greenRedByte, blueGreenByte);
                            int blue =  getBlue16(greenRedByte, blueGreenByte);
                            Color color = new Color(red, green, blue);
                            bitmap.add(color);
                        }
                    }
                }
            }
            else if (imageType == TRUECOLOR_IMAGE_DATA_ENCODED)
            {
                /* Keep track of how many pixels were written */
                int expectedPixels = width * height;
                // Same packet scheme as the color-mapped case, but a run packet carries one full
                // pixel of pixelDepth bits and a raw packet carries count of them.
                int actualPixels = 0;
                
                do
                {
                    byte packetInfo = in.readByte();
                    if ((0x80 & packetInfo) == 0x80)
                    {
                        // Clamped so the last packet cannot add pixels past width*height.
                        int count = Math.min((0x7F & packetInfo) + 1, expectedPixels - actualPixels);
                        if (pixelDepth == 24)
                        {
                            int blue = in.readByte() & 0xFF;
                            int green = in.readByte() & 0xFF;
                            int red = in.readByte() & 0xFF;
                            // One Color object is shared by every pixel of the run.
                            Color color = new Color(red, green, blue);
                            
                            try {
                                for (int i = 0; i < count; i++)
                                    bitmap.add(color);
                            } catch (Exception ex) {
                                System.out.println(":(");
                            }
                        }
                        else if (pixelDepth == 32)
                        {
                            int blue = in.readByte() & 0xFF;
                            int green = in.readByte() & 0xFF;
                            int red = in.readByte() & 0xFF;
                            int alpha = in.readByte() & 0xFF;
                            Color color = new Color(red, green, blue, alpha);
                            for (int i = 0; i < count; i++)
                            {
                                bitmap.add(color);
                            }
                        }
                        else if (pixelDepth == 16)
                        {
                            int blueGreenByte = in.readByte();
                            int greenRedByte = in.readByte();
                            int red =   getRed16(greenRedByte, blueGreenByte);
                            int green = getGreen16(greenRedByte, blueGreenByte);
                            int blue =  getBlue16(greenRedByte, blueGreenByte);
                            Color color = new Color(red, green, blue);

                            for (int i = 0; i < count; i++)
                            {
                                bitmap.add(color);
                            }
                        }
                        actualPixels += count;
                    }
                    else // Raw packet
                    {
                        int count = Math.min((0x7F & packetInfo) + 1, expectedPixels - actualPixels);
                        for (int i = 0; i < count; i++)
                        {
                            if (pixelDepth == 24)
                            {
                                int blue = in.readByte() & 0xFF;
                                int green = in.readByte() & 0xFF;
                                int red = in.readByte() & 0xFF;
                                Color color = new Color(red, green, blue);
                                bitmap.add(color);
                            }
                            else if (pixelDepth == 32)
                            {
                                int blue = in.readByte() & 0xFF;
                                int green = in.readByte() & 0xFF;
                                int red = in.readByte() & 0xFF;
                                int alpha = in.readByte() & 0xFF;
                                Color color = new Color(red, green, blue, alpha);
                                bitmap.add(color);
                            }
                            else if (pixelDepth == 16)
                            {
                                // Same byte order as above: byteOne is the low byte and byteTwo
                                // the high byte.
                                int byteOne = in.readByte();
                                int byteTwo = in.readByte();
                                int red =   getRed16(byteTwo, byteOne);
                                int green = getGreen16(byteTwo, byteOne);
                                int blue =  getBlue16(byteTwo, byteOne);
                                Color color = new Color(red, green, blue);
                                bitmap.add(color);
                            }
                        }
                        actualPixels += count;
                    }
                }
                while (actualPixels < expectedPixels);
            }
            else if (imageType == MONOCHROME_IMAGE_DATA)
            {
                // Uncompressed grayscale: one gray byte per pixel, used for red, green and blue
                // alike.
                for (int r = 0; r < height; r++)
                {
                    for (int c = 0; c < width; c++)
                    {
                        int gray = in.readByte() & 0xFF;
                        
                        /* 16-bit Monochrome image */
                        if (pixelDepth == 16 && attributeBits == 8)
                        {
                            // With 16 bits and 8 attribute bits, each pixel is a gray byte
                            // followed by an alpha byte.
                            int alpha = in.readByte() & 0xFF;
                            bitmap.add(new Color(gray, gray, gray, alpha));
                        }
                        else
                        {
                            bitmap.add(new Color(gray, gray, gray));
                        }
                    }
                }
            }
            else if (imageType == MONOCHROME_IMAGE_DATA_ENCODED)
            {
                // In grayscale RLE the count is computed before the packet type is tested, since
                // both packet kinds use it the same way.
                int expectedPixels = width * height;
                int actualPixels = 0;
                do
                {
                    byte packetInfo = in.readByte();
                    int count = Math.min((0x7F & packetInfo) + 1, expectedPixels - actualPixels);
                    
                    if ((0x80 & packetInfo) == 0x80) // RLE packet
                    {
                        // A run carries one gray sample, plus alpha in the 16-bit form, reused for
                        // all count pixels.
                        int gray = in.readByte() & 0xFF;
                        Color color;
                        if (pixelDepth == 16 && attributeBits == 8)
                        {
                            int alpha = in.readByte() & 0xFF;
                            color = new Color(gray, gray, gray, alpha);
                        }
                        else
                        {
                            color = new Color(gray, gray, gray);
                        }
                        for (int i = 0; i < count; i++)
                        {
                            bitmap.add(color);
                        }
                    }
                    else // Raw packet
                    {
                        for (int i = 0; i < count; i++)
                        {
                            int gray = in.readByte() & 0xFF;
                            if (pixelDepth == 16 && attributeBits == 8)
                            {
                                int alpha = in.readByte() & 0xFF;
                                bitmap.add(new Color(gray, gray, gray, alpha));
                            }
                            else
                            {
                                bitmap.add(new Color(gray, gray, gray));
                            }
                        }
                    }
                    // Counted once per packet for both kinds.
                    actualPixels += count;
                }
                while (actualPixels < expectedPixels);
            }
        }
        catch (IOException e)
        {
            System.err.println(e);
            throw new IllegalDataException("Truncated TGA pixel data");
        }
    }
    
    /**
     * Reads the version 2 extension area from the stream's current position. Only an area whose
     * size field is 495 is decoded, field by field in file order; any other size is reported and
     * its fields stay unread. An IOException is only logged, so parse goes on with the header.
     */
    private void readExtensionArea(LittleEndianDataInputStream in)
    {
        try
        {
            extensionSize = in.readShort();
            if (extensionSize == 495)
            {
                // Fixed-length text fields are read as raw bytes into the preallocated arrays.
                in.read(authorName, 0, 41);
                for (int i = 0; i < 4; i++)
                {
                    in.read(comments[i], 0, 81);
                }
                month = in.readShort();
                day = in.readShort();
                year = in.readShort();
                hour = in.readShort();
                minute = in.readShort();
                second = in.readShort();
                in.read(jobName, 0, 41);
                jobHours = in.readShort();
                jobMinutes = in.readShort();
                jobSeconds = in.readShort();
                in.read(softwareID, 0, 41);
                softwareVersion = in.readShort();
                softwareLetter = in.readByte();
                keyColor = in.readInt();
                aspectRatioNumerator = in.readShort();
                aspectRatioDenominator = in.readShort();
                gammaNumerator = in.readShort();
                gammaDenominator = in.readShort();
                colorCorrectionTableOffset = in.readInt();
                postageStampOffset = in.readInt();
                scanLineOffset = in.readInt();
                attributesType = in.readByte();
            }
            else
            {
                System.err.println("Unexpected extension area size " + extensionSize);
            }
        }
        catch (IOException ex)
        {
            logger.error("IOException", ex);
        }
    }
    
    /**
     * Expands the 5-bit red field of a 16-bit pixel (bits 2-6 of the high byte) to 8 bits. For
     * high byte 0x7C: the mask keeps 0x7C, the shift gives 0xF8, and ORing 0xF8 >>> 5 = 7 gives
     * 0xFF. So full intensity maps to 255, and 0 stays 0.
     */
    private int getRed16(int greenRedByte, int blueGreenByte)
    {
        int red = greenRedByte & 0x7C; //mask bits 0111 1100
        red <<= 1; // Shift bits to left by 1
        red |= (red >>> 5); // grab bits 0 - 2 thru >>> by mask + 3 and then or them onto first 3 bits
        return red;
    }

    /**
     * Green is split across both bytes: bits 0-1 of the high byte become bits 7-6, and bits 5-7 of
     * the low byte become bits 5-3. For example, high 0x03 and low 0xE0 give 0xC0 | 0x38 = 0xF8,
     * which becomes 0xFF once the top bits are copied down.
     */
    private int getGreen16(int greenRedByte, int blueGreenByte)
    {
        int green = greenRedByte & 0x03; // mask bits 0000 0011
        green <<= 6; // shift left by 6 bits
        byte byteTwoMasked = (byte) (blueGreenByte & 0xE0); //mask bits 1110 0000 of second byte
        green |= (byteTwoMasked & 0xFF) >>> 2; // unsigned, then shift right by 2 to bits 5 - 3
        green |= (green >>> 5); // as above since 16 bit image
        return green;
    }

    /**
     * Blue is bits 0-4 of the low byte; for example, 0x10 becomes 0x80, then 0x84 after ORing 0x80
     * >>> 5 = 4.
     */
    private int getBlue16(int greenRedByte, int blueGreenByte)
    {
        int blue = blueGreenByte & 0x1F; // mask bits 0001 1111
        blue <<= 3; // shift left 3
        blue |= (blue >>> 5); // as above
        return blue;
    }
    
    /**
     * Copies bitmap into a new ARGB image by asking it for each pixel's packed RGB at (x, y), so
     * the bitmap decides row order. A successful parse must come first, since width, height and
     * bitmap come from it.
     */
    public void createBufferedImage()
    {
        // TODO Load Failure handling.
        thisBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Row-major buffer: pixel (x, y) sits at y*width + x, matching the scansize given to
        // setRGB, which writes all pixels in one call.
        int[] rgbArray = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                rgbArray[(y * width) + x] = bitmap.getPixelRGB(x, y);
            }
        }
        thisBufferedImage.setRGB(0, 0, width, height, rgbArray , 0, width);
    }
    
    public BufferedImage getImage()
    {
        return thisBufferedImage;
    }
    
    public int getWidth()
    {
        return width;
    }
    public int getHeight()
    {
        return height;
    }
    
    /**
     * Builds one "key: value" line per metadata entry; a HashMap gives no fixed order for these
     * lines.
     */
    public String getMetadataSummary()
    {
        StringBuilder sb = new StringBuilder();
        Map<String, String> metadata = getMetadata();
        for(Map.Entry e : metadata.entrySet())
        {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Builds a fresh map from the header fields on every call.
     */
    public Map<String, String> getMetadata()
    {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("Width", "" + width);
        metadata.put("Height", "" + height);
        // Color-mapped images report the map entry depth and others the pixel depth; an 8-bit
        // index image with a 24-bit map reports 24.
        metadata.put("Color Depth", "" + (colorMapLength > 0 ? colorMapDepth : pixelDepth));
        metadata.put("Postage Stamp Offset", "" + postageStampOffset);
        
        return metadata;
    }
    
    /**
     * Reports colorMapDepth whatever the image type, unlike getMetadata, which falls back to
     * pixelDepth.
     */
    @Override public String toString()
    {
        return "Width: " + width + "\n" +
                "Height: " + height + "\n" +
                "Color depth: " + colorMapDepth;
    }
    
    private void printByteInHex(byte theByte)
    {
        System.out.printf("Hex: %X\n", theByte);
    }
    
    /**
     * Exports the given image in black and white at the
     * correct size.
     */
    //TODO Color output option for exporter.
    public void exportImage(BufferedImage image, String fileName)
    {
        // Elapsed time is measured with nanoTime and logged in whole milliseconds; 12,500,000 ns
        // logs as 12 ms.
        long now = System.nanoTime();
        
        // createTGAFilter must run first, because it overwrites this reader's header fields, which
        // exportFile then writes. After an export, getWidth, getHeight and getMetadata describe
        // the exported image.
        createTGAFilter(image);
        exportFile(fileName, image);
        
        long end = System.nanoTime();
        logger.info("Export time: " + (end - now) / 1000000 + " ms");
    }
    
    /**
     * Sets the header for an uncompressed 8-bit grayscale image with no ID and no color map.
     * Descriptor 0 means a bottom-left origin and no attribute bits, and width and height are
     * narrowed to short.
     */
    private void createTGAFilter(BufferedImage image)
    {
        imageIDLength = 0;
        colorMapType = COLORMAP_NONE;
        imageType = MONOCHROME_IMAGE_DATA;
        colorMapStart = 0;
        colorMapLength = 0;
        colorMapDepth = 0;
        xOffset = 0;
        yOffset = 0;
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        pixelDepth = 8;
        imageDescriptor = 0;
    }
    
    /**
     * Writes the header fields in the order parse reads them, then one gray byte per pixel. A
     * failure to open the file becomes UncheckedIOException, while write errors are only logged,
     * and the stream is closed afterwards.
     */
    private void exportFile(String fileName, BufferedImage image)
    {
        File outFile = new File(fileName);
        LittleEndianDataOutputStream fos = null;
        try
        {
            fos = new LittleEndianDataOutputStream(
                        new BufferedOutputStream(
                            new FileOutputStream(outFile)));
            
        }
        catch (FileNotFoundException e)
        {
            logger.error("File not found", e);
            throw new UncheckedIOException(e);
        }
        try
        {
            fos.writeByte(imageIDLength);
            fos.writeByte(colorMapType);
            fos.writeByte(imageType);
            fos.writeShort(colorMapStart);
            fos.writeShort(colorMapLength);
            fos.writeByte(colorMapDepth);
            fos.writeShort(xOffset);
            fos.writeShort(yOffset);
            fos.writeShort(width);
            fos.writeShort(height);
            fos.writeByte(pixelDepth);
            fos.writeByte(imageDescriptor);
            // The default ARGB model unpacks the int from getRGB into its components.
            ColorModel rgb = ColorModel.getRGBdefault();
            for (int y = 0; y < image.getHeight(); y++)
            {
                for (int x = 0; x < image.getWidth(); x++)
                {
                    // Rows are written bottom row first to match the bottom-left origin in the
                    // descriptor; the height field was set from this image by createTGAFilter.
                    int color = image.getRGB(x, height - 1 - y);
                    int red = rgb.getRed(color);
                    int green = rgb.getGreen(color);
                    int blue = rgb.getBlue(color);

                    /* This exports in black and white.
                     * All color information is removed.
                     */
                    int avg = (red + green + blue) / 3;
                    // The gray value is the plain mean; for example, (200 + 100 + 30) / 3 = 110.
                    // The mean never exceeds 255, so it fits the single byte written.
                    fos.writeByte(avg);
                }
            }
        }
        catch (IOException e)
        {
            logger.error("", e);
        }
        finally
        {
            try {fos.close();}
            catch (IOException e)
            {
                logger.error("IO exception while closing", e);
            }
        }
    }

    /**
     * ImageReader entry point: ignores imageIndex and the parameters, loads all of input, parses
     * it and builds the image. Decode errors are printed, not thrown, so on failure the method
     * returns whatever thisBufferedImage already held, which is null if nothing was decoded
     * before.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam ignored) {
        
        // The cast requires setInput to have received an ImageInputStream.
        ImageInputStream iis = (ImageInputStream) input;
        try
        {
            readFile(iis);
            parse();
            createBufferedImage();
        }
        catch (IllegalDataException ex)
        {
            System.err.println("IllegalDataException: " + ex.getMessage());
        }
        catch (UnsupportedVariantException ex)
        {
            System.err.println("UnsupportedVariantException: " + ex.getMessage());
        }
        return getImage(); // Returns null if something failed
    }

    /**
     * No imageio metadata objects are provided; header details are available through getMetadata
     * instead.
     */
    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int image) {
        return null;
    }

    /**
     * The index is ignored; the value comes from the last parse or export.
     */
    @Override
    public int getHeight(int imageIndex) {
        return getHeight();
    }

    @Override
    public int getWidth(int imageIndex) {
        return getWidth();
    }

    /**
     * Always reports a single image, whatever the flag.
     */
    @Override
    public int getNumImages(boolean whatever) {
        return 1;
    }
    
    /**
     * Reads the first 18 bytes as a TGA header without consuming them: the finally block restores
     * the mark and the saved byte order whatever the result. It checks only values that
     * readColorMap and readImage depend on, not dimensions or pixel data, and a stream shorter
     * than the header yields false.
     */
    public static boolean canReadImage(ImageInputStream iis)
    {
        iis.mark();
        ByteOrder order = iis.getByteOrder();
        
        try
        {
            // TGA header values are little-endian, whatever order the caller's stream used.
            iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            
            iis.readByte(); // image ID length
            byte colorMapType = iis.readByte();
            byte imageType = iis.readByte();
            iis.readShort(); // colormap start
            short colorMapLength = iis.readShort();
            byte colorMapDepth = iis.readByte();
            iis.readShort(); // x offset
            iis.readShort(); // y offset
            iis.readShort(); // width
            iis.readShort(); // height
            byte pixelDepth = iis.readByte();
            byte imageDescriptor = iis.readByte();
            
            // Check colormap type
            if (colorMapType < 0 || colorMapType > 1)
                return false;
            
            // Check colormap length and depth if present
            if (colorMapLength > 0)
            {
                // A declared color map must use an entry size that readColorMap can decode.
                if (colorMapDepth != 32 && colorMapDepth != 24 && colorMapDepth != 16)
                    return false;
            }
            
            // Check image type
            boolean imageTypeOK = false;
            // imageType is a byte and the case constants are byte values too, so codes such as 9
            // and 10 match directly.
            switch (imageType)
            {
                case NO_IMAGE_DATA:
                case COLORMAPPED_IMAGE_DATA:
                case TRUECOLOR_IMAGE_DATA:
                case MONOCHROME_IMAGE_DATA:
                case COLORMAPPED_IMAGE_DATA_ENCODED:
                case TRUECOLOR_IMAGE_DATA_ENCODED:
                case MONOCHROME_IMAGE_DATA_ENCODED:
                    imageTypeOK = true;
                    break;
            }
            if (!imageTypeOK)
                return false;           

            // Check other image characteristics
            if (imageType == TRUECOLOR_IMAGE_DATA || imageType == TRUECOLOR_IMAGE_DATA_ENCODED)
            {
                // True color must use one of the three depths readImage decodes.
                if (pixelDepth != 16 && pixelDepth != 24 && pixelDepth != 32)
                    return false;
            }
            
            // Grayscale is accepted at 8 bits, or at 16 bits only with 8 attribute bits (gray plus
            // alpha), matching readImage; this branch returns directly.
            if (imageType == MONOCHROME_IMAGE_DATA || imageType == MONOCHROME_IMAGE_DATA_ENCODED)
            {
                boolean okay = false;
                if (pixelDepth == 8)
                    okay = true;
                if (pixelDepth == 16)
                {
                    byte attributeBits = (byte) (imageDescriptor & 0x0F);
                    if (attributeBits == 8)
                        okay = true;
                }
                if (okay)
                    return true;
                return false;
            }
            

            // The remaining types, including no image data and color-mapped data, pass without
            // further checks.
            return true;
        }
        catch (IOException ex)
        {         
            return false;
        }
        finally
        {
            try
            {
                // Restores the position and byte order so the next probe or reader sees the stream
                // unchanged.
                iis.reset();
                iis.setByteOrder(order);
            }
            catch (IOException ex)
            {
                System.err.println("Could not reset input stream" + ex.getMessage());
            }
        }
    }
    
}
