/*
 * Palette with a fixed capacity of 256 colors, starting empty.
 */
package com.galrolin.jImageReader.palette;

import java.awt.Color;

public class Palette256 extends Palette{
	public Palette256(){
		palette = new Color[256];
		paletteEntryCount = 0;
	}
}
