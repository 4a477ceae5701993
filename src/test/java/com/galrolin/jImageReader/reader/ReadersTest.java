/*
 * Decodes hand-built byte files with each reader's processFile and checks the resulting ARGB
 * pixels row by row, covering MSP, MegaPaint BLD, EggPaint, GodPaint, Dr. Halo, Award BIOS and Sun
 * icon input. Files come from TestFiles or are assembled inline, written to temporary files and
 * read through decode. The error cases expect IllegalDataException or a RuntimeException with a
 * set message.
 */
package com.galrolin.jImageReader.reader;

import static com.galrolin.jImageReader.TestFiles.BLACK;
import static com.galrolin.jImageReader.TestFiles.WHITE;
import static com.galrolin.jImageReader.TestFiles.bytes;
import static com.galrolin.jImageReader.TestFiles.msp;
import static com.galrolin.jImageReader.TestFiles.pixels;
import static com.galrolin.jImageReader.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galrolin.jImageReader.TestFiles;
import com.galrolin.jImageReader.exception.IllegalDataException;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ReadersTest {

    private static final int W = WHITE;
    private static final int K = BLACK;

    /**
     * processFile must come first; getImage only returns what it built.
     */
    private static BufferedImage decode(JImageReader reader) throws Exception {
        reader.processFile();
        return reader.getImage();
    }

    private static int[] repeat(int color, int count) {
        int[] toRtn = new int[count];
        Arrays.fill(toRtn, color);
        return toRtn;
    }

    @Test
    public void mspReadsBothVersionsAndChecksTheHeader() throws Exception {
        // 0xF0 and 0x0F are read most significant bit first with set bits white, so the rows are
        // four white then four black, and the reverse.
        assertArrayEquals(new int[] {W, W, W, W, K, K, K, K, K, K, K, K, W, W, W, W},
                pixels(decode(new MSPReader(write(TestFiles.MSP_V1)))));

        // Row 0 is a run of two 0xFF bytes, 16 white pixels; row 1's literal 0xF0 0x0F turns row
        // pixels 4 to 11 black, which are indices 20 to 27.
        int[] expected = repeat(W, 32);
        Arrays.fill(expected, 20, 28, K);
        assertArrayEquals(expected, pixels(decode(new MSPReader(write(TestFiles.MSP_V2)))));

        // 1020 x 2, a width that ends within a byte: row 0 a run of 128 bytes, row 1 128 literal bytes
        int[] longRuns = new int[136];
        Arrays.fill(longRuns, 0xFF);
        // The table gives row 0 three bytes and row 1 129, and the other 128 entries stay 0xFF as
        // literal data. Each 0x80 count stands for 128, so the reader must take it unsigned. 1020
        // pixels use 127 full bytes plus four bits of the 128th.
        System.arraycopy(new int[] {3, 0, 129, 0, 0x00, 0x80, 0xFF, 0x80}, 0, longRuns, 0, 8);
        MSPReader longRunReader = new MSPReader(write(msp(0x694c, 0x536e, 1020, 2, 0, longRuns)));
        assertArrayEquals(repeat(W, 2040), pixels(decode(longRunReader)));

        // checksumError 1 flips the low bit of the header's XOR checksum, which processFile
        // rejects.
        MSPReader badChecksum = new MSPReader(write(msp(0x6144, 0x4d6e, 8, 2, 1, 0xF0, 0x0F)));
        assertThrows(IllegalDataException.class, badChecksum::processFile);
    }

    @Test
    public void megaPaintReadsPlainAndCompressedFiles() throws Exception {
        // BLD_PLAIN stores 7 and 1 for an 8 x 2 image, and its rows 0xF0, 0x0F come out with set
        // bits black, the reverse of MSP.
        assertArrayEquals(new int[] {K, K, K, K, W, W, W, W, W, W, W, W, K, K, K, K},
                pixels(decode(new MegaPaintBLDReader(write(TestFiles.BLD_PLAIN)))));

        // Rows from BLD_COMPRESSED: all white, all black, then 0xA5 = 10100101 taken most
        // significant bit first.
        int[] expected = new int[24];
        System.arraycopy(repeat(W, 8), 0, expected, 0, 8);
        System.arraycopy(repeat(K, 8), 0, expected, 8, 8);
        System.arraycopy(new int[] {K, W, K, W, W, K, W, K}, 0, expected, 16, 8);
        assertArrayEquals(expected, pixels(decode(new MegaPaintBLDReader(write(TestFiles.BLD_COMPRESSED)))));
    }

    @Test
    public void eggPaintReadsTrupAndRefusesIce() throws Exception {
        // 0xF800 fills the five red bits and 0x07E0 the six green bits, each giving a full 0xFF
        // channel.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00}, pixels(decode(new EggPaintReader(write(TestFiles.TRUP)))));

        // An ICE! header is refused with an unchecked exception whose message the test pins.
        EggPaintReader ice = new EggPaintReader(write("ICE!\0\2\0\1".getBytes(StandardCharsets.US_ASCII)));
        RuntimeException refused = assertThrows(RuntimeException.class, ice::processFile);
        assertEquals("Cannot read Pack-Ice compressed EggPaint files", refused.getMessage());
    }

    @Test
    public void godPaintReadsRgb565() throws Exception {
        // 0x001F is full blue and 0xFFFF white.
        assertArrayEquals(new int[] {0xFF0000FF, W}, pixels(decode(new GodPaintReader(write(TestFiles.GODPAINT)))));
    }

    @Test
    public void drHaloDecodesRunsAndKeepsRowsBeforeACut() throws Exception {
        DrHaloReader drHalo = new DrHaloReader(write(TestFiles.DRHALO));
        // A grey byte v becomes opaque 0xFFvvvvvv, so 0x40 gives 0xFF404040 and the run of four
        // 0xFF gives white.
        assertArrayEquals(new int[] {0xFF404040, 0xFF404040, 0xFF101010, 0xFF202020, W, W, W, W},
                pixels(decode(drHalo)));
        assertEquals("width: 4\nheight: 2", drHalo.getMetadataSummary());

        // row 1 cut inside a literal run of two, with only one byte left
        byte[] cut = bytes(4, 0, 2, 0, 0, 0, 0, 0, 0x82, 0x40, 0x02, 0x10, 0x20, 0x00, 0, 0, 0x02, 0x90);
        // The width stays 4; row 1 keeps the one decoded 0x90, and its three unwritten pixels read
        // back as 0, transparent black.
        BufferedImage image = decode(new DrHaloReader(write(cut)));
        assertEquals(4, image.getWidth());
        assertArrayEquals(new int[] {0xFF404040, 0xFF404040, 0xFF101010, 0xFF202020, 0xFF909090, 0, 0, 0},
                pixels(image));
    }

    @Test
    public void awardBiosDrawsGlyphsInAttributeColours() throws Exception {
        // Each cell is 8 pixels wide and 14 tall, so 2 x 1 cells give 16 x 14. A set glyph bit
        // takes the attribute's low nibble as foreground colour and a clear bit its high nibble as
        // background, in the 16-colour text palette.
        BufferedImage image = decode(new AwardBIOSReader(write(TestFiles.AWARD)));
        assertEquals(16, image.getWidth());
        assertEquals(14, image.getHeight());
        // cell 0: yellow on blue; cell 1: light red on light blue
        assertEquals(0xFFFFFF55, image.getRGB(0, 0));
        assertEquals(0xFF0000AA, image.getRGB(1, 0));
        assertEquals(0xFF0000AA, image.getRGB(0, 13));
        // All four bits of 0x9C's high nibble pick the background, light blue 9 and not blue, at
        // (8, 0) where glyph bit 7 is clear.
        assertEquals(0xFF5555FF, image.getRGB(8, 0));
        assertEquals(0xFFFF5555, image.getRGB(15, 0));
        // Cell 1's last glyph row is the closing 0xFF, so row 13 is all foreground there, while
        // row 12 is 0.
        assertEquals(0xFFFF5555, image.getRGB(8, 13));
        assertEquals(0xFF5555FF, image.getRGB(8, 12));
    }

    /** A Sun icon header and one line of eight copies of the item. */
    private static byte[] sunIcon(int width, int height, int depth, int validBits, String item) {
        // The header comment holds the sizes; the data follows on one tab-indented line of eight
        // comma-separated items.
        return ("/* Format_version=1, Width=" + width + ", Height=" + height + ", Depth=" + depth
                + ", Valid_bits_per_item=" + validBits + "\n */\n\t"
                + String.join(",", Collections.nCopies(8, item)) + ",\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void sunIconReadsDepthsAndValidBits() throws Exception {
        // depth 1, 16 bits an item: set bits black, most significant first; 8 items make 8 rows
        SunIconReader sunIcon = new SunIconReader(write(sunIcon(16, 8, 1, 16, "0x8001")));
        // 0x8001 sets the first and last of 16 bits, so each row is black at x 0 and 15; one item
        // fills one 16-pixel row, and index 112 is row 7, x 0.
        int[] image = pixels(decode(sunIcon));
        assertEquals("width: 16\nheight: 8", sunIcon.getMetadataSummary());
        assertEquals(128, image.length);
        assertEquals(K, image[0]);
        assertEquals(W, image[1]);
        assertEquals(K, image[15]);
        assertEquals(K, image[112]);

        // depth 1, 32 bits an item: the same order and colours
        image = pixels(decode(new SunIconReader(write(sunIcon(32, 8, 1, 32, "0x80000000")))));
        assertEquals(K, image[0]);
        assertEquals(W, image[1]);
        assertEquals(W, image[31]);

        // depth 8: two colour codes an item
        image = pixels(decode(new SunIconReader(write(sunIcon(16, 1, 8, 16, "0x0102")))));
        assertEquals(W, image[0]);
        assertEquals(0xFFFF0000, image[1]);

        // A width of 0 is rejected as IllegalDataException instead of giving an empty image.
        SunIconReader zeroWidth = new SunIconReader(write(sunIcon(0, 8, 1, 16, "0x8001")));
        assertThrows(IllegalDataException.class, zeroWidth::processFile);
    }
}
