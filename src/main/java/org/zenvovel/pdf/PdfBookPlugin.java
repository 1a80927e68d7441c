/*
 * Supplies a PDF's cover title, first-page cover image and title and author metadata through
 * Pdfium. Each of the three methods follows the same path: it accepts only a RegularFile, opens a
 * PdfFileHandle for its descriptor, and opens a Pdfium document on that descriptor. It reads what
 * it needs and closes the document in an inner finally. Any Throwable along the way gives null, or
 * leaves the book unchanged.
 */
package org.zenvovel.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.compound.document.FileCoverProvider;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.widget.BitmapUtils;

public class PdfBookPlugin extends FileCoverProvider {
    private final PdfiumCore pdfium;

    public PdfBookPlugin(Context context) {
        // The core is built from the application context rather than the context passed in, and is
        // shared by every call on this plugin.
        pdfium = new PdfiumCore(context.getApplicationContext());
    }

    private static boolean isNonEmpty(String str) {
        return str != null && str.length() > 0;
    }

    @Override
    public String getCoverName(UriFile file) {
        // Only a RegularFile can give the descriptor that PdfFileHandle opens, so any other file
        // type has no cover name.
        if (!(file instanceof RegularFile)) {
            return null;
        }
        try (PdfFileHandle fileHandle = new PdfFileHandle((RegularFile) file)) {
            PdfDocument doc = pdfium.newDocument(fileHandle.getDescriptor());
            try {
                final PdfDocument.Meta meta = pdfium.getDocumentMeta(doc);
                final String subject = meta.getSubject();
                return isNonEmpty(subject) ? subject : null;
            } finally {
                // This inner finally runs before try-with-resources closes the descriptor, so the
                // document is always released before the file it reads from.
                pdfium.closeDocument(doc);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public Bitmap loadCover(UriFile file, int maxWidth, int maxHeight) {
        if (!(file instanceof RegularFile)) {
            return null;
        }
        try (PdfFileHandle fileHandle = new PdfFileHandle((RegularFile) file)) {
            PdfDocument doc = pdfium.newDocument(fileHandle.getDescriptor());
            try {
                // A document with no pages has nothing to render, so no bitmap is made.
                if (pdfium.getPageCount(doc) == 0) {
                    return null;
                }
                pdfium.openPage(doc, 0);
                int w = pdfium.getPageWidth(doc, 0);
                int h = pdfium.getPageHeight(doc, 0);
                // Pages smaller than 2 units on either side are rejected before scaling.
                if (w < 2 || h < 2) {
                    return null;
                }

                // The scale fits the page inside maxWidth by maxHeight and is capped at 1, so it
                // shrinks but never enlarges. For example, a 600x800 page with limits 150x300
                // gives min(0.25, 0.375) = 0.25, which yields 150x200. A zero limit gives scale 0,
                // and the Math.max calls below then clamp the bitmap to 1 pixel.
                final float scale = Math.min(1, Math.min(1f * maxWidth / w, 1f * maxHeight / h));
                w = Math.max(1, Math.round(w * scale));
                h = Math.max(1, Math.round(h * scale));
                final Bitmap bitmap = BitmapUtils.createBitmapSafe(w, h, Bitmap.Config.ARGB_8888);
                // The bitmap is filled with opaque white first, so transparent areas of the page
                // come out white rather than transparent.
                bitmap.eraseColor(0xffffffff);
                pdfium.renderPageBitmap(doc, bitmap, 0, 0, 0, w, h, true);
                return bitmap;
            } finally {
                pdfium.closeDocument(doc);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void assignCover(AbstractBook book, UriFile file) {
        if (!(file instanceof RegularFile)) {
            return;
        }

        try (PdfFileHandle fileHandle = new PdfFileHandle((RegularFile) file)) {
            PdfDocument doc = pdfium.newDocument(fileHandle.getDescriptor());
            try {
                final PdfDocument.Meta meta = pdfium.getDocumentMeta(doc);
                // Metadata only fills gaps: an existing title or author list is never overwritten,
                // and empty PDF fields are ignored.
                if (book.isTitleEmpty() && isNonEmpty(meta.getTitle())) {
                    book.setTitle(meta.getTitle());
                }
                if (book.authors().isEmpty() && isNonEmpty(meta.getAuthor())) {
                    book.addAuthor(meta.getAuthor());
                }
            } finally {
                pdfium.closeDocument(doc);
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
