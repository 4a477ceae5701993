/*
 * ImageIO provider for EggPaintReader. The first constructor array holds the format names ImageIO
 * lists, and canDecodeInput accepts only an ImageInputStream that EggPaintReader.canReadImage
 * approves. createReaderInstance ignores its argument and returns a new reader tied to this
 * provider.
 */
package com.galrolin.jImageReader.spi;

import com.galrolin.jImageReader.reader.EggPaintReader;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class EggPaintReaderSpi extends JImageReaderSpi {
	public EggPaintReaderSpi() {
		super(new String[] {"trup", "eggpaint"}, new String[] {"trp"}, new String[] {"image/x-eggpaint"},
				EggPaintReader.class.getName());
	}
	
	public boolean canDecodeInput(Object source) {
		return source instanceof ImageInputStream && EggPaintReader.canReadImage((ImageInputStream) source);
	}
	
	public ImageReader createReaderInstance(Object extension) {
		return new EggPaintReader(this);
	}
	
	public String getDescription(Locale locale) {
		return "EggPaint TRUP image reader";
	}
}
