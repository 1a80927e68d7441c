package org.zenvovel.book;

/**
 * A query for the bookmarks of a book, one page at a time: the visible bookmarks (the user's) or
 * the invisible ones (kept by the reader for itself), limit per page.
 */
public final class BookmarkQuery {
	public final AbstractBook book;
	public final boolean visible;
	public final int limit;
	public final int page;

	public BookmarkQuery(AbstractBook book, int limit) {
		this(book, true, limit);
	}

	public BookmarkQuery(AbstractBook book, boolean visible, int limit) {
		this(book, visible, limit, 0);
	}

	BookmarkQuery(AbstractBook book, boolean visible, int limit, int page) {
		this.book = book;
		this.visible = visible;
		this.limit = limit;
		this.page = page;
	}

	/**
	 * The query for the page after this one.
	 */
	public BookmarkQuery next() {
		return new BookmarkQuery(book, visible, limit, page + 1);
	}

	public BookmarkQuery copy() {
		return new BookmarkQuery(book, visible, limit, page);
	}
}
