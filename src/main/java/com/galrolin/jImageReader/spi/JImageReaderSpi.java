package com.galrolin.jImageReader.spi;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

abstract public class JImageReaderSpi extends ImageReaderSpi {
	public String getVersion() {
		return "1.2";
	}
	
    public String getVendorName() {
        return "JImageReader/imagelib.example";
    }
    
    /**
     * Only ImageInputStream is declared, so ImageIO offers these readers no other input type.
     */
    public Class[] getInputTypes() {
        Class[] retVal = new Class[1];
        retVal[0] = ImageInputStream.class;
        return retVal;
    }
}
