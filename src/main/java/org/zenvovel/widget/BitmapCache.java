/*
 * Keeps a small LRU set of page bitmaps keyed by string, plus a pool of spare bitmaps of the
 * current size that are reused before any new allocation. getCached checks the LRU under lock. On
 * a miss it calls loadOrCreate, which takes a spare or allocates one outside the lock, asks the
 * key where to store it, and stores it. Every bitmap leaving the LRU passes through returnToPool,
 * which either pools it or recycles it. Nothing is produced until setSize gives positive
 * dimensions, and a version counter discards loads that overlap an invalidation.
 */
package org.zenvovel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.collection.LruCache;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class BitmapCache {
    /**
     * getKey may return null, which skips the lookup so each call produces a new bitmap.
     * computeKeyFor gets the spare or new bitmap and returns its storage key, or null to discard
     * it.
     */
    public interface CacheKey {
        String getKey();
        void drawOverlay(Canvas canvas);
        String computeKeyFor(Bitmap bitmap);
    }


    /**
     * Guards the LRU, the pool, the size fields and version; returnToPool takes no lock itself, so
     * its callers hold this one.
     */
    private final Object lock = new Object();
    private final LruCache lruCache;
    private final Queue recycledBitmaps = new LinkedList();
    /**
     * Bounds entries plus spares together: new BitmapCache(3) keeps three entries and pools a
     * bitmap only while entries plus spares stay under four.
     */
    private final int capacity;
    private int maxWidth;
    private int maxHeight;
    private long version;

    public BitmapCache(int capacity) {
        this.capacity = capacity + 1;
        this.lruCache = new LruCache(capacity) {
            // Eviction, replacement in put and evictAll all hand the old bitmap to returnToPool;
            // the flag is not used.
            @Override
            protected void entryRemoved(boolean flag, Object obj, Object obj1, Object obj2) {
                onEvicted(flag, (String)obj, (Bitmap)obj1, (Bitmap)obj2);
            }

            protected void onEvicted(boolean flag, String s, Bitmap bitmap, Bitmap bitmap1) {
                BitmapCache.onBitmapEvicted(BitmapCache.this, bitmap);
            }
        };
    }


    static void onBitmapEvicted(BitmapCache cache, Bitmap bitmap)
    {
        cache.returnToPool(bitmap);
    }

    /**
     * Only bitmaps of the current size are pooled, and only while lruCache.size() plus the pool size
     * stays below capacity. All others are recycled.
     */
    private void returnToPool(Bitmap bitmap)
    {
        // Example with size 800x600, two entries and one spare: an 800x600 bitmap is pooled since
        // 3 < 4, while a 1024x768 one is recycled.
        if (bitmap.getWidth() == maxWidth && bitmap.getHeight() == maxHeight && lruCache.size() + recycledBitmaps.size() < capacity)
        {
            recycledBitmaps.add(bitmap);
            return;
        } else {
            bitmap.recycle();
            return;
        }
    }

    /**
     * Rechecks the LRU under lock because another caller may have stored the key after getCached
     * missed.
     */
    private synchronized Bitmap loadOrCreate(CacheKey key) {
        String keyStr = key.getKey();
        long startVersion;
        int w, h;
        Bitmap bitmap;

        synchronized (lock) {
            if (maxWidth <= 0 || maxHeight <= 0) {
                return null;
            }

            if (keyStr != null) {
                bitmap = (Bitmap) lruCache.get(keyStr);
            } else {
                bitmap = null;
            }
            if (bitmap != null) return bitmap;

            startVersion = version;
            w = maxWidth;
            h = maxHeight;
            bitmap = (Bitmap) recycledBitmaps.poll();
        }

        Bitmap toCache = null;
        if (bitmap != null) {
            toCache = bitmap;
        } else {
            // allocate outside lock; retry once after gc on OOM
            try {
                toCache = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e1) {
                System.gc();
                System.gc();
                try {
                    toCache = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e2) {
                    toCache = null;
                }
            }
            if (toCache == null) return null;
        }

        String newKey = key.computeKeyFor(toCache);
        synchronized (lock) {
            // Example: setSize changes 800x600 to 1024x768 during allocation, so version differs
            // and returnToPool recycles the 800x600 bitmap because it no longer matches.
            if (startVersion != version || newKey == null) {
                // cache invalidated during creation or nothing drawn; give the bitmap back and return null
                returnToPool(toCache);
                return null;
            }
            lruCache.put(newKey, toCache);
        }
        return toCache;
    }

    /**
     * Returns false when no bitmap is produced. The overlay is drawn with its origin at (x, y),
     * and save and restore leave the caller's transform as it was.
     */
    public boolean drawCached(CacheKey key, Canvas canvas, int x, int y, Paint paint)
    {
        Bitmap bitmap = getCached(key);
        if (bitmap == null) return false;

        canvas.drawBitmap(bitmap, x, y, paint);
        canvas.save();
        canvas.translate(x, y);
        key.drawOverlay(canvas);
        canvas.restore();
        return true;
    }

    public Bitmap getCached(CacheKey key) {
        String keyStr = key.getKey();
        synchronized (lock) {
            Bitmap cached;
            if (keyStr != null) {
                cached = (Bitmap) lruCache.get(keyStr);
            } else {
                cached = null;
            }
            if (cached != null) return cached;
        }
        return loadOrCreate(key);
    }

    public void invalidateAll()
    {
        synchronized (lock) {
            ++version;
            lruCache.evictAll();
        }
    }

    public void setSize(int width, int height) {
        synchronized (lock) {
            if (maxWidth == width && maxHeight == height) {
                return;
            }  // no change, keep cache

            // Storing the new size before invalidateAll makes evicted old-size bitmaps fail the
            // size test in returnToPool, so they are recycled rather than pooled.
            maxWidth = width;
            maxHeight = height;
            invalidateAll();
            Iterator it = recycledBitmaps.iterator();
            while (it.hasNext()) {
                Bitmap recycled = (Bitmap) it.next();
                recycled.recycle();
            }
            recycledBitmaps.clear();
        }
        System.gc();
        System.gc();
        System.gc();
    }

}
