/*
 * Base for footer overlays that show reading progress with table-of-contents marks. It holds the
 * PageView, a Runnable that invalidates it, and a MarkCache listing the TOC entries that carry a
 * non-negative page value. Subclasses turn an entry's page value into a page number through
 * pageForMark and switch marks on through showsMarks.
 */
package app.progress;

import toc.TocTree;
import toc.TextModel;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.widget.Footer;
import org.zenvovel.widget.PageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ProgressOverlay extends Footer {
    protected final MarkCache marksCache = new MarkCache();
    public final Runnable refreshTask =
            new Runnable() {
                @Override
                public void run() {
                    ProgressOverlay.this.view.invalidateView();
                }
            };
    protected final PageView view;

    /**
     * Maps a TOC entry's page value to a page number; ProgressPanel keeps only results from 0 to
     * the total for ticks, and from 1 up for titles.
     */
    protected abstract int pageForMark(int reference);

    protected abstract boolean showsMarks();

    protected ProgressOverlay(PageView pageView) {
        this.view = pageView;
    }

    /**
     * Caches the mark list, keyed on book id, TOC root identity and root size.
     */
    protected final class MarkCache {
        private TocTree entries;
        private int entryCount;
        /**
         * Starts at -2, the same id used when there is no book, so a first call with no book and
         * no text model matches the initial key and returns the empty list.
         */
        private long bookId = -2;
        private final ArrayList marks = new ArrayList();

        /**
         * Synchronized on the cache, so a rebuild and the copy taken from it cannot interleave
         * with another call.
         */
        public synchronized List getMarks() {
            AbstractBook book = ProgressOverlay.this.view.getBook();
            TextModel textModel = ProgressOverlay.this.view.getTextPosition();
            TocTree root;
            if (textModel != null) {
                root = textModel.root;
            } else {
                root = null;
            }
            long id;
            if (book != null) {
                id = book.getId();
            } else {
                id = -2L;
            }
            int size;
            if (root != null) {
                size = root.getSize();
            } else {
                size = 0;
            }
            // the list is rebuilt only when the book or its contents changed
            if (this.bookId != id || this.entries != root || this.entryCount != size) {
                this.bookId = id;
                this.entries = root;
                this.entryCount = size;
                this.marks.clear();
                // Without a book or a root, the cache key is still updated, but the list stays
                // empty.
                if (book != null && root != null) {
                    Iterator iterator = root.iterator();
                    while (iterator.hasNext()) {
                        TocTree element = (TocTree) iterator.next();
                        Integer reference = element.page;
                        // Only entries with a non-null page of 0 or more become marks.
                        if (reference != null && reference.intValue() >= 0) {
                            this.marks.add(element);
                        }
                    }
                }
            }
            // Returns a copy, so callers can iterate it while a later call clears and refills the
            // cached list.
            return new ArrayList(this.marks);
        }
    }
}
