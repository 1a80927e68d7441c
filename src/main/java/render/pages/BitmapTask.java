/*
 * Renders one page into a bitmap on its own single-thread executor, started by the constructor.
 * Until that render lands, getBitmap hands out a blank bitmap sized from the live page size. The
 * finished render, sized from the cached page size, then replaces it and notifies the cache's
 * listener.
 */
package render.pages;

import android.graphics.Bitmap;

import render.BitmapAllocator;
import render.PageSize;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Purpose: Background bitmap render task for a single page.
 */
public final class BitmapTask {
    /**
     * Each task runs one job; shutdown right after submitting lets that job run and then ends the
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private final BitmapCache cache;
    private final int index;
    private volatile Bitmap bitmap = null;

    public interface Listener {
        void onCacheUpdate();
    }

    public BitmapTask(BitmapCache bitmapCache, int pageIndex) {
        cache = bitmapCache;
        index = pageIndex;
        synchronized (tasks) {
            tasks.add(() -> renderPage());
        }
        executor.execute(() -> runTask());
        executor.shutdown();
    }

    private Bitmap createBitmap(boolean cached) {
        // getTargetHeight yields a width: the page height scaled by the page's aspect ratio. A
        // non-positive side falls back to a 1x1 bitmap.
        int width = getTargetHeight(cached);
        int height = cache.pageHeight;
        if (width <= 0 || height <= 0) {
            width = 1;
            height = 1;
        }
        return BitmapAllocator.allocate(width, height, cache.host.isNightMode());
    }

    private int getTargetHeight(boolean cached) {
        PageSize ps;
        if (cached) {
            ps = cache.host.getCachedPageSize(index);
        } else {
            ps = cache.host.getPageSize(index);
        }

        if (ps != null) {
            // Example: pageHeight 1400 and a 600x800 page give 1050; with no size, 1400*5/7 =
            // 1000.
            return Math.round(cache.pageHeight * ps.width / ps.height);
        }
        return cache.pageHeight * 5 / 7;
    }

    private void renderPage() {
        Bitmap b = createBitmap(true);
        try {
            cache.host.drawPageBitmap(b, index, null, null);
            synchronized (this) {
                bitmap = b;
            }
            cache.listener.onCacheUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTask() {
        Runnable task;
        synchronized (tasks) {
            task = tasks.pollLast();
        }
        task.run();
    }

    public Bitmap getBitmap() {
        Bitmap b = bitmap;
        if (b == null) {
            // Two callers may both allocate here; the check under the lock keeps the first stored
            // bitmap and discards the other.
            Bitmap b2 = createBitmap(false);
            synchronized (this) {
                if (bitmap == null) {
                    bitmap = b2;
                } else {
                    b2 = bitmap;
                }
            }
            b = b2;
        }
        return b;
    }
}
