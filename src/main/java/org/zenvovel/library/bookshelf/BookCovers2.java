/*
 * Loads, caches and combines book cover bitmaps for the library screen, and opens a book after
 * downloading it. loadCover picks a render mode from the e-ink settings. Cloud-only books are
 * served from an in-memory bitmap cache keyed by "bookId:mode". Other books go through the Glide
 * loader and fall back to the same path when that yields nothing. On that path a cover URL is
 * resolved once per book on a background pool, remembered in coverPaths, and the decoded bitmap is
 * cached. evictBookCache clears both maps for one book.
 */
package org.zenvovel.library.bookshelf;

import ui.MediaControls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.DownloadManager;
import app.download.EinkCoverConverter;
import app.download.GlideCoverLoader;
import app.download.NetworkCallbacks;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;

import routes.ActivityRoute;

abstract class BookCovers2 {
	/**
	 * Receives the loaded cover, or null when no cover URL could be resolved.
	 */
	interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Pool size is the core count capped at 4, so a two-core device gets two threads;
     * loadCoverAsync runs its cover URL lookups here.
     */
    static final ExecutorService executor =
            Executors.newFixedThreadPool(Math.min(4, Runtime.getRuntime().availableProcessors()));
    private static final Timer timer = new Timer();
    private static final SparseArray placeholders = new SparseArray();
    /**
     * Maps book id to the resolved cover URL; synchronized because loadCoverAsync writes it from
     * executor threads while other threads read it.
     */
    private static final Map coverPaths = Collections.synchronizedMap(new HashMap());
    // Cache size: 1/16 of the heap, kept between 8 and 32 MiB
    private static final int cacheSize = (int) Math.min(32L * 1024L * 1024L,
            Math.max(8L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 16L));
    /**
     * Example: a 256 MiB heap gives 16 MiB.
     */
    private static final LruCache<String, Bitmap> coverCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
            // Measured in bytes so cacheSize bounds memory, not the number of covers.
            return bitmap.getByteCount();
        }
    };
    
    static void openBook(LibraryActivity from, Book book) {
        // Progress callbacks are passed straight to NetworkCallbacks; success and failure hop to
        // the UI thread before touching the activity.
        DownloadManager.startLcpDownload(from, book, new DownloadManager.DownloadListener() {
            @Override
            public void onStart() {
                NetworkCallbacks.onStart(this);
            }

            @Override
            public void onProgress(long downloaded, long total) {
                NetworkCallbacks.onProgress(this, downloaded, total);
            }

            @Override
            public void onSuccess(Book downloadedBook, RegularFile downloadedFile) {
                from.runOnUiThread(() -> {
                    // The download can finish after the user has left, so a closing activity is
                    // not replaced.
                    if (!from.isFinishing()) {
                        openBookActivity(from, downloadedBook);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse error) {
                from.runOnUiThread(() -> {
                    String message = NetworkErrorMessages.describeError(from, error);
                    // Falls back to the generic download error string when the error has no
                    // readable description.
                    MediaControls.makeText(
                            from,
                            TextUtils.isEmpty(message)
                                    ? from.getString(ResourceIds.downloadError)
                                    : message,
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        });
    }

    /**
     * Any failure while shading returns the unshaded source, so the effect can never make a cover
     * load fail.
     */
    private static Bitmap applyImageEffect(Bitmap source) {
        try {
            return CoverEffects.applyCoverShading(source);
        } catch (Throwable ignore) {
            return source;
        }
    }

	static String toCustomKey(String rawKey) {
        return "custom_" + rawKey;
    }
    
    /**
     * Expects a key built by toCustomKey; any string shorter than the 7-character prefix makes
     * substring throw.
     */
    static String stripCustomPrefix(String customKey) {
        return customKey.substring("custom_".length());
    }
    
	/**
	 * Removes the remembered URL and every cached mode variant ("3d", "plain", "eink-gray-v2") of
	 * the book. The trailing colon keeps book 12 from matching keys of book 123. Iterating over
	 * snapshot() lets entries be removed during the loop.
	 */
	static void evictBookCache(Book book) {
        if (book != null) {
            coverPaths.remove(book.getId());
            String prefix = book.getId() + ":";
            for (String key : coverCache.snapshot().keySet()) {
                if (key.startsWith(prefix)) {
                    coverCache.remove(key);
                }
            }
        }
    }

	/**
	 * True for cloud-only books, which loadCover serves from coverCache before trying any loader.
	 */
	static boolean shouldUseCover(Book book) {
        return DownloadManager.isCloudOnly(book);
    }
    
	static boolean isCustomKey(String key) {
        return key != null && key.startsWith("custom_");
    }

    private static void loadCoverBitmap(
            LibraryActivity from,
            String coverSource,
            String loaderKey,
            String modeKey,
            GlideCoverLoader.BitmapTransform overlay,
            BitmapCallback receiver
    ) {
        // Returns without calling the receiver, so callers must not rely on a callback once the
        // activity is closing.
        if (from.isFinishing() || from.isDestroyed()) {
            return;
        }

        // Covers are requested at 480×640, the same size the Glide path in loadCover uses.
        BookCovers.loadBitmap(
                from,
                coverSource,
                480,
                640,
                modeKey,
                overlay,
                bitmap -> {
                    if (bitmap != null) {
                        // The cache keeps a separate ARGB_8888 copy, or the delivered bitmap if
                        // copying fails, and the receiver gets the same instance that was cached.
                        bitmap = copyBitmap(bitmap);
                        coverCache.put(loaderKey, bitmap);
                    }
                    receiver.onBitmapReady(bitmap);
                }
        );
    }

    static void openBookActivity(LibraryActivity from, Book book) {
        final Intent showBookIntent =
                ActivityRoute.VIEW.createIntent(from).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BookIntents.putBookInIntent(showBookIntent, book);
        try {
            from.startActivity(showBookIntent);
            // Calling this both before and after finish suppresses the open and close animations.
            from.overridePendingTransition(0, 0);
            from.finish();
            from.overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException e) {
        }
    }

    private static Bitmap copyBitmap(Bitmap source) {
        try {
            Bitmap mutableCopy = source.copy(Bitmap.Config.ARGB_8888, false);
            return mutableCopy != null ? mutableCopy : source;
        } catch (Throwable ignore) {
            return source;
        }
    }

    private static void loadCoverAsync(
            LibraryActivity from,
            Book book,
            String loaderKey,
            String modeKey,
            GlideCoverLoader.BitmapTransform overlay,
            BitmapCallback receiver
    ) {
        // A URL resolved earlier skips the background lookup entirely.
        String coverSourceValue = (String) coverPaths.get(book.getId());
        if (!TextUtils.isEmpty(coverSourceValue)) {
            loadCoverBitmap(from, coverSourceValue, loaderKey, modeKey, overlay, receiver);
            return;
        }

        executor.execute(() -> {
            String resolved = CoverResolver.findCoverUrl(from, book);
            // Empty results are not stored, so the lookup is retried on the next request.
            if (!TextUtils.isEmpty(resolved)) {
                coverPaths.put(book.getId(), resolved);
            }

            from.runOnUiThread(() -> {
                // The activity may have closed while the lookup ran off the UI thread.
                if (from.isFinishing() || from.isDestroyed()) {
                    return;
                }

                if (TextUtils.isEmpty(resolved)) {
                    receiver.onBitmapReady(null);
                } else {
                    loadCoverBitmap(from, resolved, loaderKey, modeKey, overlay, receiver);
                }
            });
        });
    }

    static void loadCover(LibraryActivity activity, Book book, BitmapCallback receiver) {
        org.zenvovel.eink.EinkSettings einkSettings =
                org.zenvovel.eink.EinkSettings.getInstance(activity);
        final boolean einkMode = einkSettings.eInkScreen.isEnabled();
        final boolean grayscaleRendering = einkSettings.isEInkReady();
        // Grayscale readiness wins over plain e-ink mode. Ready gives "eink-gray-v2" with the
        // e-ink converter; e-ink enabled but not ready gives "plain" with no overlay; otherwise
        // "3d" with shading. The mode also goes into the cache key, so switching modes never
        // returns a bitmap rendered for another mode.
        final String modeKey = grayscaleRendering ? "eink-gray-v2" : (einkMode ? "plain" : "3d");
        GlideCoverLoader.BitmapTransform overlay = grayscaleRendering
                ? EinkCoverConverter::convertToEink
                : (einkMode ? null : BookCovers2::applyImageEffect);
        if (shouldUseCover(book)) {
            final String loaderKey = book.getId() + ":" + modeKey;
            Bitmap cachedBitmap = (Bitmap) coverCache.get(loaderKey);
            if (cachedBitmap != null) {
                receiver.onBitmapReady(cachedBitmap);
                return;
            }

            loadCoverAsync(activity, book, loaderKey, modeKey, overlay, receiver);
            return;
        }
        GlideCoverLoader.loadCover(
                activity,
                book,
                activity.lock,
                480,
                640,
                modeKey,
                overlay,
                bitmap -> {
                    if (bitmap != null) {
                        receiver.onBitmapReady(bitmap);
                        return;
                    }

                    // A Glide miss falls back to URL resolution. The result is cached under the
                    // same key, but the cache is only read for cloud-only books.
                    loadCoverAsync(activity, book, book.getId() + ":" + modeKey, modeKey, overlay, receiver);
                }
        );
    }
    
	/**
	 * Fills a 200×282 bitmap with the color and tries to add cover shading. The plain bitmap is
	 * recycled only after shading succeeds; otherwise it is shown unshaded. Any other failure
	 * leaves the ImageView unchanged.
	 */
	static void setPlaceholderCover(ImageView imageView, int fallbackColor) {
        try {
            Bitmap placeholderBitmap = Bitmap.createBitmap(200, 282, Bitmap.Config.RGB_565);
            placeholderBitmap.eraseColor(fallbackColor);
            try {
                Bitmap decoratedBitmap = CoverEffects.applyCoverShading(placeholderBitmap);
                placeholderBitmap.recycle();
                placeholderBitmap = decoratedBitmap;
            } catch (Throwable ignore) {
            }

            imageView.setImageBitmap(placeholderBitmap);
        } catch (Throwable ignore) {}
    }

    /**
     * Returns null on any failure or when every cover is null; a single non-null cover comes back
     * as the same instance.
     */
    static Bitmap combineCovers(Bitmap... covers) {
        try {
            return stackBitmaps(covers);
        } catch (Throwable ignore) {
            return null;
        }
    }

    // Draws the covers as a diagonal stack, each one shifted by 1/20 of the result size
	private static Bitmap stackBitmaps(Bitmap... bitmaps) {
        final ArrayList<Bitmap> effectiveBitmaps = new ArrayList<>(bitmaps.length);
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                effectiveBitmaps.add(bitmap);
            }
        }
        final int stackDepth = effectiveBitmaps.size();
        if (stackDepth == 0) {
            return null;
        }
        if (stackDepth == 1) {
            return effectiveBitmaps.get(0);
        }
        final Bitmap top = effectiveBitmaps.get(0);
        // The first cover is drawn last so it ends up on top, while its size sets the canvas size.
        Collections.reverse(effectiveBitmaps);
        // Two 200×300 covers give 105%, a 210×315 canvas. The back cover is drawn at x=10, y=0.
        // Each step moves by −210/20 and +315/20, so the front cover lands at x=0, y=15.
        final int width = top.getWidth() * (95 + 5 * stackDepth) / 100;
        final int height = top.getHeight() * (95 + 5 * stackDepth) / 100;
        final Bitmap result =
                Bitmap.createBitmap(width, height, top.getConfig());
        final Canvas canvas = new Canvas(result);
        final Rect destination = new Rect(0, 0, top.getWidth(), top.getHeight());
        destination.offset(width * (stackDepth - 1) / 20, 0);
        for (Bitmap bitmap : effectiveBitmaps) {
            canvas.drawBitmap(
                    bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    destination,
                    null
            );
            destination.offset(-width / 20, height / 20);
        }
        return result;
    }
}
