package org.zenvovel.book;

/**
 * A query for library books: the books the matcher accepts, at most limit of them, in title
 * order.
 */
public final class BookQuery {
	public final BookMatcher matcher;
	public final int limit;

	private BookQuery(BookMatcher matcher, int limit) {
		this.matcher = matcher != null ? matcher : BookMatcher.ALL;
		this.limit = limit;
	}

	public static BookQuery create(BookMatcher matcher, int limit) {
		return new BookQuery(matcher, limit);
	}
}
