/*
 * Keeps render tasks for up to 50 pages in an LRU cache. Looking up a page that is not cached
 * creates its task, which starts rendering in the background, and the caller gets that task's
 * current bitmap.
 */
package render.pages;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Purpose: LRU cache for bitmap pages.
 */
public class BitmapCache {
    private final LruCache<Integer, BitmapTask> pageCache;
    final PageHost host;
    final int pageHeight;
    final BitmapTask.Listener listener;

    BitmapCache(PageHost host, int pageHeight, BitmapTask.Listener listener) {
        // Capacity counts entries, not bytes, because sizeOf is not overridden.
        pageCache = new LruCache<Integer, BitmapTask>(50) {

            @Override
            protected BitmapTask create(Integer pageIndex) {
                return new BitmapTask(BitmapCache.this, pageIndex.intValue());
            }
        };
        this.host = host;
        this.pageHeight = pageHeight;
        this.listener = listener;
    }

   public synchronized void clear() {
        pageCache.evictAll();
    }

    public synchronized Bitmap getBitmap(int page) {
        return pageCache.get(page).getBitmap();
    }
}
