/*
 * Checks the JPEG reader three ways. A JPEG written by ImageIO must decode with nothing on
 * standard error and report its 24 x 8 frame. A hand-laid file must be walked segment by segment
 * through each length field. Huffman codes must be placed in order of code length.
 */
package com.galrolin.jImageReader.reader.workInProgress;

import static com.galrolin.jImageReader.TestFiles.bytes;
import static com.galrolin.jImageReader.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JFIFReaderTest {

    @Test
    public void processFileTakesTheFrameSize() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        BufferedImage photo = new BufferedImage(24, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            photo.setRGB(x, x % 8, 0xFFFFFF);
        }
        // The diagonal of white pixels gives the scan more than flat data to decode.
        ImageIO.write(photo, "jpg", file);

        JFIFReader reader = new JFIFReader(file.getPath());
        // the decoder prints what goes wrong in the scan, such as reading on past its end
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err goes to a buffer so any text the decoder prints fails the empty-string check;
        // finally puts it back even if processFile throws.
        System.setErr(new PrintStream(printed));
        try {
            reader.processFile();
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        assertEquals(24, reader.getImage().getWidth());
        assertEquals(8, reader.getImage().getHeight());
        assertEquals(24, reader.getWidth());
        assertEquals(8, reader.getHeight());
        assertEquals("JPEG, height: 8, width: 24", reader.getMetadataSummary());

        // A path that does not exist surfaces as UncheckedIOException from processFile.
        assertThrows(UncheckedIOException.class, new JFIFReader(file.getPath() + ".missing")::processFile);
    }

    @Test
    public void segmentsAreReadByTheirLength() throws Exception {
        // a quantization segment of one table, a comment, then a Huffman segment of one table
        // with one code, of length 1, before the frame
        int[] file = new int[133];
        // The quantization segment starts at 20, and its length 67 includes its two length bytes,
        // so the next marker must sit at 22 + 67 = 89; its 64 values stay zero from the array's
        // default.
        System.arraycopy(new int[] {0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
                0xFF, 0xDB, 0, 67, 0}, 0, file, 0, 25);
        // The comment's length 5 ends it at 96, where the Huffman segment begins. Its 20 bytes are
        // the length, the table byte, 16 counts with one code of length 1, and one symbol, ending
        // at 118.
        System.arraycopy(new int[] {0xFF, 0xFE, 0, 5, 'h', 'i', '!', 0xFF, 0xC4, 0, 20, 0x00, 1}, 0, file, 89, 13);
        // The frame gives precision 8, height 8, width 24 and one component, followed by the
        // end-of-image marker at 131 and 132.
        System.arraycopy(new int[] {0xFF, 0xC0, 0, 11, 8, 0, 8, 0, 24, 1, 1, 0x11, 0, 0xFF, 0xD9}, 0, file, 118, 15);
        JFIFReader reader = new JFIFReader(write(bytes(file)));
        reader.processFile();
        assertEquals("JPEG, height: 8, width: 24", reader.getMetadataSummary());
    }

    @Test
    public void huffmanCodesFillTheTreeInOrder() {
        // code lengths 2, 4, 4, 4, 4 give the codes 00, 0100, 0101, 0110 and 0111
        HuffmanTree tree = new HuffmanTree();
        for (int value : Arrays.asList(1, 2, 3, 4, 5)) {
            tree.addNode(value == 1 ? 2 : 4, value);
        }
        // After 00, the next code 01 is widened by two bits to 0100; the fifth value, added last,
        // gets 0111 and so sits at zero, one, one, one.
        HuffmanTree.Node node = tree.getHead().zero().one().one().one();
        assertEquals(5, node.value);
    }
}
