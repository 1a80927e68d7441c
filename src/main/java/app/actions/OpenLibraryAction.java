/*
 * Opens the library screen and adds the reader view's book to the intent when a reader view
 * exists; with no reader view, the library opens without a book.
 */
package app.actions;

import android.content.Intent;

import org.zenvovel.book.BookIntents;
import org.zenvovel.widget.PageView;

import routes.ActivityRoute;

public class OpenLibraryAction extends Action {
    public OpenLibraryAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    protected void run(Object... args) {
        Intent intent = ActivityRoute.LIBRARY.createIntent(this.owner);
        PageView readerView = this.owner.getReaderView();
        if (readerView != null) {
            BookIntents.putBookInIntent(intent, readerView.getBook());
        }
        this.owner.startActivity(intent);
    }
}
