/*
 * Stand-in for com.shockwave.pdfium.PdfDocument of the Pdfium wrapper (pdfium-android), which the
 * app cannot use here (see PdfiumCore in this folder). It holds the document that PdfiumCore parsed
 * with pdfbox-android, the descriptor it was read from, the pages opened so far and the text read
 * from them; Meta, Bookmark and Link carry what PdfiumCore reads for the callers.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfDocument {
    final PDDocument document;
    final ParcelFileDescriptor parcelFileDescriptor;
    /** Handles of the opened pages by page index. */
    final Map<Integer, Long> mNativePagesPtr = new HashMap<>();
    /** Text read from a page, kept while the document is open. */
    final Map<Integer, PdfiumCore.TextPage> textPages = new HashMap<>();
    private PDFRenderer renderer;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }

    PDFRenderer renderer() {
        if (renderer == null) {
            renderer = new PDFRenderer(document);
        }
        return renderer;
    }

    /** True once PdfiumCore.openPage has opened the page. */
    public boolean hasPage(int index) {
        synchronized (this) {
            return mNativePagesPtr.containsKey(index);
        }
    }

    public static class Meta {
        String title;
        String author;
        String subject;

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getSubject() {
            return subject;
        }
    }

    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<>();
        String title;
        long pageIdx;

        public List<Bookmark> getChildren() {
            return children;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public RectF getBounds() {
            return bounds;
        }
    }
}
