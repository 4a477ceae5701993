package com.galrolin.jImageReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Builds small image files from bytes for the tests.
 */
public final class TestFiles {
	public static final int WHITE = 0xFFFFFFFF;
	public static final int BLACK = 0xFF000000;

	/** TGA, type 10 (run-length true colour), 16 bit, 3 x 1, top-left: a raw packet, then a run. */
	public static final byte[] TGA_16_RLE = tga(10, 0, 16, 3, 1, 0x20, 0x01, 0x00, 0x7C, 0x80, 0x00, 0x80, 0x1F, 0x00);
	/** MSP version 1, 8 x 2: rows 0xF0 and 0x0F, set bits white. */
	public static final byte[] MSP_V1 = msp(0x6144, 0x4d6e, 8, 2, 0, 0xF0, 0x0F);
	/** MSP version 2, 16 x 2: row 0 a run of two 0xFF bytes, row 1 two literal bytes. */
	public static final byte[] MSP_V2 = msp(0x694c, 0x536e, 16, 2, 0, 3, 0, 3, 0, 0x00, 0x02, 0xFF, 0x02, 0xF0, 0x0F);
	/** MegaPaint BLD, 8 x 2, stored as 7 x 1; set bits black. */
	public static final byte[] BLD_PLAIN = bytes(0x00, 0x07, 0x00, 0x01, 0xF0, 0x0F);
	/** MegaPaint BLD compressed (width stored as -7), 8 x 3: white run, black run, literal 0xA5. */
	public static final byte[] BLD_COMPRESSED = bytes(0xFF, 0xF9, 0x00, 0x02, 0x00, 0x00, 0xFF, 0x00, 0xA5);
	/** EggPaint TRUP, 2 x 1, RGB565 red and green. */
	public static final byte[] TRUP = bytes('T', 'R', 'U', 'P', 0, 2, 0, 1, 0xF8, 0x00, 0x07, 0xE0);
	/** GodPaint, 2 x 1, RGB565 blue and white. */
	public static final byte[] GODPAINT = bytes(0x12, 0x34, 0, 2, 0, 1, 0x00, 0x1F, 0xFF, 0xFF);
	/** Dr. Halo, 4 x 2 grey: row 0 a run of two 0x40 then literals 0x10 0x20; row 1 a run of four 0xFF. */
	public static final byte[] DRHALO = bytes(4, 0, 2, 0, 0, 0, 0, 0, 0x82, 0x40, 0x02, 0x10, 0x20, 0x00,
			0, 0, 0x84, 0xFF, 0x00);
	/** Award BIOS logo, 2 x 1 cells; attributes 0x1E and 0x9C; glyph rows 0x80 in cell 0, 0x01 in cell 1. */
	public static final byte[] AWARD = bytes(2, 1, 0x1E, 0x9C, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF);

	public static byte[] bytes(int... values) {
		byte[] toRtn = new byte[values.length];
		for(int i = 0; i < values.length; ++i) {
			toRtn[i] = (byte) values[i];
		}
		return toRtn;
	}

	/** An 18-byte TGA header followed by data; a colour map, when present, has 24-bit entries. */
	public static byte[] tga(int type, int colorMapLength, int pixelDepth, int width, int height, int descriptor,
			int... data) {
		int[] file = new int[18 + data.length];
		file[1] = colorMapLength > 0 ? 1 : 0;
		file[2] = type;
		file[5] = colorMapLength;
		file[7] = colorMapLength > 0 ? 24 : 0;
		file[12] = width;
		file[14] = height;
		file[16] = pixelDepth;
		file[17] = descriptor;
		System.arraycopy(data, 0, file, 18, data.length);
		return bytes(file);
	}

	/** A 32-byte MSP header, little-endian, whose checksum is off by checksumError, followed by data. */
	public static byte[] msp(int key1, int key2, int width, int height, int checksumError, int... data) {
		int[] fields = {key1, key2, width, height, 1, 1, 1, 1, width, height, 0, 0, checksumError, 0, 0, 0};
		for(int i = 0; i < 12; ++i) {
			fields[12] ^= fields[i];
		}
		int[] file = new int[32 + data.length];
		for(int i = 0; i < 16; ++i) {
			file[2 * i] = fields[i];
			file[2 * i + 1] = fields[i] >> 8;
		}
		System.arraycopy(data, 0, file, 32, data.length);
		return bytes(file);
	}

	/** Writes the bytes to a new temporary file and returns its path. */
	public static String write(byte[] data) throws IOException {
		File file = File.createTempFile("jImageReader", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	/** The image's ARGB pixels, row by row. */
	public static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}
}
