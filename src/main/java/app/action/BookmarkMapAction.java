/*
 * Opens the bookmark list for the book shown in the reader view. Outside tablet configuration it
 * first collects the book's bookmarks through the library client, one query at a time. It maps
 * each bookmark's uid to the page index the view computes for it. In tablet configuration the map
 * passed on is null.
 */
package app.action;

import app.actions.Action;

import app.reader.ui.ReaderView;

import java.util.HashMap;
import java.util.List;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;

public class BookmarkMapAction extends Action {
    public BookmarkMapAction(FBReaderTextActivity activity) {
        super(activity);
    }

    /**
     * Enabled only while the activity has a reader view that holds a book.
     */
    @Override
    public boolean isEnabled() {
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        return (view == null || view.getBook() == null) ? false : true;
    }

    @Override
    protected void run(Object... args) {
        Book book = null;
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        if (view != null) {
            book = view.getBook();
        }
        if (book != null) {
            HashMap<String, Integer> bookmarksPositions = null;
            boolean tablet = ((FBReaderTextActivity) this.owner).isTabletConfig();
            if (!tablet) {
                bookmarksPositions = new HashMap();
                LibraryClient client = LibraryClient.getInstance(this.owner);
                BookmarkQuery query = new BookmarkQuery(book, 50);
                // Loops until a query returns an empty list, moving on with query.next() after
                // each non-empty one. A uid seen again overwrites its earlier page index in the
                // map.
                while (true) {
                    List<Bookmark> bookmarks = client.listBookmarksWithPositions(query);
                    if (bookmarks.isEmpty()) {
                        break;
                    }
                    for (Bookmark bookmark : bookmarks) {
                        bookmarksPositions.put(bookmark.uid, view.getBookmarkPageIndex(bookmark));
                    }
                    query = query.next();
                }
            }
            ((FBReaderTextActivity) this.owner).openBookmarks(book, bookmarksPositions);
        }
    }
}
