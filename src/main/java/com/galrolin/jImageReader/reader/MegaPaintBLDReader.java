/*
 * Decodes a one-bit image whose header is two big-endian words, width and height, each stored one
 * less than the real size. parse reads from the inherited byte buffer. A negative width word marks
 * run-length data; otherwise the bits follow packed eight pixels to a byte, with set bits black.
 * The static canReadImage probe checks the header against the stream length and then restores the
 * stream's position and byte order.
 */
package com.galrolin.jImageReader.reader;

import com.galrolin.jImageReader.bitmap.Bitmap;
import com.galrolin.jImageReader.exception.IllegalDataException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads MegaPaint files (extension ".bld")
 */
public class MegaPaintBLDReader extends BaseImageReader implements JImageReader {

    File megaPaintFile;
    /**
     * Set by parse when the width word is negative, and selects the decoding branch.
     */
    boolean isCompressed = false;

    public MegaPaintBLDReader(String fileName) {
        super(null);
        file = new File(fileName);
    }

    public MegaPaintBLDReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void parse() throws IllegalDataException {
        // DataInputStream reads big-endian, matching the byte order that canReadImage sets.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.buffer));

        try {
            width = in.readShort();
            height = in.readShort();

            // a negative width marks a compressed file
            if (width < 0) {
                isCompressed = true;
                width *= -1;
            }

            // Stored values are one less than the size: a header of 639 and 479 gives a 640 by 480
            // bitmap.
            width = width + 1;
            height = height + 1;
            bitmap = new Bitmap(width, height);

            if(isCompressed) {
                int count = 0;
                int pixelsAdded = 0;

                int bytesRead = 0;
                // Loops until pixels for the whole image have been added; each code byte adds a
                // multiple of 8.
                while(pixelsAdded < width * height) {
                    int codeByte = in.readByte() & 0xFF;
                    switch(codeByte) {
                        // Code 0 is a white run and 0xFF a black run. Each is followed by a count
                        // byte meaning count + 1 groups of 8 pixels, so a count of 3 adds 32
                        // pixels.
                        case 0:
                            count = in.readByte() & 0xFF;
                            bitmap.addRepeats((count + 1) * 8, Color.WHITE);
                            pixelsAdded += ((count + 1) * 8);
                            bytesRead += 2;
                            break;
                        case 0xFF:
                            count = in.readByte()&0xFF;
                            bitmap.addRepeats((count + 1) * 8, Color.BLACK);
                            pixelsAdded += ((count + 1) * 8);
                            bytesRead += 2;
                            break;
                        // Any other code byte is itself 8 literal pixels, top bit first, with set
                        // bits black.
                        default:
                            short mask = 0x80;
                            for(int i = 0; i < 8; i++) {
                                if((codeByte & mask) == mask) {
                                    bitmap.add(Color.BLACK);
                                } else {
                                    bitmap.add(Color.WHITE);
                                }
                                mask >>>= 1;
                            }
                            pixelsAdded += 8;
                            // bytesRead only feeds the trace log.
                            bytesRead += 1;
                    }
                    if(logger.isTraceEnabled()) {
                        logger.trace("Pixels added: " + pixelsAdded);
                        logger.trace("Bytes read: " + bytesRead + "\n");
                    }
                }

            } else {
                int pixelsAdded = 0;
                // Uncompressed bits run on across row ends with no per-row padding, which keeps
                // rows aligned only when the width is a multiple of 8, as canReadImage requires.
                while(pixelsAdded < (width * height)) {
                    byte nextByte = in.readByte();
                    short mask = 0x80;
                    for(int i = 0; i < 8; i++) {
                        if((nextByte&mask) == mask) {
                            bitmap.add(Color.BLACK);
                        } else {
                            bitmap.add(Color.WHITE);
                        }
                        mask >>>= 1;
                    }
                    pixelsAdded += 8;
                }
            }
        } catch (Exception ex) {
            // Catches every exception, not only I/O ones, so any decoding failure reaches the
            // caller as IllegalDataException.
            logger.error("IOException", ex);
            throw new IllegalDataException("Truncated or invalid MegaPaint file: " + ex);
        }

    }

    /**
     * Returns true only for an adjusted width that is a multiple of 8. For a positive width, the
     * stream length must also equal the packed pixel size plus the 4 header bytes. The stream is
     * marked, then reset in finally with its byte order restored.
     */
    public static boolean canReadImage(ImageInputStream iis) {
        boolean validExtension = false;
        iis.mark();
        ByteOrder order = iis.getByteOrder();
        try {
            iis.setByteOrder(ByteOrder.BIG_ENDIAN);
            short width = iis.readShort();
            short height = iis.readShort();

            if(width > 0) {
                width += 1;
                height += 1;
                // For a header of 639 by 479: 640 * 480 / 8 + 4 = 38404 bytes.
                long expectedLength = (width * height / 8) + 4;
                // ImageInputStream.length returns -1 when the length is unknown, which never
                // matches and so rejects the file.
                long actualLength = iis.length();
                if(actualLength == expectedLength) {
                    if(width % 8 == 0) {
                        validExtension = true;
                    }
                }
            } else {
                // A stored width of -639 becomes -640, whose remainder by 8 is zero; the length is
                // not compared here because run-length data has no fixed size.
                width -= 1;
                height += 1;
                //TODO: need to write more algorithm for dealing with this kind of file
                if(width % 8 == 0) {
                    validExtension = true;
                }
            }
            return validExtension;

        } catch (Exception ex) {
            return false;
        } finally {
            try {
                iis.reset();
                iis.setByteOrder(order);
            } catch (IOException ex) {
                // ignored
            }
        }

    }

    /**
     * Returns a String containing metadata for this image.
     * Pattern: width: <width>; height: <height>
     * @return A String containing the width and height of an image.
     */
    public String getMetadataSummary() {
        return "width: " + width + "; height: " + height;
    }
}
