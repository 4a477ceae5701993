package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;
import com.galrolin.jImageReader.utils.BitUtils16;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

/**
 * Reads an uncompressed "TRUP" file: a 4-byte tag, big-endian width and height, then RGB565 pixels
 * row by row.
 */
public class EggPaintReader extends BaseImageReader implements JImageReader{
	
	Logger logger = Logger.getLogger(EggPaintReader.class);
	
	File eggPaintFile;
	
	String header;
	
	public EggPaintReader(String fileName){
		super(null);
		eggPaintFile = new File(fileName);
	}
	
	public EggPaintReader( ImageReaderSpi originatingProvider ) {
        super( originatingProvider );
    }
	
	/**
	 * Calls the various processing steps necessary to read a EggPaint image into a BufferedImage.
	 */
	public void processFile() throws IllegalDataException, UnsupportedVariantException{
		readFile();
		parse();
		createBufferedImage();
	}
	
	/**
	 * Reads the whole file in to a buffer
	 */
	public void readFile(){
		LittleEndianDataInputStream inFile = null;
		try{
			inFile = new LittleEndianDataInputStream(new BufferedInputStream(new FileInputStream(eggPaintFile)));
			buffer = new byte[(int) eggPaintFile.length()];
			inFile.readFully(buffer);
		}catch(IOException e){
			logger.error("IO exception while reading", e);
			throw new UncheckedIOException(e);
		}finally{
			try{
				if(inFile != null) inFile.close();
			}catch(IOException e){
				logger.error("IO exception while closing", e);
			}
		}
	}

	/**
	 * Actually reads the file into a Bitmap image
	 */
	public void parse(){
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
		
		try{
			
			// HEADER
						
			byte[] headerBytes = new byte[4];
			in.read(headerBytes, 0, 4);
			header = new String(headerBytes, "UTF-8");

			if(header.equals("ICE!")){
				// ICE!
				throw new RuntimeException("Cannot read Pack-Ice compressed EggPaint files");
			}else if( header.equals("TRUP")){
				// Uncompressed
			}else{
				throw new RuntimeException("Unsupported header for EggPaint file");
			}

			// Big-endian, as DataInputStream always reads; the little-endian stream in readFile
			// only copies raw bytes.
			width = in.readShort();
			height = in.readShort();
			
			// two bytes per pixel must follow the header
			if(width < 0 || height < 0 || (long) width * height * 2 > in.available()){
				throw new RuntimeException("Invalid dimensions for EggPaint file: " + width + " by " + height);
			}
			
			bitmap = new Bitmap(width, height);
			 
			// RGB565 pixels
			short redMask = (short) 0xf800;
			  short greenMask = (short) 0x07e0;
			  short blueMask = (short) 0x001f;
			
			for(int y=0;y<height;++y){
				for(int x=0;x<width;++x){
					short nextPixel = in.readShort();
					
					byte red = BitUtils16.getColorFrom16BitBitfield(redMask, nextPixel);
					byte green = BitUtils16.getColorFrom16BitBitfield(greenMask, nextPixel);
					byte blue = BitUtils16.getColorFrom16BitBitfield(blueMask, nextPixel);
					
					// Masking with 0xff turns the signed byte into the 0-255 range that Color
					// requires.
					int iRed = red & 0xff;
					int iGreen = green & 0xff;
					int iBlue = blue & 0xff;
					
					bitmap.add(new Color(iRed, iGreen, iBlue));
				}
			}
			
		}catch(IOException e){
			logger.error("IOException", e);
		}
	}


	@Override
	public BufferedImage getImage() {
		return thisBufferedImage;
	}


	@Override
	public int getWidth() {
		return width;
	}


	@Override
	public int getHeight() {
		return height;
	}
	
	public String getMetadataSummary(){
		StringBuffer toRtn = new StringBuffer();
		toRtn.append("width: " + this.width + "\n");
		toRtn.append("height: " + this.height);
		
		return toRtn.toString();
	}
	
	/**
     * Reads the header from the stream to determine if this file can be read by this reader.
     * The position of the stream is backed up before the method returns.
     */
    public static boolean canReadImage( ImageInputStream iis ) {
        
    	// mark the position in the stream so we can get back to where we are now
    	iis.mark();    	
    	
    	// save the current byte order so we can replace it in the finally
    	ByteOrder order = iis.getByteOrder();
    	try{
    		// Forced to big-endian so width and height are read the same way parse reads them.
    		iis.setByteOrder(ByteOrder.BIG_ENDIAN);
    		// first read the header
    		byte[] headerBytes = new byte[4];
    		
    		iis.read(headerBytes, 0, 4);
    		
    		String headerValue = new String(headerBytes, "UTF-8");
    		
    		if(headerValue.equals("TRUP")){
    			
    			// next read the width and height
        		short width = iis.readShort();
        		short height = iis.readShort();
        		
        		// Only an exact size is accepted: 8 bytes of tag and dimensions plus two per
        		// pixel, e.g. 320 by 200 needs 128008; any trailing data fails the test.
        		long expectedLength = width*height*2 + 8;
        		// length() returns -1 when the stream cannot tell its size, which never matches,
        		// so such streams are refused.
        		long actualLength = iis.length();
        		
        		return(actualLength==expectedLength);
        		
    		}else{

    			return false;
    		}
    		
    	}catch(Exception ex){
    		// Any read failure, such as a stream shorter than 8 bytes, counts as not readable.
    		return false;
    	} finally {
    		// return the stream position and byte order
    		try{
        		// Restores position and byte order on every path so the next probe sees the stream
        		// as it was.
        		iis.reset();
        		iis.setByteOrder(order);
    		} catch (IOException e){
    			// ignored
    		}
        }

    }

}
