/*
 * Declares a pixel grid written in sequence through add, addRepeats and goToNextScanLine, or at
 * coordinates through setPixel, and read back by coordinates.
 */
package com.galrolin.jImageReader.bitmap;

import java.awt.Color;

public interface IBitmap {
	public abstract void add(Color color);
	public abstract void goToNextScanLine();
	public abstract void setPixel(int x, int y, Color color);
	public abstract void setPixel(int x, int y, int rgb);
	public abstract Color getPixel(int x, int y);
	public abstract int getPixelRGB(int x, int y);
	public abstract int addRepeats(int runLength, Color color);
}
