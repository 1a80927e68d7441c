package app.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.List;

import org.zenvovel.book.Author;
import org.zenvovel.book.Book;
import org.zenvovel.widget.PageView;

/**
 * Shares the open book as text: its title, and its authors on the line below, through the
 * system's share chooser.
 */
class ShareBookAction extends Action {
    ShareBookAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    public boolean isEnabled() {
        PageView readerView = this.owner.getReaderView();
        return readerView != null && readerView.getBook() != null;
    }

    @Override
    protected void run(Object... args) {
        PageView readerView = this.owner.getReaderView();
        Book book = readerView != null ? readerView.getBook() : null;
        if (book == null) {
            return;
        }
        StringBuilder text = new StringBuilder(book.getTitle());
        List<Author> authors = book.authors();
        for (int i = 0; i < authors.size(); i++) {
            text.append(i == 0 ? "\n" : ", ").append(authors.get(i).name);
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, book.getTitle())
            .putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            this.owner.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException ignored) {
            // No app takes shared text: nothing to share with.
        }
    }
}
