/*
 * Lets ImageIO reach GodPaintReader. "godpaint" is the name ImageIOPluginTest finds among
 * ImageIO's reader names. canDecodeInput rejects any source that is not an ImageInputStream before
 * asking GodPaintReader.canReadImage, and each createReaderInstance call returns a fresh reader
 * bound to this provider.
 */
package com.galrolin.jImageReader.spi;

import com.galrolin.jImageReader.reader.GodPaintReader;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class GodPaintReaderSpi extends JImageReaderSpi {
	public GodPaintReaderSpi() {
		super(new String[] {"godpaint"}, new String[] {"god"}, new String[] {"image/x-godpaint"},
				GodPaintReader.class.getName());
	}
	
	public boolean canDecodeInput(Object source) {
		return source instanceof ImageInputStream && GodPaintReader.canReadImage((ImageInputStream) source);
	}
	
	public ImageReader createReaderInstance(Object extension) {
		return new GodPaintReader(this);
	}
	
	public String getDescription(Locale locale) {
		return "GodPaint image reader";
	}
}
