/*
 * Common reader contract: processFile decodes and may throw the two checked data exceptions; the
 * other methods report the image, its size and a summary.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;

import java.awt.image.BufferedImage;

public interface JImageReader {
	
	public void processFile() throws IllegalDataException, UnsupportedVariantException;
	
	public BufferedImage getImage();
	
	public int getWidth();
	
	public int getHeight();
	
	public String getMetadataSummary();
}
