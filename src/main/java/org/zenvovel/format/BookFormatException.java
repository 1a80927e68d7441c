package org.zenvovel.format;

/**
 * The file is not in a format that a plugin can read, or its description cannot be read.
 */
public class BookFormatException extends BookException {
	public BookFormatException(String message) {
		super(message);
	}
}
