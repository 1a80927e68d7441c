package org.zenvovel.text;

import org.zenvovel.format.BookException;

/**
 * The book chosen last is still being read into its model; asking again later will succeed.
 */
public final class BookLoadingInProgressException extends BookException {
	public BookLoadingInProgressException() {
		super("The book is still loading");
	}
}
