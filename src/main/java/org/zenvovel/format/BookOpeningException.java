package org.zenvovel.format;

/**
 * Carries the BookOpeningError that the engine reported; the error keeps its numeric code so that
 * it can be written as JSON and rebuilt in another process.
 */
public class BookOpeningException extends BookException {
	public final BookOpeningError error;

	public BookOpeningException(BookOpeningError error) {
		this(error, null);
	}

	/**
	 * The cause is the failure that led to the error, such as an unreadable position index.
	 */
	public BookOpeningException(BookOpeningError error, Throwable cause) {
		super(error.extra != null ? "Book opening error " + error.code + ": " + error.extra : "Book opening error " + error.code);
		this.error = error;
		if (cause != null) {
			initCause(cause);
		}
	}
}
