/*
 * Wraps a natively opened DjVu file behind the CachedDocument interface. open stores a native
 * handle and the document-level JSON read with page index -1, which supplies the page count,
 * metadata and bookmarks. Page-level queries go through loadPage, which parses per-page JSON into
 * DjVuPage objects kept in a small access-ordered cache. The instance methods other than
 * createPage are synchronized, so the handle, the cache and the set of reported pages are only
 * touched under the instance lock. Once closed, the handle is zero and the page queries return
 * null, zero, empty values or do nothing.
 */
package org.zenvovel.djvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.filesystem.RegularFile;
import org.json.JSONException;
import org.json.JSONObject;

import render.BitmapAllocator;
import render.PageSize;
import toc.TocTree;

public final class DjVuDocument extends CachedDocument {
    /**
     * Shared by all instances; render reads it once into a local, so a concurrent
     * setRenderErrorListener between the null check and the call has no effect on that call.
     */
    private static volatile Consumer renderErrorListener;

    private final Context context;
    private final Map pageCache;
    /**
     * Reaches pages only through loadPage and pageCount, so it sees the same cache and the same
     * closed-document results as the public methods.
     */
    private final BookmarkAdjuster bookmarks;
    // pages whose render failure has already been reported
    private final Set reportedPages = new HashSet<>();

    /**
     * Zero means no document is open; loadPage, pageSize, render, clearCache and close test it
     * before making a native call.
     */
    private long handle;
    /**
     * Document-level JSON holding the page count, the bookmarks array and metadata keys such as
     * title, author and subject; null while closed.
     */
    private JSONObject info;

    public DjVuDocument(Context context) {
        bookmarks = new BookmarkAdjuster(this::loadPage, this::pageCount);
        // access-ordered LRU cache holding at most 4 pages
        pageCache = new LinkedHashMap(4, .75f, true) {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry entry) {
                return size() > 4;
            }
        };
        // Only the application context is kept, not the context passed in; it is used solely to
        // build the paint in render.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null only when no document is open. Parse or native read failures become
     * IllegalStateException with the one-based page number, which resolveBookmark catches and
     * turns into a null result.
     */
    private DjVuPage loadPage(int page) {
        if (handle == 0)
            return null;
        DjVuPage result = (DjVuPage) pageCache.get(page);
        if (result == null) {
            try {
                pageCache.put(page, new DjVuPage(info(page), page));
                result = (DjVuPage) pageCache.get(page);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read DjVu page " + (page + 1), e);
            }
        }
        return result;
    }

    public static void setRenderErrorListener(Consumer listener) {
        renderErrorListener = listener;
    }

    private JSONObject info(int page) throws IOException, JSONException {
        // The native side returns UTF-8 JSON bytes; open passes -1 for document-level data, and
        // other indexes read one page.
        return new JSONObject(new String(DjVuNative.info(handle, page), StandardCharsets.UTF_8));
    }

    synchronized String getMeta(String key) {
        // A closed document, a missing key and a JSON-null value all give an empty string, which
        // the metainfo reader treats as absent.
        if (info == null || info.isNull(key))
            return "";
        return info.optString(key, "");
    }

    @Override
    public synchronized Bookmark captureBookmark(Bookmark bookmark) {
        return bookmarks.snapToWords(bookmark);
    }

    @Override
    public synchronized int charsCount(int page) {
        DjVuPage cached = loadPage(page);
        return cached != null ? cached.text.length() : 0;
    }

    @Override
    public synchronized void clearCache() {
        // Page objects are dropped first, the native side is asked to trim only while a handle is
        // open, and the superclass cache is cleared last.
        pageCache.clear();
        if (handle != 0)
            DjVuNative.trim(handle);
        super.clearCache();
    }

    @Override
    public synchronized void close() {
        // Can be called repeatedly: the native close runs only for a nonzero handle. Clearing
        // reportedPages lets a reopened file report its render failures again.
        if (handle != 0)
            DjVuNative.close(handle);
        handle = 0;
        info = null;
        pageCache.clear();
        reportedPages.clear();
    }

    @Override
    public synchronized List linkEntities(int page) {
        DjVuPage cached = loadPage(page);
        // A copy is returned so callers cannot change the cached page's list; the empty case is
        // the shared immutable list.
        return cached != null ? new ArrayList(cached.linkEntities) : Collections.EMPTY_LIST;
    }

    @Override
    public synchronized boolean matches(int page, String query) {
        DjVuPage cached = loadPage(page);
        return cached != null && cached.containsText(query);
    }

    @Override
    public synchronized void open(Book book, RegularFile file, String password) throws CompoundDocumentException {
        // Any earlier document is closed first, so reopening the same instance releases the old
        // handle.
        close();
        try (ParcelFileDescriptor descriptor = file.openDescriptor()) {
            handle = DjVuNative.open(descriptor.getFd());
            info = info(-1);
        } catch (IOException | JSONException e) {
            // Resets the handle and info so a half-opened document ends up closed; a null
            // exception message is replaced so the thrown exception always has text.
            close();
            throw new CompoundDocumentException(e.getMessage() != null ? e.getMessage() : "Cannot open DjVu document");
        }
    }

    @Override
    public synchronized int pageCount() {
        // optInt gives 0 when the key is missing.
        return info != null ? info.optInt("pages") : 0;
    }

    @Override
    public Page createPage(int page) {
        return null;
    }

    @Override
    public synchronized PageSize pageSize(int page) {
        if (handle == 0)
            return null;
        try {
            // width in the upper 32 bits, height in the lower 32 bits
            long size = DjVuNative.size(handle, page);
            // Example: 0x000004B000000640 gives width 1200 and height 1600; the int cast keeps
            // only the low 32 bits.
            return new PageSize((int) (size >>> 32), (int) size);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read DjVu page size " + (page + 1), e);
        }
    }

    /**
     * Renders only the src region of the page, scaled to dst, into a temporary ARGB band the size
     * of dst, then draws that band onto output at dst's top-left corner; an empty rectangle or a
     * closed document makes it return at once.
     */
    @Override
    public synchronized void render(Bitmap output, int page, Rect src, Rect dst, boolean high) {
        if (handle == 0 || src.width() <= 0 || src.height() <= 0 || dst.width() <= 0 || dst.height() <= 0)
            return;
        DjVuPage cached = loadPage(page);
        // The native call gets the scaled size of the whole page and the band's origin in it.
        // Example: src (100,200)-(300,400), dst 400x400 and page 600x800 give scale 2, origin
        // 200,400, and full size max(600, 1200) = 1200 by max(800, 1600) = 1600. The max with dst
        // plus origin keeps the band inside the full size when rounding comes up short.
        double scaleX = (double) dst.width() / src.width();
        double scaleY = (double) dst.height() / src.height();
        int frameX = Math.max(0, (int) Math.round(src.left * scaleX));
        int frameY = Math.max(0, (int) Math.round(src.top * scaleY));
        int fullWidth = Math.max(dst.width() + frameX, (int) Math.round(cached.width * scaleX));
        int fullHeight = Math.max(dst.height() + frameY, (int) Math.round(cached.height * scaleY));
        Bitmap band = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        try {
            try {
                DjVuNative.render(handle, page, band, fullWidth, fullHeight, frameX, frameY);
            } catch (IOException e) {
                // A failed render still draws a white band, so the dst region is painted white
                // instead of being left as it was.
                band.eraseColor(Color.WHITE);
                // Set.add returns false for a page already reported, so each failing page is
                // logged and sent to the listener once until close.
                if (reportedPages.add(page)) {
                    IOException failure = new IOException(
                            "Cannot render DjVu page " + (page + 1) + "; page=" + cached.width + "x" + cached.height
                                    + "; full=" + fullWidth + "x" + fullHeight + "; tile=" + band.getWidth() + "x"
                                    + band.getHeight() + "; origin=" + frameX + "," + frameY + "; src=" + src
                                    + "; dst=" + dst, e);
                    Log.w("DjVu", failure.getMessage(), failure);
                    Consumer listener = renderErrorListener;
                    if (listener != null) {
                        // A throwing listener is only logged, so the band is still drawn and then
                        // recycled.
                        try {
                            listener.accept(failure);
                        } catch (RuntimeException failed) {
                            Log.w("DjVu", "Cannot report render failure", failed);
                        }
                    }
                }
            }
            new Canvas(output).drawBitmap(band, dst.left, dst.top, BitmapAllocator.createPaint(context, high));
        } finally {
            // The band is recycled in every case, including when drawing throws.
            band.recycle();
        }
    }

    @Override
    public synchronized Bookmark resolveBookmark(Bookmark bookmark) {
        try {
            // Any IllegalStateException, such as a page that fails to load, becomes a null result
            // with a log entry instead of propagating.
            return bookmarks.restoreSelection(bookmark);
        } catch (IllegalStateException e) {
            Log.w("DjVu", "Cannot resolve highlight", e);
            return null;
        }
    }

    @Override
    public synchronized List search(int page, String query) {
        DjVuPage cached = loadPage(page);
        return cached != null ? cached.findMatches(query) : Collections.EMPTY_LIST;
    }

    @Override
    public synchronized String text(int page, int start, int end) {
        DjVuPage cached = loadPage(page);
        // A closed document or a negative offset gives an empty string. Otherwise the bounds may
        // come in either order and are clamped to the text length, so start 10 and end 5 on 8
        // characters yield substring(5, 8).
        if (cached == null || start < 0 || end < 0)
            return "";
        return cached.text.substring(
            Math.min(Math.min(start, end), cached.text.length()),
            Math.min(Math.max(start, end), cached.text.length())
        );
    }

    @Override
    public synchronized TocTree tocTree() {
        // Null when closed, and also when the bookmarks array has no entries; a missing or
        // malformed bookmarks value becomes IllegalStateException.
        if (info == null)
            return null;
        try {
            return DjVuTocBuilder.buildToc(info.getJSONArray("bookmarks"));
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid DjVu table of contents", e);
        }
    }

    @Override
    public synchronized List wordEntities(int page) {
        DjVuPage cached = loadPage(page);
        return cached != null ? new ArrayList(cached.wordEntities) : Collections.EMPTY_LIST;
    }
}
