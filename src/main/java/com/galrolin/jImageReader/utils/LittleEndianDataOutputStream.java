/*
 * Writes a short as two single-byte writes, low byte first, and passes writeByte's value straight
 * to the wrapped stream.
 */
package com.galrolin.jImageReader.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes and shorts, shorts low byte first.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream
{
    public LittleEndianDataOutputStream(OutputStream out)
    {
        super(out);
    }

    public void writeByte(int value) throws IOException
    {
        out.write(value);
    }

    public void writeShort(int value) throws IOException
    {
        // OutputStream.write keeps only the low eight bits, so 0x1234 writes 0x34 here and 0x12
        // next.
        out.write(value);
        out.write(value >>> 8);
    }
}
