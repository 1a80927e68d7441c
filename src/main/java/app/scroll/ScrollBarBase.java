package app.scroll;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.fonts.PageRenderer;

import org.zenvovel.book.Book;
import org.zenvovel.widget.Footer;
import org.zenvovel.widget.ReaderWidget;

import toc.TocTree;

/**
 * Footer of a ReaderWidget that can mark the table-of-contents entries on its bar. Subclasses
 * decide whether the entries are shown and map an entry's page index to a page number.
 */
public abstract class ScrollBarBase extends Footer {
    protected final ReaderWidget widget;
    protected final Entries bookmarks = new Entries();

    protected ScrollBarBase(ReaderWidget widget) {
        this.widget = widget;
    }

    /**
     * The page number (from 1) of a contents entry's page index; below 0 means off the bar.
     */
    protected abstract int toPage(int page);

    protected abstract boolean hasBookmarks();

    public abstract void reset();

    public abstract int getPreferredHeight();

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean draw(Canvas canvas, PageRenderer context);

    public abstract void drawPageNumber(Canvas canvas);

    @Override
    public int getHeight() {
        return getPreferredHeight();
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        return onTouchEvent(motionEvent);
    }

    @Override
    public boolean drawIn(Canvas canvas, PageRenderer drawContext) {
        return draw(canvas, drawContext);
    }

    @Override
    public void dismiss() {
        reset();
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        drawPageNumber(canvas);
    }

    /**
     * The contents entries of the widget's book that have a page, in reading order. The list is
     * built again only when the book or its contents tree changes.
     */
    protected final class Entries {
        private long bookId = -2;
        private TocTree tree;
        private int size;
        private final ArrayList<TocTree> items = new ArrayList<>();

        public synchronized List<TocTree> getItems() {
            final Book book = widget.getBook();
            final TocTree root = widget.getPageModel();
            final long id = book != null ? book.getId() : -2;
            final int count = root != null ? root.getSize() : 0;
            if (bookId != id || tree != root || size != count) {
                bookId = id;
                tree = root;
                size = count;
                items.clear();
                if (book != null && root != null) {
                    for (TocTree entry : root) {
                        if (entry.page != null && entry.page >= 0) {
                            items.add(entry);
                        }
                    }
                }
            }
            // A copy, so callers may iterate while another thread rebuilds the list.
            return new ArrayList<>(items);
        }
    }
}
