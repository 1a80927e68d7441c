package model;

import org.zenvovel.book.Bookmark;

/**
 * Asks the widget's activity to show the menu of a bookmark.
 */
public final class BookmarkRequest extends Message {
	public final Bookmark bookmark;

	public BookmarkRequest(Bookmark bookmark) {
		this.bookmark = bookmark;
	}
}
