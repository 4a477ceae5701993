/*
 * Decodes an Award BIOS logo: a width and height in character cells, one attribute byte per cell,
 * then 14 glyph bytes per cell in row-major order. readFile loads the whole file into buffer.
 * parse first decodes all attributes into the foreground, background and blink grids, then paints
 * each cell's glyph into an 8 by 14 block of the bitmap. processFile runs these before
 * createBufferedImage.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;
import com.galrolin.jImageReader.utils.LittleEndianDataInputStream;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.spi.ImageReaderSpi;

import org.apache.log4j.Logger;

public class AwardBIOSReader extends BaseImageReader implements JImageReader{
	
	Logger logger = Logger.getLogger(AwardBIOSReader.class);
	
	File awardFile;
	
	Color[][] background;
	Color[][] foreground;
	boolean[][] blink;
	
	/**
	 * The 16 text-mode colors in order, so each ordinal equals the 4-bit attribute value used as
	 * an index into colors.
	 */
	public enum CGAColor{
		
		BLACK(new Color(0x000000)),
		BLUE(new Color(0x0000AA)),
		GREEN(new Color(0x00AA00)),
		CYAN(new Color(0x00AAAA)),
		RED(new Color(0xAA0000)),
		MAGENTA(new Color(0xAA00AA)),
		BROWN(new Color(0xAA5500)),
		LIGHT_GRAY(new Color(0xAAAAAA)),
		DARK_GRAY(new Color(0x555555)),
		LIGHT_BLUE(new Color(0x5555FF)),
		LIGHT_GREEN(new Color(0x55FF55)),
		LIGHT_CYAN(new Color(0x55FFFF)),
		LIGHT_RED(new Color(0xFF5555)),
		LIGHT_MAGENTA(new Color(0xFF55FF)),
		YELLOW(new Color(0xFFFF55)),
		WHITE(new Color(0xFFFFFF));
		
		public final static CGAColor[] colors = CGAColor.values();
		
		private final Color color;
		
		CGAColor(Color color){
			this.color = color;
		}
		
	}
	
	public AwardBIOSReader(String fileName){
		super(null);
		awardFile = new File(fileName);
	}
	
	public AwardBIOSReader( ImageReaderSpi originatingProvider ) {
        super( originatingProvider );
    }
	
	/**
	 * Calls the various processing steps necessary to read a Award BIOS image into a BufferedImage.
	 */
	public void processFile() throws IllegalDataException, UnsupportedVariantException{
		// parse reads the buffer that readFile fills, so the order matters.
		readFile();
		parse();
		createBufferedImage();
	}
	
	public void readFile(){
		LittleEndianDataInputStream inFile = null;
		try{
			inFile = new LittleEndianDataInputStream(new BufferedInputStream(new FileInputStream(awardFile)));
			buffer = new byte[(int) awardFile.length()];
			inFile.readFully(buffer);
		}catch(IOException e){
			logger.error("IO exception while reading", e);
			// Rethrown unchecked so processFile keeps only its declared exceptions.
			throw new UncheckedIOException(e);
		}finally{
			try{
				if(inFile != null) inFile.close();
			}catch(IOException e){
				logger.error("IO exception while closing", e);
			}
		}
	}
	
	public void parse() throws IllegalDataException{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
		
		try{
			byte widthInCells = in.readByte();
			byte heightInCells = in.readByte();
			
			background = new Color[heightInCells][];
			foreground = new Color[heightInCells][];
			blink = new boolean[heightInCells][];
			
			
			for(int i=0; i<background.length; ++i){
				background[i] = new Color[widthInCells];
				foreground[i] = new Color[widthInCells];
				blink[i] = new boolean[widthInCells];
			}
			
			// One attribute byte per cell: low nibble foreground, high nibble background,
			// top bit blink
			for(int r=0; r<heightInCells; ++r){
				for(int c=0; c<widthInCells; ++c){
					byte colorMap = in.readByte();

					// For 0x9F the foreground is 15 (WHITE), the background is 9 (LIGHT_BLUE) and
					// blink is true; bit 0x80 is shared by blink and the background nibble. The
					// mask after the shift removes sign extension.
					byte fg = (byte) (colorMap & 0xF);
					byte bg = (byte) ((colorMap>>>4) & 0xF);
					boolean cellBlink = (colorMap & 0x80)==0x80;
					
					foreground[r][c] = CGAColor.colors[fg].color;
					background[r][c] = CGAColor.colors[bg].color;
					blink[r][c] = cellBlink;
					
				}
			}
			
			// Each cell is drawn as 8x14 pixels
			width = widthInCells*8;
			// For 80 by 25 cells the image is 640 by 350 pixels.
			height = heightInCells*14;
			
			if(logger.isDebugEnabled()){logger.debug("Final AwardBIOS dimensions are " + widthInCells*8 + " width by " + heightInCells*14 + " height");}
			
			bitmap = new Bitmap(widthInCells*8, heightInCells*14);
			
			// rowStart and columnStart are the pixel origin of the current cell; cell row 2,
			// column 3 starts at pixel column 24, row 28.
			int rowStart = 0;
			int columnStart = 0;
			int col = 0;
			int row = 0;
			for(int verticalCell = 0; verticalCell<heightInCells; ++verticalCell){
				for(int horizontalCell = 0; horizontalCell<widthInCells; ++horizontalCell){
					row = rowStart;
					
					Color fg = foreground[verticalCell][horizontalCell];
					Color bg = background[verticalCell][horizontalCell];
					
					// 14 bytes per cell, one per pixel row, high bit leftmost
					for(int cellRow = 0; cellRow < 14; ++cellRow){
						col = columnStart;
						
						byte nextByte = in.readByte();
						
						// Mask runs 128, 64, ... 1, then becomes 0, giving 8 pixels per glyph byte
						// with the highest bit on the left.
						for(short mask=128; mask!=0; mask = (short)(mask>>>1)){
							if((nextByte & mask) !=0){
								bitmap.setPixel(col, row, fg);
							} else {
								bitmap.setPixel(col, row, bg);
							}
							
							++col;
						}
						++row;
					}
					
					columnStart+=8;
				}
				// Back to the left edge and down one cell row of 14 pixels.
				columnStart = 0;
				rowStart += 14;
			}
			
			
			
		}catch(IOException e){
			// reading from RAM, the only IOException is running out of data: a truncated file
			logger.error("IOException", e);
			// For 80 by 25 cells parse needs 2 + 2000 + 28000 = 30002 bytes; a shorter file ends
			// here.
			throw new IllegalDataException("Truncated Award BIOS logo file");
		}
		
	}
	
	/**
	 * Reports the pixel width and height set by parse.
	 */
	public String getMetadataSummary(){
		StringBuffer toRtn = new StringBuffer();
		toRtn.append("width: " + this.width + "\n");
		toRtn.append("height: " + this.height);
		
		return toRtn.toString();
	}

}
