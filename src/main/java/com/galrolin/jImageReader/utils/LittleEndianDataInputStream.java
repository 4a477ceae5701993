/*
 * Builds shorts from two readByte calls and ints from two readShort calls, each pair taken low
 * half first.
 */
package com.galrolin.jImageReader.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes, shorts and ints stored low byte first; running out of data throws EOFException.
 */
public class LittleEndianDataInputStream extends FilterInputStream
{
    public LittleEndianDataInputStream(InputStream in)
    {
        super(in);
    }

    public byte readByte() throws IOException
    {
        int value = in.read();
        if (value < 0)
            throw new EOFException();
        return (byte) value;
    }

    public short readShort() throws IOException
    {
        // Java evaluates left to right, so the first byte read is the low one; masking it keeps
        // its sign from spreading, while the high byte keeps its sign: 0x34, 0xF2 give 0xF234.
        return (short) ((readByte() & 0xFF) | (readByte() << 8));
    }

    public int readInt() throws IOException
    {
        return (readShort() & 0xFFFF) | (readShort() << 16);
    }

    public void readFully(byte[] bytes) throws IOException
    {
        // The DataInputStream only lends its readFully over the same source, which throws
        // EOFException if the stream ends before bytes is full.
        new DataInputStream(in).readFully(bytes);
    }
}
