/*
 * Palette whose capacity is the size given to the constructor, starting empty.
 */
package com.galrolin.jImageReader.palette;

import java.awt.Color;

public class PaletteAnySize extends Palette{
	public PaletteAnySize(int size){
		palette = new Color[size];
		paletteEntryCount = 0;
	}
}
