/*
 * Holds three literal integer resource ids and two values copied from R.plurals, all in mutable
 * static fields.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

public abstract class BookshelfResourceIdsTriple {
	public static int resTripleA = 2131755008;
	public static int resTripleB = 2131755009;
	public static int resTripleC = 2131755016;
	public static int failedUploadsBooks = R.plurals.failed_uploads_books;
	public static int numberOfBooks = R.plurals.number_of_books;
}
