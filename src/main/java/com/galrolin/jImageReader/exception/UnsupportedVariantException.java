/*
 * Checked, message-only exception that parse may throw next to IllegalDataException; read prints
 * both instead of passing them on.
 */
package com.galrolin.jImageReader.exception;

public class UnsupportedVariantException extends Exception {
	public UnsupportedVariantException(String message) {
		super(message);
	}
}
