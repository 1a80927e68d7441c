package org.zenvovel.book;

/**
 * A change in the library, sent to the library's listeners: what happened and to which book.
 */
public abstract class BookEvent {
	public enum Type {
		Added,
		Updated,
		Removed,
		Opened,
		ProgressUpdated,
		BookmarksUpdated,
		BookmarkStyleChanged
	}

	public final Type type;

	protected BookEvent(Type type) {
		this.type = type;
	}

	/**
	 * The book involved, or null when the event is about no single book (a style change).
	 */
	public abstract AbstractBook getBook();
}
