/*
 * Checks that ImageIO's own entry points give the same pixels as each reader's processFile. The
 * first test relies on ImageIO finding a provider for the file by its content, also from a
 * ByteArrayInputStream of unknown length, and on the format names being listed. The second hands
 * an ImageInputStream straight to a reader built with a null provider and calls read(0).
 */
package com.galrolin.jImageReader.spi;

import static com.galrolin.jImageReader.TestFiles.pixels;
import static com.galrolin.jImageReader.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galrolin.jImageReader.TestFiles;
import com.galrolin.jImageReader.reader.AwardBIOSReader;
import com.galrolin.jImageReader.reader.DrHaloReader;
import com.galrolin.jImageReader.reader.EggPaintReader;
import com.galrolin.jImageReader.reader.GodPaintReader;
import com.galrolin.jImageReader.reader.JImageReader;
import com.galrolin.jImageReader.reader.MSPReader;
import com.galrolin.jImageReader.reader.MegaPaintBLDReader;
import com.galrolin.jImageReader.reader.TGAReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import org.junit.Test;

public class ImageIOPluginTest {

	/**
	 * newReader builds a reader from the temp path, so both routes decode the same bytes;
	 * assertNotNull comes first because ImageIO.read returns null when no provider claims the
	 * input.
	 */
	private static void assertImageIOReadsAsProcessFile(byte[] data, Function<String, JImageReader> newReader)
			throws Exception {
		String path = write(data);
		JImageReader reader = newReader.apply(path);
		reader.processFile();
		BufferedImage read = ImageIO.read(new File(path));
		assertNotNull(read);
		assertArrayEquals(pixels(reader.getImage()), pixels(read));
	}

	private static void assertReadPathReadsAsProcessFile(byte[] data, ImageReader imageReader,
			JImageReader reader) throws Exception {
		// The ImageIO-path reader gets its bytes only from this stream, while the second reader
		// reads its own copy from another temp file.
		imageReader.setInput(ImageIO.createImageInputStream(new File(write(data))));
		reader.processFile();
		assertArrayEquals(pixels(reader.getImage()), pixels(imageReader.read(0)));
	}

	@Test
	public void imageIOReadsTheFiveFormats() throws Exception {
		assertImageIOReadsAsProcessFile(TestFiles.TGA_16_RLE, TGAReader::new);
		assertImageIOReadsAsProcessFile(TestFiles.MSP_V2, MSPReader::new);
		assertImageIOReadsAsProcessFile(TestFiles.TRUP, EggPaintReader::new);
		assertImageIOReadsAsProcessFile(TestFiles.GODPAINT, GodPaintReader::new);
		assertImageIOReadsAsProcessFile(TestFiles.BLD_PLAIN, MegaPaintBLDReader::new);
		assertImageIOReadsAsProcessFile(TestFiles.BLD_COMPRESSED, MegaPaintBLDReader::new);
		// an InputStream leaves the length unknown
		assertArrayEquals(pixels(ImageIO.read(new File(write(TestFiles.TGA_16_RLE)))),
				pixels(ImageIO.read(new ByteArrayInputStream(TestFiles.TGA_16_RLE))));
		// A ByteArrayInputStream gives the reader no length, so both TGA and MSP exercise reading
		// the stream to its end.
		assertArrayEquals(pixels(ImageIO.read(new File(write(TestFiles.MSP_V2)))),
				pixels(ImageIO.read(new ByteArrayInputStream(TestFiles.MSP_V2))));

		List<String> names = Arrays.asList(ImageIO.getReaderFormatNames());
		// containsAll ignores any other names ImageIO lists, so only these five must be present.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("tga", "msp", "trup", "godpaint", "bld")));
	}

	@Test
	public void readersWithAProviderReadThroughTheImageReaderPath() throws Exception {
		// The cast picks the provider constructor, since a bare null would match both one-argument
		// constructors, this one and the path one.
		assertReadPathReadsAsProcessFile(TestFiles.AWARD, new AwardBIOSReader((ImageReaderSpi) null),
				new AwardBIOSReader(write(TestFiles.AWARD)));
		assertReadPathReadsAsProcessFile(TestFiles.DRHALO, new DrHaloReader((ImageReaderSpi) null),
				new DrHaloReader(write(TestFiles.DRHALO)));
	}
}
