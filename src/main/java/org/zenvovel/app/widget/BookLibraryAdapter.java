/*
 * Adapts the reader's BookmarkStore to the library client. Most overrides forward one call to the
 * LibraryClient singleton for the inherited context, scoped to the inherited book. addHighlight
 * and selectRange instead go to the widget's widgetActions, so they update or save the reader's
 * last position rather than calling the library. getBookmarkRange reads the stored reading
 * position, and when that record has no serialized JSON yet it writes the resolved position back.
 */
package org.zenvovel.app.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import text.PositionSource;
import app.position.BookModel;
import app.position.BookmarkRequests;
import app.position.PositionJson;
import position.StoredPosition;
import position.TextPosition;
import app.reader.ui.BookmarkStore;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;

class BookLibraryAdapter extends BookmarkStore {
    private final TextWidgetExt widget;

    BookLibraryAdapter(TextWidgetExt widget, Book book) {
        super(widget.getContext(), book);
        this.widget = widget;
    }

    /**
     * Looked up on every call instead of being kept in a field, so each override uses whatever
     * getInstance returns for the context at that moment.
     */
    private LibraryClient library() {
        return LibraryClient.getInstance(context);
    }
    @Override
    public int count() {
        return library().getDefaultHighlightingStyleId();
    }

    @Override
    public void removeBookmark(Bookmark bookmark) {
        library().deleteBookmark(bookmark);
    }

    @Override
    public boolean shouldHighlight(Bookmark bookmark, String selectedText, String displayText) {
        return library().enrichBookmarkPosition(bookmark, selectedText, displayText);
    }

    @Override
    public List<Bookmark> getBookmarks() {
        // Runs a single query with no paging, so only the batch this one query returns is listed,
        // unlike requestBookmarks, which walks every page.
        final List<Bookmark> cursor =
                library().listBookmarksWithPositions(new BookmarkQuery(book, false, 10));
        // Copied into a fresh ArrayList so the sort works on a list this method owns, not on the
        // list the client returned.
        final ArrayList<Bookmark> bookmarks = new ArrayList<>(cursor);
        final java.util.Comparator<Bookmark> comparator = new Bookmark.SortComparator();
        Collections.sort(bookmarks, comparator);
        return bookmarks;
    }

    @Override
    public List getHighlights() {
        return library().listHighlightingStyles();
    }

    @Override
    public boolean hasBookmark(String bookmarkId) {
        return library().isHyperlinkVisited(book, bookmarkId);
    }

    @Override
    public void requestBookmarks(ResultCallback callback) {
        LibraryClient client = library();
        // Starts from a query built with 20 and advances with next() until the client returns an
        // empty batch. Each non-empty batch goes to the callback on the calling thread. An empty
        // batch is the loop's only exit.
        for (BookmarkQuery query = new BookmarkQuery(book, 20);; query = query.next()) {
            final List<Bookmark> bookmarks =
                    client.listBookmarksWithPositions(query);
            if (bookmarks.isEmpty())
                break;
            callback.onLoaded(bookmarks);
        }
    }

    @Override
    public void setSearchText(String bookmarkId) {
        library().markHyperlinkAsVisited(book, bookmarkId);
    }

    @Override
    public void addHighlight(BookModel model, PositionSource range) {
        widget.widgetActions.setLastPosition(book, model, range);
    }

    @Override
    public void selectRange(PositionSource position) {
        widget.widgetActions.scheduleSavePosition();
    }

    @Override
    public PositionSource getBookmarkRange(BookModel model) {
        final LibraryClient client = library();
        final StoredPosition pos = client.getStoredPositionWithData(book.getId());

        // No stored record gives null. Stored JSON is parsed and mapped through the model's
        // position index. Otherwise the plain stored position is wrapped in a target with no
        // entry.
        final BookmarkRequests.NavigationTarget navigationTarget = pos == null ? null : pos.positionJson != null ? model.positionIndex.targetAt(PositionJson.parse(pos.positionJson)) : new BookmarkRequests.NavigationTarget(null, pos.position);
        // When the record lacks JSON, the resolved text position is serialized and written back
        // with enrichPosition, so later calls take the JSON branch.
        if (navigationTarget != null && pos.positionJson == null) {
            final app.position.TextPosition realPos = model.positionIndex.positionAt(navigationTarget);
            if (realPos != null) {
                client.enrichPosition(book.getId(), pos, PositionJson.toJson(realPos));
            }
        }
        // Only a target without an entry yields a range. A target that points at an entry, or a
        // missing record, returns null.
        if (navigationTarget != null && navigationTarget.getEntry() == null)
            return navigationTarget.getIndex();
        return null;
    }

    @Override
    public void saveBookmark(Bookmark bookmark) {
        library().saveBookmark(bookmark);
    }
}
