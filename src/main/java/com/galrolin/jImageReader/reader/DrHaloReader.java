package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.spi.ImageReaderSpi;

import org.apache.log4j.Logger;

public class DrHaloReader extends BaseImageReader implements JImageReader{
	
	Logger logger = Logger.getLogger(DrHaloReader.class);

	
	int reserved;
	
	
	public DrHaloReader(String fileName){
		super(null);
		file = new File(fileName);
	}
	
	public DrHaloReader( ImageReaderSpi originatingProvider ) {
        super( originatingProvider );
    }
	
	public void processFile() throws IllegalDataException, UnsupportedVariantException{
		
		// assume it is a Dr. Halo rle file, but we can't even tell if it is
		// an image at all without going through the whole thing
		
		readFile();
		
		// The dimension check below also throws here, so a bad header or truncated data leaves
		// whatever rows were decoded before the failure.
		try{
			parse();
		}catch(Exception e){
			// parse errors are ignored; whatever was decoded is kept
		}
		
		createBufferedImage();
	}
	
	protected void parse(){
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(buffer));
		
		
		try{

			width = in.readShort();
			height = in.readShort();
			
			reserved = in.readShort();
			
			// a two byte run yields at most 127 pixels, so the data after the
			// six byte header limits how many pixels the image can hold
			long maxPixels = (long) Math.max(buffer.length - 6, 0) / 2 * 127;
			if(width < 0 || height < 0 || (long) width * height > maxPixels){
				throw new RuntimeException("Invalid dimensions for Dr. Halo file: " + width + " by " + height);
			}
			
			bitmap = new Bitmap(width, height);
			
			for(int row=0;row<height;++row){
				// Every scan line begins with a two-byte value that is read and skipped.
				in.readShort();
				int bytesOfScanLineRead=0;
				while(true){
					// Widening the signed byte makes values 0x80 and up negative; 0 and 0x80
					// (-128) both end the scan line.
					short runCount = in.readByte();
					if(runCount==0 || runCount==-128) break;
					// High bit clear: the low 7 bits count literal bytes that follow. High bit
					// set: the next single byte repeats that many times.
					boolean literalRun = (runCount & 0x80) == 0;
					
					// gray scale values are stored as plain colors in the bitmap
					
					if(literalRun){
						int literalRunLength = runCount & 0x7f;
						for(int i=0;i<literalRunLength;++i){
							int nextByte = in.readByte()&0xff;
							bitmap.add(new Color(nextByte, nextByte, nextByte));
						}
						bytesOfScanLineRead += (literalRunLength + 1);
					} else {
						int repeatCount = runCount & 0x7f;
						int repeatedByte = in.readByte() & 0xff;
						for(int i=0;i<repeatCount;++i){
							bitmap.add(new Color(repeatedByte, repeatedByte, repeatedByte));
						}
						bytesOfScanLineRead += 2;
					}
				
				}
			}
			
		}catch(IOException e){
			logger.error("IOException", e);
		}
	}
	
	public void readFile(){
		LittleEndianDataInputStream inFile = null;
		try{
			inFile = new LittleEndianDataInputStream(new BufferedInputStream( new FileInputStream(file) ));
			buffer = new byte[(int) file.length()];
			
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

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}
	
	public String getMetadataSummary(){
		StringBuffer toRtn = new StringBuffer();
		toRtn.append("width: " + this.width + "\n");
		toRtn.append("height: " + this.height);
		
		return toRtn.toString();
	}

}
