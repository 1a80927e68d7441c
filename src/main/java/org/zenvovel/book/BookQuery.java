package org.zenvovel.book;

/**
 * A query for library books: the books the matcher accepts, at most limit of them, in title
 * order. A page after the first starts after a given book (its sort key and id), so pages follow
 * on from each other.
 */
public final class BookQuery {
	public final BookMatcher matcher;
	public final int limit;
	/** Sort key and id of the last book of the previous page; null and -1 on the first page. */
	public final String afterSortKey;
	public final long afterId;

	private BookQuery(BookMatcher matcher, int limit) {
		this(matcher, limit, null, -1L);
	}

	private BookQuery(BookMatcher matcher, int limit, String afterSortKey, long afterId) {
		this.matcher = matcher != null ? matcher : BookMatcher.ALL;
		this.limit = limit;
		this.afterSortKey = afterSortKey;
		this.afterId = afterId;
	}

	public static BookQuery create(BookMatcher matcher, int limit) {
		return new BookQuery(matcher, limit);
	}

	public static BookQuery firstPage(BookMatcher matcher, int limit) {
		return new BookQuery(matcher, limit);
	}

	/** The page after the given book, of the same size. */
	public BookQuery after(AbstractBook book) {
		return new BookQuery(matcher, limit, book.getSortKey(), book.getId());
	}

	public BookQuery withLimit(int limit) {
		return new BookQuery(matcher, limit, afterSortKey, afterId);
	}

	public int limit() {
		return limit;
	}

	public boolean isFirstPage() {
		return afterSortKey == null;
	}

	/** True if the book comes after the start of this page in title order. */
	public boolean follows(AbstractBook book) {
		if (afterSortKey == null) {
			return true;
		}
		final int c = book.getSortKey().compareTo(afterSortKey);
		return c > 0 || (c == 0 && book.getId() > afterId);
	}
}
