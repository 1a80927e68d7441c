package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Strings of the bookmark toggle (R.string).
 */
public abstract class StringResourceIds {
	public static int bookmarkedDescription = R.string.bookmarked_description;
	public static int notBookmarkedDescription = R.string.not_bookmarked_description;
}
