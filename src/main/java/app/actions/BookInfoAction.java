/*
 * Opens the book-info screen for the book the reader is showing, and is enabled only while a
 * reader view with a loaded book exists.
 */
package app.actions;

import android.content.Intent;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.widget.PageView;

import routes.ActivityRoute;

public class BookInfoAction extends Action {
    BookInfoAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    public boolean isEnabled() {
        PageView readerView = this.owner.getReaderView();
        return (readerView == null || readerView.getBook() == null) ? false : true;
    }

    @Override
    protected void run(Object... args) {
        // The view and book are read again rather than trusting the earlier isEnabled check, so if
        // the book has gone in between the action just does nothing.
        PageView readerView = this.owner.getReaderView();
        Book book = readerView != null ? readerView.getBook() : null;
        if (book == null) {
            return;
        }
        Intent intent = ActivityRoute.BOOK_INFO.createIntent(this.owner);
        BookIntents.putBookInIntent(intent, book);
        intent.putExtra("fbreader.from.reading.mode", true);
        this.owner.startActivity(intent);
    }
}
