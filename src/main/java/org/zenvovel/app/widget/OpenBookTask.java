/*
 * Opens a book through the controller as a background task, then clears the widget snapshot and
 * runs the caller's follow-up. The background step always passes forceReopen as false, so a book
 * already on screen is not reloaded, only positioned at the bookmark.
 */
package org.zenvovel.app.widget;

import app.reader.ui.ReaderView;
import tasks.BackgroundTask;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;

class OpenBookTask extends BackgroundTask<ReaderView, Void, Void> {
    final BookReaderController controller;
    final FBReaderTextActivity activity;
    final Book book;
    final Bookmark bookmark;
    final Runnable runnable;

    OpenBookTask(BookReaderController controller, ReaderView view,
                 FBReaderTextActivity activity, Book book, Bookmark bookmark, Runnable runnable) {
        super(view);
        this.controller = controller;
        this.activity = activity;
        this.book = book;
        this.bookmark = bookmark;
        this.runnable = runnable;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finishOpen(aVoid);
    }

    @Override
    protected Void doInBackground() {
        controller.openBookIfAlive(activity, book, bookmark, false);
        return null;
    }

    protected void finishOpen(Void result) {
        // The snapshot is cleared before the base post-execute handling. The follow-up runs last,
        // and only if the activity is neither destroyed nor finishing.
        widget.clearSnapshot();
        super.onPostExecute(result);
        if (runnable != null && !activity.isDestroyed() && !activity.isFinishing()) {
            runnable.run();
        }
    }
}
