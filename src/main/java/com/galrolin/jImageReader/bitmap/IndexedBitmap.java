/*
 * Keeps a byte palette index for each pixel beside the inherited Color grid. Sequential adds look
 * the color up in the palette, so palette entries should be set before pixels are added.
 */
package com.galrolin.jImageReader.bitmap;

import com.galrolin.jImageReader.palette.Palette;
import com.galrolin.jImageReader.palette.Palette256;
import com.galrolin.jImageReader.palette.PaletteAnySize;

/***
 * Bitmap that also keeps the palette index of every pixel as a byte.
 */
public class IndexedBitmap extends Bitmap{
	private Palette palette;
	
	byte[][] colorIndices;
	
	/**
	 * A palette size of 256 selects Palette256; any other size selects PaletteAnySize.
	 */
	public IndexedBitmap(int xsize, int ysize, int paletteSize, boolean yIsOrientedTop) {
		super(xsize, ysize, yIsOrientedTop);
		if(paletteSize==256){
			palette = new Palette256();
		}else{
			palette = new PaletteAnySize(paletteSize);
		}
		colorIndices = new byte[xsize][ysize];
	}

	public IndexedBitmap(int xsize, int ysize) {
		super(xsize, ysize, true);
		palette = new Palette256();
		colorIndices = new byte[xsize][ysize];
	}
	
	/**
	 * Writes index timesToRepeat times, wrapping to the next scan line at xsize. Returns the count
	 * written, which equals timesToRepeat.
	 */
	public int addRepeats(int timesToRepeat, int index) {
		int count = 0;
		for(int i = 0; i < timesToRepeat; ++i) {
			map[xindex][yindex] = palette.getColor(index);
			// Index 200 is stored as -56, and getPixelIndex returns it signed.
			colorIndices[xindex][yindex] = (byte) index;
			++xindex;
			if(xindex >= xsize) goToNextScanLine();
			++count;
		}
		return count;
	}
	
	public void add(int index){
		map[xindex][yindex] = palette.getColor(index);
		colorIndices[xindex][yindex] = (byte)index;
		++xindex;
		if(xindex >= xsize) goToNextScanLine();
	}
	
	public byte getPixelIndex(int x, int y){
		return colorIndices[x][y];
	}
	
	
	public Palette getPalette(){
		return palette;
	}
}
