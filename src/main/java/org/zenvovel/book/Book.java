package org.zenvovel.book;

/**
 * A library book as the library's clients see it: a copy read from the library provider. Changes
 * made to it are stored by handing it back to the library, which takes the fields flagged in
 * changedInfo().
 */
public final class Book extends AbstractBook {
	public Book(long id, String title, String language, String encoding) {
		super(id, title, language, encoding);
	}

	/**
	 * The authors' names in their order, joined with the separator; "" when there is no author.
	 */
	public String authorsString(String separator) {
		final StringBuilder buffer = new StringBuilder();
		for (Author author : authors()) {
			if (buffer.length() > 0) {
				buffer.append(separator);
			}
			buffer.append(author.name);
		}
		return buffer.toString();
	}

	/**
	 * Adds a URI of the book's file and flags the URIs as changed, for the library to store when
	 * the book is saved. Null and already present URIs are ignored.
	 */
	public void addUri(android.net.Uri uri) {
		synchronized (_uris) {
			if (uri != null && !_uris.contains(uri)) {
				_uris.add(uri);
				myChangedInfo |= URIS;
			}
		}
	}
}
