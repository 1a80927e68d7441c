package org.zenvovel.book;

import java.util.Locale;

/**
 * Orders the books found by a search: titles that start with the query first, then titles that
 * hold it, then the books found by author, series or tag; title order within each group.
 */
public final class BookComparator {
	private final String query;

	public BookComparator(String query) {
		this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
	}

	public int compareBooks(Book a, Book b) {
		final int c = Integer.compare(rank(a), rank(b));
		return c != 0 ? c : a.compareTo(b);
	}

	private int rank(Book book) {
		final String key = book.getSortKey();
		if (query.isEmpty() || key.startsWith(query)) {
			return 0;
		}
		return key.contains(query) ? 1 : 2;
	}
}
