package org.zenvovel.text.lcp;

import org.zenvovel.book.Book;

/**
 * Receives the books that the LCP layer changes (licence identities, titles read from a licence),
 * so that the changes get stored. The reader installs the current listener with setInstance; a
 * change with no listener installed is not stored.
 */
public abstract class BookChangeListener {
	private static volatile BookChangeListener ourInstance;

	public static void setInstance(BookChangeListener listener) {
		ourInstance = listener;
	}

	/**
	 * Called by the LCP layer after it changed the book.
	 */
	public static void bookChanged(Book book) {
		final BookChangeListener listener = ourInstance;
		if (listener != null && book != null) {
			listener.onBookChanged(book);
		}
	}

	public abstract void onBookChanged(Book book);
}
