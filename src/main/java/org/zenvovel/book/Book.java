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
}
