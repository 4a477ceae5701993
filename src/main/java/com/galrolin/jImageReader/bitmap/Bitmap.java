package com.galrolin.jImageReader.bitmap;

import java.awt.Color;

/***
 * Pixels held as Color objects, indexed [x][y]. The cursor fills scan lines in order; when y is not
 * oriented to the top the first scan line written is the bottom row.
 */
public class Bitmap implements IBitmap {
	protected Color[][] map;
	protected int xindex;
	protected int yindex;
	protected int xsize;
	boolean yIsOrientedTop;
	
	public Bitmap(int xsize, int ysize, boolean yIsOrientedTop) {
		this.xsize = xsize;
		this.yIsOrientedTop = yIsOrientedTop;
		map = new Color[xsize][ysize];
		yindex = yIsOrientedTop ? 0 : ysize - 1;
	}
	
	public Bitmap(int xsize, int ysize) {
		this(xsize, ysize, true);
	}
	
	public void add(Color color) {
		map[xindex][yindex] = color;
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
		map[x][y] = color;
	}
	
	public void setPixel(int x, int y, int rgb) {
		map[x][y] = new Color(rgb, true);
	}
	
	public Color getPixel(int x, int y) {
		return map[x][y];
	}
	
	/**
	 * A pixel never written reads back as 0, transparent black.
	 */
	public int getPixelRGB(int x, int y) {
		return map[x][y] == null ? 0 : map[x][y].getRGB();
	}
}
