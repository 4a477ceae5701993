/*
 * Builds TGA files with TestFiles.tga, decodes them through processFile and compares ARGB pixels
 * row by row. The cases cover raw and run-length true colour, 16-bit pixels, colour-mapped and
 * greyscale types, both vertical origins, metadata, greyscale export and I/O failures. In the
 * descriptor byte, 0x20 puts the origin at the top, and the low four bits, 8 in 0x28, count the
 * alpha bits.
 */
package com.galrolin.jImageReader.reader;

import static com.galrolin.jImageReader.TestFiles.pixels;
import static com.galrolin.jImageReader.TestFiles.tga;
import static com.galrolin.jImageReader.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galrolin.jImageReader.TestFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UncheckedIOException;

import org.junit.Test;

public class TGAReaderTest {

    private static int[] decode(byte[] file) throws Exception
    {
        TGAReader reader = new TGAReader(write(file));
        reader.processFile();
        return pixels(reader.getImage());
    }

    /**
     * Bytes 10 20 30 are blue, green, red, giving 0xFF302010, and with descriptor 0x00 that pixel
     * lands in the bottom row. In 0x28 files the fourth byte is alpha. 0x81 heads a run of (0x81 &
     * 0x7F) + 1 = 2 pixels, and 0x00 heads one raw pixel.
     */
    @Test
    public void readsTrueColourRawAndRunLengthInBothOrigins() throws Exception
    {
        // 24 bit raw, bottom-left origin: the first pixel stored is the bottom row
        assertArrayEquals(new int[] {0xFF605040, 0xFF302010},
                decode(tga(2, 0, 24, 1, 2, 0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60)));
        // 32 bit raw, top-left origin, with alpha
        assertArrayEquals(new int[] {0x80302010, 0xFF605040},
                decode(tga(2, 0, 32, 1, 2, 0x28, 0x10, 0x20, 0x30, 0x80, 0x40, 0x50, 0x60, 0xFF)));
        // run-length: a run packet of two, then a raw packet of one
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF0000FF, 0xFF00FF00},
                decode(tga(10, 0, 24, 3, 1, 0x20, 0x81, 0xFF, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00)));
        // Each 32-bit pixel carries its own alpha through the run: 00 00 FF 40 is red at alpha
        // 0x40.
        assertArrayEquals(new int[] {0x40FF0000, 0x40FF0000, 0xC000FF00},
                decode(tga(10, 0, 32, 3, 1, 0x28, 0x81, 0x00, 0x00, 0xFF, 0x40, 0x00, 0x00, 0xFF, 0x00, 0xC0)));
    }

    /**
     * 0x80 0x00 is the little-endian word 0x0080, green 4 of 31 scaled to 0x21. 0x80 is negative
     * as a Java byte, so this passes only if the bytes are joined unsigned. With no alpha bits in
     * 0x20, both pixels are opaque though their top bit is clear.
     */
    @Test
    public void reads16BitPixelsWithTheTopBitOfTheFirstByteSet() throws Exception
    {
        // 0x0080: green 4 of 31; 0x7C00: full red
        assertArrayEquals(new int[] {0xFF002100, 0xFFFF0000},
                decode(tga(2, 0, 16, 2, 1, 0x20, 0x80, 0x00, 0x00, 0x7C)));
        // raw packet of red and 0x0080, then a run of blue
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF002100, 0xFF0000FF}, decode(TestFiles.TGA_16_RLE));
    }

    /**
     * Colour-map entries are 24-bit and blue first, so 00 00 FF is red and FF 00 00 blue; indices
     * 1 then 0 give blue, red.
     */
    @Test
    public void readsColourMappedImages() throws Exception
    {
        // palette: 0 red, 1 blue
        assertArrayEquals(new int[] {0xFF0000FF, 0xFFFF0000},
                decode(tga(1, 2, 8, 2, 1, 0x20, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00, 1, 0)));
        // Type 9 run-length indices: 0x81 1 gives two blue, 0x00 0 one red.
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF0000FF, 0xFFFF0000},
                decode(tga(9, 2, 8, 3, 1, 0x20, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00, 0x81, 1, 0x00, 0)));
        // the stored entries are 1 red and 2 blue when the first entry index is 1
        byte[] fromEntryOne = tga(1, 2, 8, 2, 1, 0x20, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00, 2, 1);
        // Byte 3 is the low byte of the first entry index; set to 1, it maps index 2 to stored
        // entry 1, blue, and index 1 to entry 0, red.
        fromEntryOne[3] = 1;
        assertArrayEquals(new int[] {0xFF0000FF, 0xFFFF0000}, decode(fromEntryOne));
    }

    @Test
    public void readsGreyscaleImages() throws Exception
    {
        // An 8-bit grey v becomes 0xFFvvvvvv.
        assertArrayEquals(new int[] {0xFF000000, 0xFF808080},
                decode(tga(3, 0, 8, 2, 1, 0x20, 0x00, 0x80)));
        // 16 bit: grey, then alpha
        assertArrayEquals(new int[] {0x40808080},
                decode(tga(3, 0, 16, 1, 1, 0x28, 0x80, 0x40)));
        // Type 11 is run-length grey: 0x81 0x40 gives two 0x40 pixels, and 0x00 0xC0 one 0xC0.
        assertArrayEquals(new int[] {0xFF404040, 0xFF404040, 0xFFC0C0C0},
                decode(tga(11, 0, 8, 3, 1, 0x20, 0x81, 0x40, 0x00, 0xC0)));
    }

    @Test
    public void summarisesMetadata() throws Exception
    {
        // TGA_16_RLE is 3 x 1, so the summary names width 3 and height 1.
        TGAReader reader = new TGAReader(write(TestFiles.TGA_16_RLE));
        reader.processFile();
        String summary = reader.getMetadataSummary();
        assertTrue(summary, summary.contains("Width: 3\n"));
        assertTrue(summary, summary.contains("Height: 1\n"));
    }

    @Test
    public void exportsGreyscaleThatReadsBack() throws Exception
    {
        // TYPE_INT_RGB carries no alpha; the export stores each pixel as the mean of its channels,
        // which leaves the three grey pixels as they are.
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x1E3C5A); // average 60
        image.setRGB(1, 0, 0xFFFFFF);
        image.setRGB(0, 1, 0x000000);
        image.setRGB(1, 1, 0x0A0A0A);
        File file = File.createTempFile("export", ".tga");
        file.deleteOnExit();
        // exportImage works on a reader built without a path.
        new TGAReader().exportImage(image, file.getPath());

        TGAReader reader = new TGAReader(file.getPath());
        reader.processFile();
        assertEquals(2, reader.getWidth());
        assertEquals(2, reader.getHeight());
        // Read back, every grey value is opaque: 0x3C, 0xFF, 0x00 and 0x0A, in row order.
        assertArrayEquals(new int[] {0xFF3C3C3C, 0xFFFFFFFF, 0xFF000000, 0xFF0A0A0A}, pixels(reader.getImage()));
    }

    @Test
    public void failsOnFilesItCannotOpen() throws Exception
    {
        // Creating and then deleting a temp file yields a path that does not exist, and a file
        // under it has no parent directory.
        File missing = File.createTempFile("missing", ".tga");
        missing.delete();
        assertThrows(UncheckedIOException.class, new TGAReader(missing.getPath())::processFile);
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        assertThrows(UncheckedIOException.class,
                () -> new TGAReader().exportImage(image, new File(missing, "export.tga").getPath()));
    }
}
