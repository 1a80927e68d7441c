/*
 * Opens a book off the UI thread. doInBackground calls ReadingPositionSync.openBookSafely without
 * forcing a reopen. finishOpen then tells the widget the book is ready, runs the base post-execute
 * step, and last runs the optional callback.
 */
package org.zenvovel.app.widget;

import textwidget.BaseWidget;

import tasks.BackgroundTask;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;

class BookOpenTask extends BackgroundTask {
    final ReadingPositionSync owner;
    final FBReaderTextActivity activity;
    final Book book;
    final Bookmark bookmark;
    final Runnable onFinished;

    BookOpenTask(final ReadingPositionSync owner, final BaseWidget widget, final FBReaderTextActivity activity, final Book book, final Bookmark bookmark, final Runnable onFinished) {
        super(widget);
        this.owner = owner;
        this.activity = activity;
        this.book = book;
        this.bookmark = bookmark;
        this.onFinished = onFinished;
    }

    @Override
    protected void onPostExecute(final Object voids) {
        this.finishOpen((Void) voids);
    }

    @Override
    protected Void doInBackground() {
        owner.openBookSafely(this.activity, this.book, this.bookmark, false);
        return null;
    }

    protected void finishOpen(final Void result) {
        ((BaseWidget) this.widget).onBookReady();
        super.onPostExecute(result);
        // The callback is skipped once the activity is finishing or destroyed, so it never acts on
        // a screen that is going away.
        if (this.onFinished != null && !this.activity.isDestroyed() && !this.activity.isFinishing()) {
            this.onFinished.run();
        }
    }
}
