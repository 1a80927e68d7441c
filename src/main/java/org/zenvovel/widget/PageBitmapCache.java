/*
 * Caches rendered page bitmaps of one size under string keys, using an LRU of imageCount entries
 * plus a pool of spare bitmaps reused after eviction. A lookup by the source's key returns a hit.
 * A miss renders into a spare or new RGB_565 bitmap and stores it under the key the source
 * returns. A generation counter, bumped by invalidate and by size changes, makes renders that
 * began before the bump discard their result. The lock guards size, generation, cache and pool,
 * while the rendering itself runs outside it.
 */
package org.zenvovel.widget;

import androidx.collection.LruCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class PageBitmapCache {
    public interface PageSource {
        String getKey();

        String createKey(Bitmap bitmap);

        void drawContent(Canvas canvas);
    }

    /**
     * Compared before and after a render, so a render that overlaps invalidate or setSize stores
     * nothing.
     */
    private long generation;
    private final Object lock = new Object();
    private int width;
    private int height;
    private final LruCache<String, Bitmap> cache;
    private final Queue spareBitmaps = new LinkedList();
    private final int maxSize;

    public PageBitmapCache(int imageCount) {
        // The spare pool only grows while cached plus spare bitmaps stay below imageCount + 1;
        // with 3 that is 4.
        maxSize = imageCount + 1;
        cache = new LruCache<String, Bitmap>(imageCount) { 
            @Override
            protected void entryRemoved(boolean transaction, String key, Bitmap value, Bitmap newValue) {
                // LruCache calls this on eviction, on replacement and on evictAll, so each bitmap
                // leaving the cache passes through releaseBitmap.
                onBitmapEvicted(PageBitmapCache.this, value);
            }
        };
    }

    static void onBitmapEvicted(PageBitmapCache instance, Bitmap bitmap) {
        instance.releaseBitmap(bitmap);
    }

    private void releaseBitmap(Bitmap bitmap) {
        // Bitmaps of another size, or beyond the pool limit, are recycled instead of pooled.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height || cache.size() + spareBitmaps.size() >= maxSize) {
            bitmap.recycle();
        } else {
            spareBitmaps.add(bitmap);
        }
    }

    /**
     * Synchronized on the instance so only one render runs at a time. The lock is taken only
     * around shared state, so lookups in getBitmap go on during a render.
     */
    private synchronized Bitmap renderBitmap(PageSource content) {
        Bitmap bitmap = null;
        String key = content.getKey();
        long generationLocal;
        int w;
        int h;
        synchronized (lock) {
            // Width or height of zero means no usable size has been set, and nothing is rendered.
            if (width <= 0 || height <= 0) {
                return null;
            } else if (key != null) {
                // The cache is checked again because a render that held the monitor first may
                // already have stored this key.
                bitmap = (Bitmap) cache.get(key);
            }
            if (bitmap != null) {
                return bitmap;
            }
            // Generation and size are snapshotted so the allocation and drawing below can run
            // without the lock.
            generationLocal = generation;
            w = width;
            h = height;
            bitmap = (Bitmap) spareBitmaps.poll();
        }
        if (bitmap == null) {
            // On OutOfMemoryError the code requests two collections and tries once more, returning
            // null if that also fails.
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                System.gc();
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e2) {
                    return null;
                }
            }
        }
        // The source is handed the bitmap and returns the key to store it under. A null key, or a
        // generation changed meanwhile, sends the bitmap to releaseBitmap and yields null.
        String resolvedKey = content.createKey(bitmap);
        synchronized (lock) {
            if (generationLocal != this.generation || resolvedKey == null) {
                releaseBitmap(bitmap);
                return null;
            }
            cache.put(resolvedKey, bitmap);
        }
        return bitmap;
    }

    public boolean drawPageBitmap(PageSource content, Canvas canvas, int offsetX, int offsetY, Paint paint) {
        Bitmap pageBitmap = getBitmap(content);
        if (pageBitmap == null) {
            return false;
        }
        // The cached bitmap is drawn first, then drawContent paints on top with the canvas shifted
        // to the same offset. The save and restore keep that shift from affecting later drawing.
        canvas.drawBitmap(pageBitmap, (float) offsetX, (float) offsetY, paint);
        canvas.save();
        canvas.translate((float) offsetX, (float) offsetY);
        content.drawContent(canvas);
        canvas.restore();
        return true;
    }

    public Bitmap getBitmap(PageSource content) {
        String key = content.getKey();
        synchronized (lock) {
            Bitmap bitmap = null;
            // A null key skips the lookup, so such a source is rendered again on each call.
            if (key != null) {
                bitmap = (Bitmap) cache.get(key);
            }
            if (bitmap != null) {
                return bitmap;
            }
        }
        return renderBitmap(content);
    }

    public void invalidate() {
        synchronized (lock) {
            // Bumping generation before the eviction makes any render in flight discard its
            // bitmap.
            generation++;
            cache.evictAll();
        }
    }

    public void setSize(int width, int height) {
        synchronized (lock) {
            if (this.width != width || this.height != height) {
                // The new size is stored before invalidate runs, so evicted bitmaps of the old
                // size fail the size check in releaseBitmap and are recycled rather than pooled.
                this.width = width;
                this.height = height;
                invalidate();
                Iterator it = spareBitmaps.iterator();
                while (it.hasNext()) {
                    ((Bitmap) it.next()).recycle();
                }
                spareBitmaps.clear();
            } else {
                return;
            }
        }
        // The collection hints run only after a real size change and after the lock is released.
        System.gc();
        System.gc();
        System.gc();
    }
}
