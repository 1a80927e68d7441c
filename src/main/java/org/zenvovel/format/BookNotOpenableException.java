package org.zenvovel.format;

/**
 * The book cannot be opened: its file is empty, missing, or stored where its plugin cannot read it.
 */
public class BookNotOpenableException extends BookException {
	public BookNotOpenableException(String message) {
		super(message);
	}
}
