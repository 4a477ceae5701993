/*
 * Checked, message-only exception for contents a reader rejects, such as a bad MSP checksum.
 */
package com.galrolin.jImageReader.exception;

public class IllegalDataException extends Exception {
	public IllegalDataException(String message) {
		super(message);
	}
}
