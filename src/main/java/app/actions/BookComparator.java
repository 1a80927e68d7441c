/*
 * Orders two bookmarks by delegating to Bookmark's own compareTo.
 */
package app.actions;

import org.zenvovel.book.Bookmark;

public abstract class BookComparator {
    public static int compare(ReaderActivityBase.BookmarkNavigator navigator, Bookmark bookmark1, Bookmark bookmark2) {
        return bookmark1.compareTo(bookmark2);
    }
}
