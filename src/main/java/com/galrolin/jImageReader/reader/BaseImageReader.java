/*
 * Base for the format readers, with two ways in that meet at the subclass's parse: processFile
 * reads the file at file into buffer, while the ImageIO read drains the input stream into buffer.
 * parse must then set width and height and fill bitmap, because createBufferedImage copies
 * bitmap's pixels row by row into a TYPE_INT_ARGB image kept for getImage. All state lives in
 * fields, so each run overwrites the last. Metadata and image-type queries return null, and
 * getNumImages reports one image whatever it is asked.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.IBitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;
import com.galrolin.jImageReader.exception.UnsupportedVariantException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

/**
 * Shared shape of the readers: the whole file is read into buffer, parse fills bitmap, and the
 * image is built from it, either through processFile or through ImageIO's read.
 */
public abstract class BaseImageReader extends ImageReader
{
    static Logger logger = Logger.getLogger("baseImageReader");
    File file;
    /**
     * Whole input, replaced on each readFile or read before parse runs.
     */
    byte[] buffer;
    /**
     * Set by parse; createBufferedImage reads it for every x below width and every y below height.
     */
    IBitmap bitmap;
    BufferedImage thisBufferedImage;
    int width;
    int height;

    public BaseImageReader(ImageReaderSpi originatingProvider)
    {
        super(originatingProvider);
    }

    /**
     * The order matters: parse needs buffer, and createBufferedImage needs the bitmap and sizes
     * that parse leaves.
     */
    public void processFile() throws IllegalDataException, UnsupportedVariantException
    {
        readFile();
        parse();
        createBufferedImage();
    }

    /**
     * file must be set first, or file.toPath() throws NullPointerException; an IOException is
     * logged and rethrown as UncheckedIOException, which processFile does not declare.
     */
    public void readFile()
    {
        try
        {
            buffer = Files.readAllBytes(file.toPath());
        }
        catch (IOException e)
        {
            logger.error("IO exception while reading", e);
            throw new UncheckedIOException(e);
        }
    }

    protected abstract void parse() throws IllegalDataException, UnsupportedVariantException;

    /**
     * Builds a new image on each call; a pixel the bitmap never wrote comes through as getPixelRGB
     * gives it, 0 for both bitmaps here, which is transparent black.
     */
    public void createBufferedImage()
    {
        thisBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                thisBufferedImage.setRGB(x, y, bitmap.getPixelRGB(x, y));
    }

    public BufferedImage getImage()
    {
        return thisBufferedImage;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * imageIndex and the param are not used; input must be an ImageInputStream or the cast throws
     * ClassCastException, and a parse failure is printed to standard error instead of thrown.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam ignored) throws IOException
    {
        buffer = readToEnd((ImageInputStream) input);
        try
        {
            parse();
            createBufferedImage();
        }
        catch (IllegalDataException | UnsupportedVariantException ex)
        {
            System.err.println(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return getImage(); // Returns null if something failed
    }

    /**
     * Reads to the end, as the length is -1 when unknown, e.g. from ImageIO.read(InputStream).
     */
    static byte[] readToEnd(ImageInputStream iis) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Stops when read returns 0 or -1, the latter at end of stream, copying only the count
        // filled in each 8192-byte chunk.
        for (int count; (count = iis.read(chunk)) > 0; )
            bytes.write(chunk, 0, count);
        return bytes.toByteArray();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex)
    {
        return null;
    }

    @Override
    public IIOMetadata getStreamMetadata()
    {
        return null;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int image)
    {
        return null;
    }

    @Override
    public int getHeight(int imageIndex)
    {
        return getHeight();
    }

    @Override
    public int getWidth(int imageIndex)
    {
        return getWidth();
    }

    @Override
    public int getNumImages(boolean whatever)
    {
        return 1;
    }
}
