/*
 * Writes through a cursor that moves right along x and, after xsize pixels, goes to column 0 of
 * the next scan line. Rows count up from 0, or down from ysize - 1 when y is not oriented to the
 * top. setPixel and getPixel address cells directly and leave the cursor alone.
 */
package com.galrolin.jImageReader.bitmap;

import java.awt.Color;

/***
 * Same contract as Bitmap, with pixels held as ARGB ints rather than Color objects; a pixel never
 * written reads back as 0.
 */
public class BitmapLowRAM implements IBitmap {
	int[][] map;
	int xindex;
	int yindex;
	int xsize;
	boolean yIsOrientedTop;
	
	public BitmapLowRAM(int xsize, int ysize, boolean yIsOrientedTop) {
		this.xsize = xsize;
		this.yIsOrientedTop = yIsOrientedTop;
		map = new int[xsize][ysize];
		yindex = yIsOrientedTop ? 0 : ysize - 1;
	}
	
	/**
	 * After the last scan line the cursor's row leaves the array, so a further add throws
	 * ArrayIndexOutOfBoundsException; a null color fails on getRGB.
	 */
	public void add(Color color) {
		map[xindex][yindex] = color.getRGB();
		++xindex;
		if(xindex >= xsize) goToNextScanLine();
	}
	
	public void goToNextScanLine() {
		xindex = 0;
		yindex += yIsOrientedTop ? 1 : -1;
	}
	
	public int addRepeats(int runLength, Color color) {
		for(int i = 0; i < runLength; ++i) {
			add(color);
		}
		return runLength;
	}
	
	public void setPixel(int x, int y, Color color) {
		map[x][y] = color.getRGB();
	}
	
	public void setPixel(int x, int y, int rgb) {
		map[x][y] = rgb;
	}
	
	public Color getPixel(int x, int y) {
		// hasAlpha true keeps the stored top byte as alpha, so an unwritten 0 comes back as a
		// transparent black Color.
		return new Color(map[x][y], true);
	}
	
	public int getPixelRGB(int x, int y) {
		return map[x][y];
	}
}
