/*
 * Holds one mutable static integer resource id for the bookshelf package.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfResourceIdsSingle {
	public static int resSingleA = 2131623936;
}
