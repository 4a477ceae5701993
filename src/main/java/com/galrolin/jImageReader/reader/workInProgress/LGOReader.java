package com.galrolin.jImageReader.reader.workInProgress;

/**
 * Util to read .lgo files
 */
public class LGOReader {

    /**
     * Both fields are package-private ints that start at zero.
     */
    int imageOffset;
    int size;

}
