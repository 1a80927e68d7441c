/*
 * Opens, switches and re-syncs the book shown in a ReaderView, and saves the reading position to
 * the library. openBook either just runs the caller's corrector, when the same book is shown and
 * no bookmark is given, or starts an OpenBookTask whose background step reaches openBookNow.
 * openBookNow saves the old position, closes the old book, loads the new one and records it.
 * Saving is split in two: saveCurrentPosition reads the view under the reader lock and queues the
 * write on a single-thread executor. currentBook and lastSavedPosition suppress repeat saves of
 * the same spot, and a failed write clears them so a retry can happen.
 */
package org.zenvovel.app.widget;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.fonts.FontManager;
import text.PositionSource;
import model.FixedPosition;
import app.position.PositionJson;
import app.position.BookModel;
import app.position.BookmarkRequests;
import position.StoredPosition;
import position.TextPosition;
import app.reader.ui.ReaderView;
import routes.ActivityRoute;

import app.util.Range;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.format.BookException;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.statistics.Statistics;
import org.zenvovel.text.format.TextFormatPlugin;

public final class BookReaderController {
    private final ReaderView reader;

    BookReaderController(final ReaderView view) {
        reader = view;
    }

    /**
     * A single thread, so position writes and remote-position updates run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Together with lastSavedPosition, records the book and position last handed off for saving.
     * saveCurrentPosition skips a save when both still match.
     */
    private Book currentBook;
    private TextPosition lastSavedPosition;

    private void startOpenTask(FBReaderTextActivity activity, Book book, Bookmark bookmark, Runnable corrector) {
        new OpenBookTask(this, reader, activity, book, bookmark, corrector).execute();
    }

    /**
     * Runs on the executor. The book's progress is updated and saved only after the position write
     * reports success. If the write fails or throws, the memo is cleared under the reader lock,
     * but only when it still names this book and this position, so a newer save queued meanwhile
     * keeps its memo.
     */
    private void savePosition(final Book currentBook, final StoredPosition bookmark, Range pageRange, final TextPosition newPosition) {
        boolean saved = false;
        try {
            final LibraryClient client = LibraryClient.getInstance(reader.getContext());
            saved = client.storePositionWithData(currentBook.getId(), bookmark);
            if (saved) {
                currentBook.setProgress(pageRange);
                client.saveBook(currentBook);
            }
        } catch (final Exception e) {
            Log.e("FBReader", "Cannot save reading position", e);
        } finally {
            if (!saved) {
                synchronized (reader) {
                    if (this.currentBook == currentBook && newPosition.equals(this.lastSavedPosition)) {
                        this.lastSavedPosition = null;
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor after showBook. Under the reader lock it returns early if another book
     * is now displayed. Otherwise it moves the main view to the stored position when that differs
     * from the current one, saves the new progress, and marks the position as already saved so
     * saveCurrentPosition does not write it straight back. Any throwable is logged rather than
     * rethrown on the executor thread.
     */
    private void applyRemotePosition(final Book book) {
        try {
            synchronized (reader) {
                if (reader.getBook() != book) {
                    return;
                }
                final StoredPosition bookmark = getStoredPosition(book);
                final TextPosition current = reader.getSlotPosition(ReaderView.PageSlot.main);
                if (bookmark != null && !bookmark.position.equals(current)) {
                    reader.primaryView.moveToCursor(new FixedPosition(bookmark.position));
                    reader.invalidateView();
                    book.setProgress(reader.primaryView.getProgress());
                    final LibraryClient client = LibraryClient.getInstance(reader.getContext());
                    client.saveBook(book);
                    setLastPosition(book, reader.getBookModel(), bookmark.position);
                }
            }
        } catch (final Throwable e) {
            Log.e("FBReader.Sync", "reader sync update async failure", e);
        }
    }

    public void openBook(final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final Runnable corrector) {
        final LibraryClient client = LibraryClient.getInstance(activity);
        final Book currentBook = reader.getBook();
        // If new book is the same as the current one, it is not necessary to
        // reload book.
        if (!reader.isSnapshotMode()
                && currentBook != null
                && client.isSameBook(book, currentBook)
                && bookmark == null) {
            // Even without a reload, the corrector still runs on the UI thread, so the caller's
            // follow-up happens either way.
            if (corrector != null) {
                activity.runOnUiThread(corrector);
            }
            return;
        }

        // The book is labelled "read" and saved before the open task is created, and the task is
        // created on the UI thread.
        book.addNewLabel("read");
        client.saveBook(book);
        activity.runOnUiThread(() -> startOpenTask(activity, book, bookmark, corrector));
    }

    public void openBookIfAlive(FBReaderTextActivity activity, Book book, Bookmark bookmark, boolean forceReopen) {
        // Locks on the class, so opens from every controller instance are serialized, and the
        // destroyed check happens inside that lock just before opening.
        synchronized (BookReaderController.class) {
            if (!activity.isDestroyed())
                openBookNow(activity, book, bookmark, forceReopen);
        }
    }

    void setLastPosition(Book book, BookModel model, PositionSource position) {
        currentBook = book;
        // Copies the paragraph, element and char indexes into a new TextPosition. A null position
        // clears the memo.
        lastSavedPosition = position != null ? new TextPosition(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex()) : null;
    }

    public void scheduleSavePosition() {
        // Deferred through reader.post instead of reading the position inline at the caller.
        reader.post(this::saveCurrentPosition);
    }

    private void saveCurrentPosition() {
        final BookModel bookModel;
        synchronized (reader) {
            final Book book = reader.getBook();
            bookModel = reader.getBookModel();
            final TextPosition newPosition = reader.getSlotPosition(ReaderView.PageSlot.main);
            if (book == null || bookModel == null || newPosition == null)
                return;
            // A position the index cannot map is not saved. Neither is one equal to the memo for
            // the same book.
            final app.position.TextPosition newRealPosition = bookModel.positionIndex.positionAt(new BookmarkRequests.NavigationTarget(null, newPosition));
            if (newRealPosition == null || book == currentBook && newPosition.equals(lastSavedPosition)) {
                return;
            }
            // The record carries the raw position, its JSON form and the current time in
            // milliseconds.
            final StoredPosition bookmark = new StoredPosition(newPosition, PositionJson.toJson(newRealPosition), System.currentTimeMillis());
            if (bookmark == null) {
                return;
            }
            // The memo is set before the write is queued, so a repeat call before the write
            // finishes is already suppressed. savePosition undoes this if the write fails.
            currentBook = book;
            lastSavedPosition = newPosition;
            // Progress is read under the same lock as newPosition, so the queued write gets a
            // matching pair.
            final Range range = reader.primaryView.getProgress();
            executor.execute(() -> savePosition(book, bookmark, range, newPosition));
        }
    }

    private void openBookNow(FBReaderTextActivity activity, Book book, Bookmark bookmark, boolean forceReopen) {
        final LibraryClient client = LibraryClient.getInstance(activity);

        final Book currentBook = reader.getBook();
        // Unless forced, a book already on screen is not reloaded. A given bookmark is simply
        // opened in place.
        if (!forceReopen
                && !reader.isSnapshotMode()
                && currentBook != null
                && client.isSameBook(book, currentBook)) {
            if (bookmark != null) {
                reader.openBookmarkEntry(bookmark, false);
            }
            return;
        }

        // Hands off a save of the current position before switching books.
        activity.resetPagination();
        // Called directly rather than through scheduleSavePosition, so the old book's position is
        // captured before the view is cleared below.
        saveCurrentPosition();

        try {
            // Only failure of the plugin lookup matters here. A BookException reports the book,
            // and any other exception shows a generic error. Both return before the current book
            // is closed.
            final TextFormatPlugin plugin = (TextFormatPlugin) PluginCollection.instance(activity).pluginForBook(book, true);
        } catch (BookException e) {
            activity.showBookException(book, e);
            return;
        } catch (Exception e) {
            activity.showErrorWithoutBook(null);
            return;
        }

        try {
            // In snapshot mode without forceReopen, the open book is not closed and the font
            // caches are kept.
            if (forceReopen || !reader.isSnapshotMode()) {
                reader.openBook(null, null);
            }
        } catch (BookException e) {
        }
        System.gc();
        System.gc();

        try {
            if (forceReopen || !reader.isSnapshotMode()) {
                FontManager.getInstance(activity).resetCaches();
            }
            reader.setBook(book);
            (new Statistics(activity)).recordBookOpen(book);
        } catch (BookException e) {
            // If setBook fails, the view is left with no book before the error is shown.
            try {
                reader.openBook(null, null);
            } catch (BookException e1) {
            }
            activity.showBookException(book, e);
            return;
        }

        client.saveBook(book);

        if (bookmark != null) {
            reader.openBookmarkEntry(bookmark, false);
        }

        client.addBookToRecentlyOpened(book);

        activity.updateBookInfo();
        reader.invalidateView();
    }

    /**
     * Returns null when no book is passed, a book with another id (or none) is shown, no model is
     * loaded, nothing is stored, or the stored target points at an entry. Otherwise the result
     * keeps the stored JSON and timestamp, with the position replaced by the index the model
     * resolved.
     */
    public StoredPosition getStoredPosition(Book book) {
        if (book == null)
            return null;
        synchronized (reader) {
            if (reader.getBook() == null || reader.getBook().getId() != book.getId())
                return null;
            BookModel model = reader.getBookModel();
            final StoredPosition bookmark = LibraryClient.getInstance(reader.getContext())
                    .getStoredPositionWithData(book.getId());
            final BookmarkRequests.NavigationTarget navigationTarget;
            if (model != null)
                navigationTarget = bookmark == null ? null : bookmark.positionJson != null ? model.positionIndex.targetAt(PositionJson.parse(bookmark.positionJson)) : new BookmarkRequests.NavigationTarget(null, bookmark.position);
            else
                navigationTarget = null;
            if (navigationTarget == null)
                return null;
            if (navigationTarget.getEntry() != null)
                return null;
            return new StoredPosition(navigationTarget.getIndex(), bookmark.positionJson, bookmark.timestamp);
        }
    }

    public void showBook(FBReaderTextActivity activity, Book book) {
        Book currentBook = reader.getBook();
        if (currentBook == null)
            return;

        LibraryClient library = LibraryClient.getInstance(activity);
        // A different book opens in a new VIEW activity with its transition animation turned off.
        // The same book, or a null argument, only re-applies the stored position in the
        // background.
        if (book != null && !library.isSameBook(book, currentBook)) {
            Intent intent = ActivityRoute.VIEW.createIntent(activity);
            BookIntents.putBookInIntent(intent, book);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            return;
        }
        // The displayed book is captured now, and applyRemotePosition checks again that it is
        // still the one shown.
        executor.execute(() -> applyRemotePosition(currentBook));
    }
}
