/*
 * Holds two mutable static integer resource ids for the bookshelf package.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfResourceIdsAlt {
	public static int resAltA = 2131361802;
	public static int resAltB = 2131361803;
}
