/*
 * Abstract store for one book's bookmarks and highlights. Subclasses supply counting, lookup,
 * saving, removal, highlight decisions and asynchronous loading, which reports its results through
 * ResultCallback.
 */
package app.reader.ui;

import app.position.BookModel;

import text.PositionSource;

import android.content.Context;

import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;

public abstract class BookmarkStore {
    public final Context context;
    public final Book book;

    protected BookmarkStore(Context context, Book book) {
        // Keeps the process-wide application context rather than the caller's, so the store does
        // not hold a shorter-lived context.
        this.context = context.getApplicationContext();
        this.book = book;
    }

    public abstract int count();

    public abstract void removeBookmark(Bookmark bookmark);

    /**
     * BookPageRange calls this with the start and end JSON of a recomputed selection to decide
     * whether the bookmark should adopt it.
     */
    public abstract boolean shouldHighlight(Bookmark bookmark, String start, String end);

    public abstract List getBookmarks();

    public abstract List getHighlights();

    public abstract boolean hasBookmark(String key);

    public abstract void requestBookmarks(BookmarkStore.ResultCallback callback);

    public abstract void setSearchText(String text);

    public abstract void addHighlight(BookModel model, PositionSource range);

    public abstract PositionSource getBookmarkRange(BookModel model);

    public abstract void saveBookmark(Bookmark bookmark);

    public abstract void selectRange(PositionSource range);

    public interface ResultCallback {
        void onLoaded(List matches);
    }
}
