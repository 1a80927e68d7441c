/*
 * Opens books into the reader widget and keeps its reading position stored and synchronized.
 * scheduleSavePosition builds a position record under the widget's lock, and a single background
 * executor writes it; that same executor also runs sync uploads and the check for a newer stored
 * position, so these jobs run one at a time in submission order. currentBook and currentPosition
 * hold the last position handed to the executor, so repeated requests for the same spot are
 * skipped; a failed write clears them so the next request tries again. openBookSafely serializes
 * book opens across instances by locking on the class.
 */
package org.zenvovel.app.widget;

import app.position.BookModel;
import app.position.BookmarkRequests;
import app.position.PositionJson;
import model.FixedPosition;

import textwidget.BaseWidget;

import app.util.Range;

import app.fonts.FontManager;
import app.reader.ui.ReaderView;

import routes.ActivityRoute;

import position.StoredPosition;
import position.TextPosition;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.format.BookException;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.statistics.Statistics;
import org.zenvovel.sync.SyncManager;
import org.zenvovel.text.format.TextFormatPlugin;

public final class ReadingPositionSync {
    private final BaseWidget view;
    /**
     * Single-threaded, so position writes, sync uploads and stored-position checks never overlap
     * and run in the order they were submitted.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Book and marker of the last save handed to saveExecutor; compared and cleared under the
     * widget lock.
     */
    private Book currentBook;
    private TextPosition currentPosition;

    ReadingPositionSync(final BaseWidget view) {
        this.view = view;
    }

    private void openBookAsync(final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final Runnable postAction) {
        new BookOpenTask(this, this.view, activity, book, bookmark, postAction).execute();
    }

    private void uploadSyncData() {
        SyncManager.syncPositions(this.view.getContext());
    }

    /**
     * Runs on saveExecutor. The book's progress is set and the book saved only after the position
     * store reports success, so stored progress never gets ahead of the stored position.
     */
    private void saveReadingPosition(final Book book, final StoredPosition record, final Range position, final TextPosition marker) {
        boolean saved = false;

        try {
            final LibraryClient store = LibraryClient.getInstance(this.view.getContext());

            saved = store.storePositionWithData(book.getId(), record);
            if (saved) {
                book.setProgress(position);
                store.saveBook(book);
            }
        } catch (Exception e) {
            Log.e("FBReader", "Cannot save reading position", e);
        } finally {
            // forget the unsaved marker so that the next request saves it again
            if (!saved) {
                synchronized (this.view) {
                    // Only the marker this call was writing is cleared; a different book or
                    // position scheduled in the meantime is left alone.
                    if (this.currentBook == book && marker.equals(this.currentPosition)) {
                        this.currentPosition = null;
                    }
                }
            }
        }
    }

    /**
     * Runs on saveExecutor for the book that is already shown. Under the widget lock it moves the
     * main page to the stored position only when that differs from the shown one. It then saves
     * progress and records the position as already saved, so the next scheduleSavePosition does
     * not write it back.
     */
    private void applySyncedPosition(final Book book) {
        try {
            synchronized (this.view) {
                // The widget may have switched books while this job waited in the executor queue.
                if (this.view.getBook() != book) {
                    return;
                }
                final StoredPosition synced = findRemotePosition(book);
                final TextPosition old = this.view.getSlotPosition(ReaderView.PageSlot.main);
                if (synced != null && !synced.position.equals(old)) {
                    this.view.primaryView.moveToCursor(new FixedPosition(synced.position));
                    this.view.invalidateLater();
                    book.setProgress(this.view.primaryView.getProgress());
                    LibraryClient.getInstance(this.view.getContext()).saveBook(book);
                    this.rememberPosition(book, this.view.getBookModel(), synced.position);
                    return;
                }
            }
        } catch (Throwable e) {
            Log.e("FBReader.Sync", "reader sync update async failure", e);
        }
    }

    /**
     * Does a full reopen when forced, when a panel is open, when no book is loaded, or when the
     * library reports different books. Otherwise it only jumps to the bookmark, if there is one.
     */
    private void openBook(final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final boolean force) {
        final LibraryClient store = LibraryClient.getInstance(activity);
        final Book soul = this.view.getBook();
        if (force || this.view.isPanelOpen() || soul == null || !store.isSameBook(book, soul)) {
            activity.resetPagination();
            // Queues a save of the outgoing book's position before the widget's book changes.
            this.scheduleSavePosition();
            try {
                // Looking up the format plugin first lets an unsupported or broken book fail with
                // an error before the widget is touched.
                final TextFormatPlugin plugin = (TextFormatPlugin) PluginCollection.instance(activity).pluginForBook(book, true);
            } catch (BookException e) {
                activity.showBookException(book, e);
                return;
            } catch (Exception e) {
                activity.showErrorWithoutBook(null);
                return;
            }
            try {
                if (force || !this.view.isPanelOpen()) {
                    this.view.openBook(null, null);
                }
            } catch (BookException ignored) {
            }
            System.gc();
            System.gc();
            try {
                if (force || !this.view.isPanelOpen()) {
                    FontManager.getInstance(activity).resetCaches();
                }
                this.view.setBook(book);
                new Statistics(activity).recordBookOpen(book);
            } catch (BookException e) {
                // When setBook fails, the widget is opened with nulls again, as it was before
                // setBook, and then the error is shown.
                try {
                    this.view.openBook(null, null);
                } catch (BookException ignored) {
                }
                activity.showBookException(book, e);
                return;
            }
            store.saveBook(book);
            // The bookmark is applied only after the new book is set and saved.
            if (bookmark != null) {
                this.view.openBookmarkEntry(bookmark, false);
            }
            store.addBookToRecentlyOpened(book);
            activity.updateBookInfo();
            this.view.invalidateLater();
        } else if (bookmark != null) {
            this.view.openBookmarkEntry(bookmark, false);
        }
    }

    /**
     * Does nothing when there is no book, no model or no main-page position, when the position has
     * no entry in the model's position index, or when it matches the last scheduled marker for the
     * same book.
     */
    private void scheduleSavePosition() {
        synchronized (this.view) {
            final Book book = this.view.getBook();
            final BookModel sync = this.view.getBookModel();
            final TextPosition position = this.view.getSlotPosition(ReaderView.PageSlot.main);
            if (book == null || sync == null || position == null) {
                return;
            }
            final TextPosition marker = sync.positionIndex.positionAt(new BookmarkRequests.NavigationTarget(null, position)) != null ? position : null;
            if (marker == null || (book == this.currentBook && marker.equals(this.currentPosition))) {
                return;
            }
            // The record holds the raw position, its index entry as JSON, and the current time in
            // milliseconds.
            final StoredPosition record = new StoredPosition(position, PositionJson.toJson(sync.positionIndex.positionAt(new BookmarkRequests.NavigationTarget(null, position))), System.currentTimeMillis());
            if (record == null) {
                return;
            }
            // Recorded before the write runs, so a second request for the same position made while
            // the write is pending is skipped.
            this.currentBook = book;
            this.currentPosition = marker;
            // Progress is read now, because the page may move before the executor gets to this
            // job.
            final Range token = this.view.primaryView.getProgress();
            this.saveExecutor.execute(() -> this.saveReadingPosition(book, record, token, marker));
        }
    }

    /**
     * Reads the stored record for the book shown in the widget and maps it through the current
     * model. A record with position JSON is resolved by targetAt; one without is wrapped as a bare
     * NavigationTarget. Returns null when the book id differs, when there is no model or record,
     * or when the resolved target has an entry set.
     */
    public StoredPosition findRemotePosition(final Book book) {
        if (book == null) {
            return null;
        }
        synchronized (this.view) {
            if (this.view.getBook() == null || this.view.getBook().getId() != book.getId()) {
                return null;
            }
            final BookModel sync = this.view.getBookModel();
            final StoredPosition record = LibraryClient.getInstance(this.view.getContext()).getStoredPositionWithData(book.getId());
            final BookmarkRequests.NavigationTarget key = sync == null || record == null ? null : record.positionJson != null ? sync.positionIndex.targetAt(PositionJson.parse(record.positionJson)) : new BookmarkRequests.NavigationTarget(null, record.position);
            return key != null && key.getEntry() == null
                    ? new StoredPosition(key.getIndex(), record.positionJson, record.timestamp)
                    : null;
        }
    }

    /**
     * When a reopen or a bookmark jump is needed, adds the "read" label and saves the book before
     * starting the asynchronous open. When the same book is already shown with no panel open and
     * no bookmark, only postAction runs.
     */
    public void openAndMarkRead(final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final Runnable postAction) {
        final LibraryClient store = LibraryClient.getInstance(activity);
        final Book soul = this.view.getBook();
        if (this.view.isPanelOpen() || soul == null || !store.isSameBook(book, soul) || bookmark != null) {
            book.addNewLabel("read");
            store.saveBook(book);
            activity.runOnUiThread(() -> this.openBookAsync(activity, book, bookmark, postAction));
        } else if (postAction != null) {
            activity.runOnUiThread(postAction);
        }
    }

    public void openBookSafely(final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final boolean force) {
        // Locks on the class rather than the instance, so opens from every ReadingPositionSync run
        // one at a time. An open for a destroyed activity ends early.
        synchronized (ReadingPositionSync.class) {
            if (activity.isDestroyed()) {
                return;
            }
            this.openBook(activity, book, bookmark, force);
        }
    }

    /**
     * Marks a position as already saved, so scheduleSavePosition skips it until something else is
     * scheduled.
     */
    void rememberPosition(final Book book, final BookModel index, final TextPosition data) {
        this.currentBook = book;
        this.currentPosition = data;
    }

    public void requestPositionSave() {
        // Posting to the widget runs the snapshot on the view's thread, where the page state is
        // read.
        this.view.post(this::scheduleSavePosition);
    }

    public void syncNow() {
        this.view.post(() -> {
            this.scheduleSavePosition();
            // Queued after any save that scheduleSavePosition just submitted, so the upload runs
            // after that write.
            this.saveExecutor.execute(this::uploadSyncData);
        });
    }

    /**
     * Does nothing when no book is loaded. A different book is opened in a new VIEW activity with
     * no animation. The same book, or a null book, instead queues a check for a newer stored
     * position.
     */
    public void switchToBook(final FBReaderTextActivity activity, final Book book) {
        final Book soul = this.view.getBook();
        if (soul == null) {
            return;
        }
        final LibraryClient store = LibraryClient.getInstance(activity);
        if (book != null && !store.isSameBook(book, soul)) {
            final Intent intent = ActivityRoute.VIEW.createIntent(activity);
            BookIntents.putBookInIntent(intent, book);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            return;
        }
        this.saveExecutor.execute(() -> this.applySyncedPosition(soul));
    }
}
