/*
 * Lets ImageIO find MegaPaintBLDReader under the names "bld" and "megapaint". Any source that is
 * not an ImageInputStream is turned down at once, the rest go to MegaPaintBLDReader.canReadImage,
 * and createReaderInstance makes a fresh reader linked to this provider each time.
 */
package com.galrolin.jImageReader.spi;

import com.galrolin.jImageReader.reader.MegaPaintBLDReader;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MegaPaintBLDReaderSpi extends JImageReaderSpi {
	public MegaPaintBLDReaderSpi() {
		super(new String[] {"bld", "megapaint"}, new String[] {"bld"}, new String[] {"image/x-megapaint-bld"},
				MegaPaintBLDReader.class.getName());
	}
	
	public boolean canDecodeInput(Object source) {
		return source instanceof ImageInputStream && MegaPaintBLDReader.canReadImage((ImageInputStream) source);
	}
	
	public ImageReader createReaderInstance(Object extension) {
		return new MegaPaintBLDReader(this);
	}
	
	public String getDescription(Locale locale) {
		return "MegaPaint BLD image reader";
	}
}
