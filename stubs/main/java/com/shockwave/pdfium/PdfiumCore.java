/*
 * Stand-in for com.shockwave.pdfium.PdfiumCore, the Java side of the Pdfium wrapper
 * (pdfium-android) in the fork that the app calls, which adds a text API (openTextPage,
 * getTextCharsCount, getTextCharBox, getText, searchText, getBlankWhiteWords). The served
 * com.github.barteksc:pdfium-android lacks those calls and its native libraries load only on
 * Android, so this class does the same work in Java over com.tom-roush:pdfbox-android:
 * - newDocument parses the file behind the descriptor with PDDocument; an encrypted file with a
 *   missing or wrong password throws PdfPasswordException;
 * - page sizes come from the crop box: points, and pixels at the display density as Pdfium gives;
 * - renderPageBitmap draws the page with PDFRenderer onto the caller's Bitmap;
 * - meta data, outline and link annotations are read from the document;
 * - the text of a page and the box of each character come from PDFTextStripper; boxes are in page
 *   points with the vertical axis pointing up (top > bottom), like Pdfium's.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PdfiumCore {
    private static final String TAG = PdfiumCore.class.getName();

    /** Page handles; like Pdfium's page pointers they are never 0. */
    private static final AtomicLong nextPageHandle = new AtomicLong(1);
    /** Open text pages by handle; 0 stands for "no text page". */
    private static final Map<Long, TextPage> textHandles = new ConcurrentHashMap<>();
    private static final AtomicLong nextTextHandle = new AtomicLong(1);

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // pdfbox-android reads its glyph lists, font metrics and fallback font from the assets
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(ctx.getApplicationContext());
        }
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        final byte[] data = readAll(fd);
        if (data.length == 0) {
            throw new IOException("File is empty");
        }
        final PDDocument document;
        try {
            document = PDDocument.load(data, password != null ? password : "");
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException("Password required or incorrect password.");
        } catch (IOException e) {
            final String message = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
            if (message.contains("security handler") || message.contains("decryption material")) {
                throw new IOException("Unsupported security scheme.", e);
            }
            throw new IOException("File not in PDF format or corrupted.", e);
        }
        return new PdfDocument(document, fd);
    }

    /**
     * Reads the whole file from its start. The descriptor stays open: it belongs to the document
     * and closeDocument closes it.
     */
    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        if (fd == null) {
            throw new IOException("File not found or could not be opened.");
        }
        // A FileInputStream made from a descriptor does not close it when dropped.
        final FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        final long size = channel.size();
        if (size > Integer.MAX_VALUE - 8) {
            throw new IOException("File not found or could not be opened.");
        }
        final ByteBuffer buffer = ByteBuffer.allocate((int) size);
        long position = 0;
        while (buffer.hasRemaining()) {
            final int read = channel.read(buffer, position);
            if (read < 0) {
                break;
            }
            position += read;
        }
        if (buffer.hasRemaining()) {
            throw new IOException("File not found or could not be opened.");
        }
        return buffer.array();
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            // handles left open on this document's pages stop working with it
            textHandles.values().removeIf(page -> doc.textPages.containsValue(page));
            doc.textPages.clear();
            doc.mNativePagesPtr.clear();
            try {
                doc.document.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close PDF document", e);
            }
            if (doc.parcelFileDescriptor != null) {
                try {
                    doc.parcelFileDescriptor.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.document.getNumberOfPages();
        }
    }

    /**
     * Opens the page and returns its handle; an opened page keeps its handle. An index outside
     * the document throws IllegalArgumentException.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            if (pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) {
                throw new IllegalArgumentException("Page not found or content error: " + pageIndex);
            }
            Long handle = doc.mNativePagesPtr.get(pageIndex);
            if (handle == null) {
                handle = nextPageHandle.getAndIncrement();
                doc.mNativePagesPtr.put(pageIndex, handle);
            }
            return handle;
        }
    }

    /** Size of the page as displayed (crop box, turned by the page rotation), in points. */
    private static float[] pageSizePoints(PdfDocument doc, int pageIndex) {
        final PDPage page = doc.document.getPage(pageIndex);
        final PDRectangle box = page.getCropBox();
        final int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /** Width in pixels at the display density; 0 while the page is not opened, as in Pdfium. */
    public int getPageWidth(PdfDocument doc, int index) {
        synchronized (doc) {
            return doc.mNativePagesPtr.containsKey(index) ? (int) (pageSizePoints(doc, index)[0] * mCurrentDpi / 72) : 0;
        }
    }

    public int getPageHeight(PdfDocument doc, int index) {
        synchronized (doc) {
            return doc.mNativePagesPtr.containsKey(index) ? (int) (pageSizePoints(doc, index)[1] * mCurrentDpi / 72) : 0;
        }
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        synchronized (doc) {
            return doc.mNativePagesPtr.containsKey(index) ? (int) pageSizePoints(doc, index)[0] : 0;
        }
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        synchronized (doc) {
            return doc.mNativePagesPtr.containsKey(index) ? (int) pageSizePoints(doc, index)[1] : 0;
        }
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap; the part of that area inside the bitmap is painted white first. Annotations
     * are drawn when renderAnnot is set. A page that cannot be drawn is logged and left white.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        if (drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        synchronized (doc) {
            final float[] size = pageSizePoints(doc, pageIndex);
            if (size[0] <= 0 || size[1] <= 0) {
                return;
            }
            final Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(Math.max(0, startX), Math.max(0, startY),
                    Math.min(bitmap.getWidth(), startX + drawSizeX), Math.min(bitmap.getHeight(), startY + drawSizeY));
            canvas.drawColor(Color.WHITE);
            canvas.translate(startX, startY);
            // The renderer fills the page with this paint before drawing the content.
            final Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            try {
                // Like Pdfium, link areas are drawn only when the file gives them an appearance.
                doc.renderer().setAnnotationsFilter(annotation -> renderAnnot
                        && (!(annotation instanceof PDAnnotationLink) || annotation.getAppearance() != null));
                doc.renderer().renderPageToGraphics(pageIndex, paint, canvas, drawSizeX / size[0], drawSizeY / size[1]);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot render PDF page " + pageIndex, e);
            }
        }
    }

    /** Title, author and subject of the document; a missing entry is an empty string. */
    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        synchronized (doc) {
            final PDDocumentInformation info = doc.document.getDocumentInformation();
            final PdfDocument.Meta meta = new PdfDocument.Meta();
            meta.title = orEmpty(info.getTitle());
            meta.author = orEmpty(info.getAuthor());
            meta.subject = orEmpty(info.getSubject());
            return meta;
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /** The outline as a tree; an entry without a target page has page index -1. */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        synchronized (doc) {
            final List<PdfDocument.Bookmark> result = new ArrayList<>();
            final PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
            if (outline != null) {
                addBookmarks(doc, result, outline, 0);
            }
            return result;
        }
    }

    private void addBookmarks(PdfDocument doc, List<PdfDocument.Bookmark> list, PDOutlineNode node, int depth) {
        // a damaged outline may loop; no real outline is this deep
        if (depth > 64) {
            return;
        }
        int count = 0;
        for (PDOutlineItem item : node.children()) {
            if (++count > 100000) {
                break;
            }
            final PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = orEmpty(item.getTitle());
            int pageIndex = -1;
            try {
                final PDPage page = item.findDestinationPage(doc.document);
                if (page != null) {
                    pageIndex = doc.document.getPages().indexOf(page);
                }
            } catch (IOException | RuntimeException e) {
                // no usable destination
            }
            bookmark.pageIdx = pageIndex;
            list.add(bookmark);
            addBookmarks(doc, bookmark.getChildren(), item, depth + 1);
        }
    }

    /**
     * The link annotations of the page: bounds in page points (top > bottom), the URI of a URI
     * action, or the index of the target page of a go-to action or destination.
     */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            final List<PdfDocument.Link> links = new ArrayList<>();
            final List<PDAnnotation> annotations;
            try {
                annotations = doc.document.getPage(pageIndex).getAnnotations();
            } catch (IOException e) {
                return links;
            }
            for (PDAnnotation annotation : annotations) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                final PDAnnotationLink link = (PDAnnotationLink) annotation;
                final PDRectangle rect = link.getRectangle();
                if (rect == null) {
                    continue;
                }
                String uri = null;
                PDDestination destination = null;
                try {
                    final PDAction action = link.getAction();
                    if (action instanceof PDActionURI) {
                        uri = ((PDActionURI) action).getURI();
                    } else if (action instanceof PDActionGoTo) {
                        destination = ((PDActionGoTo) action).getDestination();
                    } else if (action == null) {
                        destination = link.getDestination();
                    }
                } catch (IOException | RuntimeException e) {
                    // an unreadable action leaves the link without a target
                }
                final Integer destPageIdx = pageIndexOf(doc, destination);
                links.add(new PdfDocument.Link(
                        new RectF(rect.getLowerLeftX(), rect.getUpperRightY(), rect.getUpperRightX(), rect.getLowerLeftY()),
                        destPageIdx,
                        uri
                ));
            }
            return links;
        }
    }

    private static Integer pageIndexOf(PdfDocument doc, PDDestination destination) {
        try {
            if (destination instanceof PDNamedDestination) {
                destination = doc.document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
            }
            if (destination instanceof PDPageDestination) {
                final PDPageDestination pageDestination = (PDPageDestination) destination;
                if (pageDestination.getPage() != null) {
                    final int index = doc.document.getPages().indexOf(pageDestination.getPage());
                    return index >= 0 ? index : null;
                }
                final int number = pageDestination.getPageNumber();
                return number >= 0 && number < doc.document.getNumberOfPages() ? number : null;
            }
        } catch (IOException | RuntimeException e) {
            // not a usable destination
        }
        return null;
    }

    /**
     * Reads the text of the page (once per open document) and returns a handle to it, or 0 when
     * the page has no readable text layer. Every non-zero handle must be closed by closeTextPage.
     */
    public long openTextPage(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            TextPage page = doc.textPages.get(pageIndex);
            if (page == null) {
                try {
                    page = TextPage.read(doc, pageIndex);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Cannot read the text of PDF page " + pageIndex, e);
                    return 0;
                }
                doc.textPages.put(pageIndex, page);
            }
            final long handle = nextTextHandle.getAndIncrement();
            textHandles.put(handle, page);
            return handle;
        }
    }

    public void closeTextPage(long textPagePtr) {
        textHandles.remove(textPagePtr);
    }

    /** Number of characters of the page text, generated spaces and line breaks included. */
    public int getTextCharsCount(long textPagePtr) {
        final TextPage page = textHandles.get(textPagePtr);
        return page != null ? page.text.length() : 0;
    }

    /**
     * Box of the character in page points, top > bottom; null for a generated space or line
     * break, or an index outside the text.
     */
    public RectF getTextCharBox(long textPagePtr, int index) {
        final TextPage page = textHandles.get(textPagePtr);
        if (page == null || index < 0 || index >= page.boxes.size()) {
            return null;
        }
        final RectF box = page.boxes.get(index);
        return box != null ? new RectF(box) : null;
    }

    /** count characters of the page text from start; the range is cut to the text. */
    public String getText(long textPagePtr, int start, int count) {
        final TextPage page = textHandles.get(textPagePtr);
        if (page == null || count <= 0) {
            return "";
        }
        final int from = Math.max(0, Math.min(start, page.text.length()));
        final int to = (int) Math.min((long) from + count, page.text.length());
        return page.text.substring(from, to);
    }

    /**
     * Every case-insensitive occurrence of the query in the page text, as (start, count) pairs,
     * the search going on after the end of each match.
     */
    public int[] searchText(long textPagePtr, String query) {
        final TextPage page = textHandles.get(textPagePtr);
        if (page == null || query == null || query.isEmpty()) {
            return new int[0];
        }
        final String text = page.text;
        final List<Integer> found = new ArrayList<>();
        int index = 0;
        while (index <= text.length() - query.length()) {
            if (text.regionMatches(true, index, query, 0, query.length())) {
                found.add(index);
                found.add(query.length());
                index += query.length();
            } else {
                ++index;
            }
        }
        final int[] result = new int[found.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = found.get(i);
        }
        return result;
    }

    /**
     * Takes (start, length) pairs, one per word, and returns the indices of the words that are
     * painted in white fill only, so that they cannot be seen on the page. Words with no character
     * box are not reported.
     */
    public int[] getBlankWhiteWords(long textPagePtr, int[] startLenPairs) {
        final TextPage page = textHandles.get(textPagePtr);
        if (page == null || startLenPairs == null) {
            return new int[0];
        }
        final List<Integer> blank = new ArrayList<>();
        for (int word = 0; 2 * word + 1 < startLenPairs.length; ++word) {
            final int start = Math.max(0, startLenPairs[2 * word]);
            final int end = Math.min(page.text.length(), startLenPairs[2 * word] + startLenPairs[2 * word + 1]);
            boolean seen = false;
            boolean allWhite = true;
            for (int i = start; i < end; ++i) {
                if (page.boxes.get(i) == null) {
                    continue;
                }
                seen = true;
                if (!page.white.get(i)) {
                    allWhite = false;
                    break;
                }
            }
            if (seen && allWhite) {
                blank.add(word);
            }
        }
        final int[] result = new int[blank.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = blank.get(i);
        }
        return result;
    }

    /** The text of one page with a box and a white-fill flag for every character. */
    static final class TextPage {
        final String text;
        final List<RectF> boxes;
        final BitSet white;

        private TextPage(String text, List<RectF> boxes, BitSet white) {
            this.text = text;
            this.boxes = boxes;
            this.white = white;
        }

        static TextPage read(PdfDocument doc, int pageIndex) throws IOException {
            final float pageHeight = pageSizePoints(doc, pageIndex)[1];
            final Reader reader = new Reader(pageHeight);
            reader.setStartPage(pageIndex + 1);
            reader.setEndPage(pageIndex + 1);
            reader.setLineSeparator("\r\n");
            reader.setWordSeparator(" ");
            reader.writeText(doc.document, reader.out);
            reader.padBoxes();
            String text = reader.out.toString();
            List<RectF> boxes = reader.boxes;
            // the line break written after the last line belongs to no text
            int end = text.length();
            while (end > 0 && (text.charAt(end - 1) == '\r' || text.charAt(end - 1) == '\n') && boxes.get(end - 1) == null) {
                --end;
            }
            text = text.substring(0, end);
            boxes = new ArrayList<>(boxes.subList(0, end));
            return new TextPage(text, Collections.unmodifiableList(boxes), reader.white.get(0, end));
        }
    }

    /**
     * Collects the text that PDFTextStripper writes and, for each character written with text
     * positions, the box of its glyph and whether it is painted in white fill.
     */
    private static final class Reader extends PDFTextStripper {
        final StringWriter out = new StringWriter();
        final List<RectF> boxes = new ArrayList<>();
        final BitSet white = new BitSet();
        private final Map<TextPosition, Boolean> whiteGlyphs = new IdentityHashMap<>();
        private final float pageHeight;

        Reader(float pageHeight) throws IOException {
            this.pageHeight = pageHeight;
            // the text stripper leaves colours alone unless it runs the fill colour operators
            addOperator(new SetNonStrokingColorSpace());
            addOperator(new SetNonStrokingColor());
            addOperator(new SetNonStrokingColorN());
            addOperator(new SetNonStrokingDeviceGrayColor());
            addOperator(new SetNonStrokingDeviceRGBColor());
            addOperator(new SetNonStrokingDeviceCMYKColor());
        }

        @Override
        protected void processTextPosition(TextPosition text) {
            whiteGlyphs.put(text, isPaintedWhite());
            super.processTextPosition(text);
        }

        private boolean isPaintedWhite() {
            try {
                final RenderingMode mode = getGraphicsState().getTextState().getRenderingMode();
                if (mode != RenderingMode.FILL && mode != RenderingMode.FILL_CLIP) {
                    return false;
                }
                final PDColor color = getGraphicsState().getNonStrokingColor();
                return color != null && (color.toRGB() & 0xffffff) == 0xffffff;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        /** Characters written with no text position (separators) get no box. */
        void padBoxes() {
            final int length = out.getBuffer().length();
            while (boxes.size() < length) {
                boxes.add(null);
            }
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
            padBoxes();
            final int start = out.getBuffer().length();
            writeString(text);
            final int length = out.getBuffer().length() - start;
            if (textPositions == null || textPositions.isEmpty()) {
                padBoxes();
                return;
            }
            // One entry per character of the glyphs' own text; when the written text differs
            // in length (normalised ligatures, reordered right-to-left text), the characters are
            // spread over the glyphs in order.
            final List<TextPosition> perChar = new ArrayList<>();
            for (TextPosition position : textPositions) {
                final String unicode = position.getUnicode();
                for (int i = 0; i < Math.max(1, unicode != null ? unicode.length() : 0); ++i) {
                    perChar.add(position);
                }
            }
            for (int i = 0; i < length; ++i) {
                final TextPosition position = perChar.size() == length
                        ? perChar.get(i)
                        : textPositions.get((int) ((long) i * textPositions.size() / length));
                final char ch = out.getBuffer().charAt(start + i);
                if (Character.isWhitespace(ch) || position.getWidth() <= 0) {
                    boxes.add(null);
                    continue;
                }
                final float left = position.getX();
                final float bottom = pageHeight - position.getY();
                final float height = position.getHeight() > 0 ? position.getHeight() : position.getFontSizeInPt();
                boxes.add(new RectF(left, bottom + height, left + position.getWidth(), bottom));
                if (Boolean.TRUE.equals(whiteGlyphs.get(position))) {
                    white.set(start + i);
                }
            }
        }
    }
}
