package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Counts shown in the headers of the library search (R.plurals).
 */
abstract class Plurals {
	static int booksCount = R.plurals.bks_books_count;
	static int catalogEntriesCount = R.plurals.bks_catalog_entries_count;
}
