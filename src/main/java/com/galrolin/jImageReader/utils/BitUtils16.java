/*
 * Extracts one colour component from a 16-bit pixel through a bitmask and scales it to a full
 * byte. The mask and the colour are unpacked into bit arrays, most significant bit first. The
 * masked colour bits are packed into one contiguous value, and the count of set mask bits gives
 * the component depth. smoothColor then widens that value to 8 bits by repeating its bits.
 */
package com.galrolin.jImageReader.utils;

public class BitUtils16
{
    public static byte getColorFrom16BitBitfield(short mask, short color)
    {
        boolean[] maskBits = getBitValuesFromShort(mask);
        boolean[] colorBits = getBitValuesFromShort(color);
        short colorAtBitDepth = evaluateRawColorIntensity(maskBits, colorBits);
        int bitDepth = getBitDepth(maskBits);

        return smoothColor(colorAtBitDepth, bitDepth);
    }

    static int getBitDepth(boolean[] maskBits)
    {

        int count = 0;
        for (int i = 0; i < maskBits.length; i++) {
            if (maskBits[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Index 0 holds bit 15 and index 15 holds bit 0.
     */
    static boolean[] getBitValuesFromShort(short mask)
    {
        int bitfieldIndex = 0;
        boolean[] bitfields = new boolean[16];
        byte leftByte = (byte)((mask & 0xFF00) >>> 8);

        for (short s = 128; s != 0; s >>>= 1) {
            if ((s & leftByte) == s) {
                bitfields[bitfieldIndex] = true;
            }
            bitfieldIndex++;
        }

        byte rightByte = (byte)(mask & 0x00FF);
        for (short s = 128; s != 0; s >>>= 1) {
            if ((s & rightByte) == s) {
                bitfields[bitfieldIndex] = true;
            }
            bitfieldIndex++;
        }
        return bitfields;
    }

    /**
     * Walks from bit 0 upward and gives each masked bit the next power of two, so the masked
     * colour bits are packed together even when the mask has gaps; mask 0xF800 with colour 0x8000
     * gives 16.
     */
    static short evaluateRawColorIntensity(boolean[] maskBits, boolean[] colorBits)
    {
        int bitColorValue = 1;
        int rawColorIntensity = 0;
        int bitIndex = 15;
        do {
            if (maskBits[bitIndex]) {
                if (colorBits[bitIndex]) {
                    rawColorIntensity += bitColorValue;
                }
                bitColorValue <<= 1;
            }
        } while (--bitIndex != -1);

        return (short)rawColorIntensity;
    }

    static byte smoothColor(short color, int componentBitDepth)
    {
        byte adjustedColor = 0;
        if (componentBitDepth <= 0) {
            return adjustedColor;
        }
        // Repeat the component's bits to fill all 8 bits of the output byte
        byte bitsLeftToFill = 8;
        // With depth 5 and value 16, 16<<3 gives 0x80 and leaves 3 bits; the tail step adds 16>>>2
        // = 4, giving 0x84.
        while (bitsLeftToFill >= componentBitDepth) {
            int leftShiftAmount = bitsLeftToFill - componentBitDepth;
            adjustedColor |= (byte)(color << leftShiftAmount);
            bitsLeftToFill -= componentBitDepth;
        }

        // A depth above 8 skips the loop and keeps only the value's top 8 bits.
        if (bitsLeftToFill > 0) {
            int rightShiftAmount = componentBitDepth - bitsLeftToFill;
            adjustedColor |= (byte)(color >>> rightShiftAmount);
        }
        return adjustedColor;
    }
}
