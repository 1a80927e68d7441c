/*
 * Static helpers derive the RangePosition arguments from the bookmark's start and end, because
 * they must be computed before the super call; a null start yields paragraph 0 and elements 0 to
 * 0.
 */
package app.textposition;

import org.zenvovel.book.Bookmark;

import position.TextPosition;

/**
 * A bookmark as a tappable area: the elements of its first paragraph that it covers.
 */
public final class BookPosition extends RangePosition {
	public final Bookmark book;

	public BookPosition(Bookmark bookmark) {
		super(paragraphOf(bookmark), startOf(bookmark), endOf(bookmark));
		this.book = bookmark;
	}

	private static int paragraphOf(Bookmark bookmark) {
		final TextPosition start = bookmark.getStart();
		return start != null ? start.paragraphIndex : 0;
	}

	private static int startOf(Bookmark bookmark) {
		final TextPosition start = bookmark.getStart();
		return start != null ? start.elementIndex : 0;
	}

	private static int endOf(Bookmark bookmark) {
		final TextPosition start = bookmark.getStart();
		final TextPosition end = bookmark.getEnd();
		if (start == null) {
			return 0;
		}
		// No end, or an end in another paragraph (start in 3, end in 5), makes the end element
		// Integer.MAX_VALUE, covering the rest of the start paragraph.
		return end != null && end.paragraphIndex == start.paragraphIndex ? end.elementIndex : Integer.MAX_VALUE;
	}
}
