/*
 * ImageIO provider for TGAReader, listed under "tga" and "targa". canDecodeInput takes only an
 * ImageInputStream that TGAReader.canReadImage accepts, and createReaderInstance ignores its
 * argument and returns a new TGAReader tied to this provider.
 */
package com.galrolin.jImageReader.spi;

import com.galrolin.jImageReader.reader.TGAReader;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TGAReaderSpi extends JImageReaderSpi {
	public TGAReaderSpi() {
		super(new String[] {"tga", "targa"}, new String[] {"tga"}, new String[] {"image/x-tga"},
				TGAReader.class.getName());
	}
	
	public boolean canDecodeInput(Object source) {
		return source instanceof ImageInputStream && TGAReader.canReadImage((ImageInputStream) source);
	}
	
	public ImageReader createReaderInstance(Object extension) {
		return new TGAReader(this);
	}
	
	public String getDescription(Locale locale) {
		return "Truevision TGA image reader";
	}
}
