/*
 * ImageIO provider for MSPReader: "msp" in the first array is the format name ImageIO lists. Only
 * an ImageInputStream that MSPReader.canReadImage accepts is claimed, and every request gets a new
 * MSPReader whatever extension object is passed.
 */
package com.galrolin.jImageReader.spi;

import com.galrolin.jImageReader.reader.MSPReader;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MSPReaderSpi extends JImageReaderSpi {
	public MSPReaderSpi() {
		super(new String[] {"msp"}, new String[] {"msp"}, new String[] {"image/x-msp"},
				MSPReader.class.getName());
	}
	
	public boolean canDecodeInput(Object source) {
		return source instanceof ImageInputStream && MSPReader.canReadImage((ImageInputStream) source);
	}
	
	public ImageReader createReaderInstance(Object extension) {
		return new MSPReader(this);
	}
	
	public String getDescription(Locale locale) {
		return "Microsoft Paint MSP image reader";
	}
}
