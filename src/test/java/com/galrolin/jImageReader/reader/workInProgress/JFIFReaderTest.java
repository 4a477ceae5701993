package com.galrolin.jImageReader.reader.workInProgress;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JFIFReaderTest {

    @Test
    public void processFileTakesTheFrameSize() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(24, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);

        JFIFReader reader = new JFIFReader(file.getPath());
        reader.processFile();
        assertEquals(24, reader.getImage().getWidth());
        assertEquals(8, reader.getImage().getHeight());
        assertEquals(24, reader.getWidth());
        assertEquals(8, reader.getHeight());
        assertEquals("JPEG, height: 8, width: 24", reader.getMetadataSummary());
    }
}
