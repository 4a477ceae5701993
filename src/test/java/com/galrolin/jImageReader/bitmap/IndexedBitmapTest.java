/*
 * Checks that an IndexedBitmap made from only width and height takes palette indices from add and
 * addRepeats in order: index 1, blue, lands at (0, 0), one index 0, red, at (1, 0), and
 * getPixelIndex returns the stored 1.
 */
package com.galrolin.jImageReader.bitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexedBitmapTest {

	@Test
	public void addsByIndexWithTheTwoSizeConstructor() {
		IndexedBitmap bitmap = new IndexedBitmap(2, 1);
		bitmap.getPalette().addColor(255, 0, 0);
		bitmap.getPalette().addColor(0, 0, 255);
		bitmap.add(1);
		bitmap.addRepeats(1, 0);
		assertEquals(0xFF0000FF, bitmap.getPixelRGB(0, 0));
		assertEquals(0xFFFF0000, bitmap.getPixelRGB(1, 0));
		assertEquals(1, bitmap.getPixelIndex(0, 0));
	}
}
