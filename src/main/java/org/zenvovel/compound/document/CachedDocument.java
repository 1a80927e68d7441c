/*
 * Abstract base for a paged document that keeps built pages in a synchronized map from page index
 * to Page, filled by the subclass's createPage. cachePage stores a page once per index, and
 * getOrCreatePage reads that map but leaves new pages out of it. uncacheAllExcept and clearCache
 * trim the map, and doSomethingWithCache lets subclasses run several steps under the same lock.
 * Subclasses supply opening, closing, rendering, text, search and table of contents. The bookmark
 * and read-aloud hooks default to returning their input unchanged.
 */
package org.zenvovel.compound.document;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import entity.TextElement;
import render.PageSize;
import toc.TocTree;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.filesystem.RegularFile;

public abstract class CachedDocument {
    /**
     * Collections.synchronizedMap locks on the wrapper itself, so the synchronized blocks on this
     * field share its lock and make check-then-act steps atomic.
     */
    private final Map<Integer, Page> cache = Collections.synchronizedMap(new HashMap());

    public void cachePage(int i) {
        synchronized (this.cache) {
            // The check and the put run under one lock, so an index already cached is never built
            // again. createPage runs while the lock is held and blocks other cache users until it
            // returns.
            if (!this.cache.containsKey(i)) {
                this.cache.put(i, createPage(i));
            }
        }
    }

    public void clearCache() {
        // An empty keep-list leaves no key out of the removal, so every cached page is dropped.
        uncacheAllExcept(Collections.emptyList());
    }

    /**
     * Subclasses use this to run several map operations as one step under the cache lock.
     */
    protected void doSomethingWithCache(Runnable runnable) {
        synchronized (this.cache) {
            runnable.run();
        }
    }

    protected Page getOrCreatePage(int i) {
        Page page = this.cache.get(i);
        // A page built here for an uncached index is returned but not put in the map.
        return page != null ? page : createPage(i);
    }

    public void uncacheAllExcept(Collection<Integer> collection) {
        synchronized (this.cache) {
            // The keys are copied so entries can be removed without changing the key set during
            // iteration; with cached {1, 2, 3} and a keep-list of [2], indices 1 and 3 are
            // removed.
            ArrayList arrayList = new ArrayList(this.cache.keySet());
            arrayList.removeAll(collection);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                this.cache.remove(it.next());
            }
        }
    }

    public Bookmark captureBookmark(Bookmark bookmark) {
        return bookmark;
    }

    public abstract int charsCount(int i);

    public abstract void close();

    protected abstract Page createPage(int i);

    public List<TextElement> filterReadAloudWords(int i, List<TextElement> list) {
        return list;
    }

    /**
     * Default does nothing.
     */
    protected void freeIfNotCached(int i, Page page) {
    }

    public abstract List linkEntities(int i);

    public abstract boolean matches(int i, String text);

    public abstract void open(Book book, RegularFile regularFile, String password) throws CompoundDocumentException;

    public abstract int pageCount();

    public abstract PageSize pageSize(int i);

    public abstract void render(Bitmap bitmap, int i, Rect src, Rect dst, boolean preview);

    public Bookmark resolveBookmark(Bookmark bookmark) {
        return bookmark;
    }

    public abstract List search(int i, String pattern);

    public abstract String text(int i, int start, int end);

    public abstract TocTree tocTree();

    public abstract List wordEntities(int i);

    public abstract class Page {

    }
}
