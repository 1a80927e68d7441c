package model;

import org.zenvovel.book.Book;

/**
 * Asks the widget's activity to open another book.
 */
public final class BookAction extends Message {
	public final Payload payload;

	public BookAction(Book book) {
		this.payload = new Payload(book);
	}

	public static final class Payload {
		public final Book book;

		Payload(Book book) {
			this.book = book;
		}
	}
}
