/*
 * Holds a fixed-capacity color array that addColor fills in order, with paletteEntryCount as the
 * next free slot; subclasses only size the array. setColor and makeTransparent change entries in
 * place without touching the count.
 */
package com.galrolin.jImageReader.palette;

import java.awt.Color;

import org.apache.log4j.Logger;

public abstract class Palette {
	Color[] palette;
	int paletteEntryCount;
	String newline="\n";
	static Logger logger = Logger.getLogger("Palette");
	
	/**
	 * Adds a color to this palette.  Treats the bytes passed in as unsigned.
	 * @param red
	 * @param green
	 * @param blue
	 * @return true on success, false if the palette is already full.
	 */
	public boolean addColor(byte red, byte green, byte blue){
		// Once the palette is full, further adds are refused and nothing is overwritten.
		if(paletteEntryCount >= palette.length){
			return false;
		}
		// Java bytes are signed, so byte -1 becomes 255 and -128 becomes 128.
		int sRed = red<0 ? red + 256 : red;
		int sGreen = green<0 ? green + 256 : green;
		int sBlue = blue<0 ? blue + 256 : blue;
		
		if(logger.isDebugEnabled()){logger.debug("sRed: " + sRed + " sGreen: " + sGreen + " sBlue: " + sBlue);}
		
		palette[paletteEntryCount] = new Color(sRed, sGreen, sBlue);
		paletteEntryCount++;
		
		return true;
	}
	
	public boolean addColor(int red, int green, int blue){
		if(paletteEntryCount >= palette.length){
			return false;
		}
		palette[paletteEntryCount] = new Color(red, green, blue);
		paletteEntryCount++;
		return true;
	}
	
	public boolean addColor(int red, int green, int blue, int alpha){
		if(paletteEntryCount >= palette.length){
			return false;
		}
		palette[paletteEntryCount] = new Color(red, green, blue, alpha);
		paletteEntryCount++;
		return true;
	}
	
	/**
	 * Fails for an index past the capacity or a slot never filled. Otherwise it replaces the entry
	 * with one that has the same RGB and alpha 0.
	 */
	public boolean makeTransparent(int index){
		if(index >= palette.length || palette[index] == null){
			return false;
		}
		
		Color currentColor = palette[index];
		Color newColor = new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), 0);
		palette[index] = newColor;
		
		return true;
	}
	
	
	/**
	 * Slots not yet filled return null.
	 */
	public Color getColor(int index){
		return palette[index];
	}
	
	public void setColor(int index, Color color){
		palette[index] = color;
	}
	
	public int getPaletteEntryCount() {
		return this.paletteEntryCount;
	}
	
	@Override
	public String toString(){
		StringBuffer toRtn = new StringBuffer();
		// Lists only the first paletteEntryCount entries, which are the ones added through
		// addColor.
		for(int i=0;i<paletteEntryCount;++i){
			toRtn.append(palette[i].toString() + newline);
		}
		return toRtn.toString();
	}
}
