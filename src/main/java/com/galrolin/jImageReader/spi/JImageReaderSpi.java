package com.galrolin.jImageReader.spi;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

abstract public class JImageReaderSpi extends ImageReaderSpi {
	/**
	 * Sets the format names, suffixes, MIME types and reader class that ImageIO lists and matches.
	 */
	protected JImageReaderSpi(String[] names, String[] suffixes, String[] MIMETypes, String readerClassName) {
		this.names = names;
		this.suffixes = suffixes;
		this.MIMETypes = MIMETypes;
		this.pluginClassName = readerClassName;
	}
	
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
