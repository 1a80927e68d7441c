/*
 * Adapts a Pdfium document to CachedDocument, supplying page sizes, rendering, text, search,
 * links, words and the table of contents. open loads the document from a RegularFile with an
 * optional password, retrying with a stored password when one is needed. Each public method that
 * reads the document field holds documentLock and returns zero, null or an empty result when no
 * document is open. Pages are opened lazily through ensurePageOpened. Text pages are opened per
 * call and closed in a finally. Coordinates from Pdfium's point space are scaled to the page's
 * pixel size from getPageWidth and getPageHeight.
 */
package org.zenvovel.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import entity.ExternalLink;
import entity.InternalLink;
import entity.Link;
import entity.TextElement;
import org.zenvovel.book.Book;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.compound.document.DefaultDocumentException;
import org.zenvovel.compound.document.MessageDocumentException;
import org.zenvovel.filesystem.RegularFile;
import render.BitmapAllocator;
import render.PageSize;
import toc.TocTree;

public class PdfiumDocument extends CachedDocument {
    private final Context applicationContext;
    private final PdfiumCore pdfium;

    public PdfiumDocument(Context context) {
        this.applicationContext = context.getApplicationContext();
        // The core is built from the application context, which open also uses for messages and
        // the password store.
        this.pdfium = new PdfiumCore(applicationContext);
    }

    /**
     * Marker type that open turns into DefaultDocumentException. Subclasses obtain it through
     * openingCancelled.
     */
    private static final class OpeningCancelledException extends IOException {
    }

    private final Object documentLock = new Object();
    /**
     * Guarded by documentLock. It is null before open, after close, and after a failed open.
     */
    private PdfDocument document;

    private void closeDocument() {
        if (document != null) {
            pdfium.closeDocument(document);
            // Clearing the field makes every later call see that no document is open.
            document = null;
        }
    }

    private void ensurePageOpened(int pageIndex) {
        // hasPage avoids opening the same page twice. Every page query and render call goes
        // through here first.
        if (!document.hasPage(pageIndex)) {
            pdfium.openPage(document, pageIndex);
        }
    }

    /**
     * Walks the bookmarks depth-first. Each bookmark becomes a TocTree child of parent, with its
     * page index cast to int, and its children are then added under that new node, so sibling
     * order is kept.
     */
    private static void addBookmarks(TocTree parent, List<PdfDocument.Bookmark> bookmarks) {
        for (PdfDocument.Bookmark bookmark : bookmarks) {
            addBookmarks(
                    new TocTree(parent, bookmark.getTitle(), (int) bookmark.getPageIdx()),
                    bookmark.getChildren()
            );
        }
    }

    /**
     * Maps known Pdfium error texts, matched as substrings, to shorter user messages. A null
     * message gives a generic text, and any other message passes through unchanged.
     */
    private static String errorMessage(IOException e) {
        String message = e.getMessage();
        if (message == null) {
            return "Cannot open PDF document";
        }
        if (message.contains("File is empty")) {
            return "PDF file is empty";
        }
        if (message.contains("File not found or could not be opened")) {
            return "PDF file could not be opened";
        }
        if (message.contains("File not in PDF format or corrupted")) {
            return "Damaged PDF file";
        }
        if (message.contains("Unsupported security scheme")) {
            return "Unknown encryption method";
        }
        if (message.contains("Page not found or content error")) {
            return "PDF page not found or damaged";
        }
        if (message.contains("Unknown error")) {
            return "Unknown PDF error";
        }
        return message;
    }

    /**
     * The page must be opened before its text page. The returned handle is 0 on failure, and every
     * caller checks for 0 and closes a non-zero handle with closeTextPage.
     */
    private long openTextPage(int pageIndex) {
        ensurePageOpened(pageIndex);
        return pdfium.openTextPage(document, pageIndex);
    }

    private static class PageScale {
        final float scaleX;
        final float scaleY;

        PageScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    /**
     * Orders the corners so that left <= right and top >= bottom, with y pointing up as in PDF
     * space, then scales them. For example, left 10, right 5, top 20, bottom 40 at scale 2 gives
     * left 10, top 80, right 20, bottom 40.
     */
    private static RectF scaleRect(RectF rect, float scaleX, float scaleY) {
        return new RectF(
                Math.min(rect.left, rect.right) * scaleX,
                Math.max(rect.top, rect.bottom) * scaleY,
                Math.max(rect.left, rect.right) * scaleX,
                Math.min(rect.top, rect.bottom) * scaleY
        );
    }

    /**
     * Turns a run of count characters into one rectangle per line. Characters with null or
     * zero-size boxes are skipped. Consecutive boxes with the same scaled top and bottom widen the
     * last rectangle instead of adding a new one: boxes spanning x 0..10 and 10..20 on one line
     * become a single rect spanning 0..20. lastRect is the same object already in result, so
     * widening it changes the stored rectangle.
     */
    private List<RectF> textRects(long textPageHandle, int start, int count, PageScale pageScale) {
        List<RectF> result = new ArrayList<>(count);
        RectF lastRect = null;
        for (int i = start; i < start + count; ++i) {
            RectF rect = pdfium.getTextCharBox(textPageHandle, i);
            if (rect == null || rect.left == rect.right || rect.top == rect.bottom) {
                continue;
            }
            rect = scaleRect(rect, pageScale.scaleX, pageScale.scaleY);
            if (lastRect == null || lastRect.top != rect.top || lastRect.bottom != rect.bottom) {
                result.add(rect);
                lastRect = rect;
            } else {
                lastRect.left  = Math.min(lastRect.left,  rect.left);
                lastRect.right = Math.max(lastRect.right, rect.right);
            }
        }
        return result;
    }

    /**
     * Ratio of pixel size to point size on each axis, for example a width of 1200 over 600 points
     * gives 2. A zero point size falls back to 1.
     */
    private PageScale getPageScale(int pageIndex) {
        int width = pdfium.getPageWidth(document, pageIndex);
        int height = pdfium.getPageHeight(document, pageIndex);
        int widthPoint = pdfium.getPageWidthPoint(document, pageIndex);
        int heightPoint = pdfium.getPageHeightPoint(document, pageIndex);
        float scaleX = widthPoint != 0 ? 1.f * width / widthPoint : 1.f;
        float scaleY = heightPoint != 0 ? 1.f * height / heightPoint : 1.f;
        return new PageScale(scaleX, scaleY);
    }

    public static void init(Context context) {
        // The PdfiumCore is built and discarded; only its constructor's side effects matter here.
        new PdfiumCore(context.getApplicationContext());
    }

    protected static IOException openingCancelled() {
        return new OpeningCancelledException();
    }

    @Override
    public int charsCount(int pageIndex) {
        synchronized (documentLock) {
            if (document == null) {
                return 0;
            }
            // Each call opens a fresh text page and closes it in the finally below, so no text
            // handle outlives the lock.
            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return 0;
            }
            try {
                return pdfium.getTextCharsCount(textPageHandle);
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }

    @Override
    public void close() {
        synchronized (documentLock) {
            closeDocument();
        }
    }

    @Override
    public List<Link> linkEntities(int pageIndex) {
        synchronized (documentLock) {
            if (document == null) {
                return Collections.emptyList();
            }
            ensurePageOpened(pageIndex);
            List<PdfDocument.Link> links = pdfium.getPageLinks(document, pageIndex);
            List<Link> result = new ArrayList<>(links.size());

            int webWidth = pdfium.getPageWidth(document, pageIndex);
            int webHeight = pdfium.getPageHeight(document, pageIndex);
            int pdfWidth = pdfium.getPageWidthPoint(document, pageIndex);
            int pdfHeight = pdfium.getPageHeightPoint(document, pageIndex);
            // The same ratios that getPageScale computes, worked out inline here.
            float scaleX = pdfWidth != 0 ? 1.f * webWidth / pdfWidth : 1.f;
            float scaleY = pdfHeight != 0 ? 1.f * webHeight / pdfHeight : 1.f;

            for (PdfDocument.Link link : links) {
                final RectF rect = link.getBounds();
                if (rect == null || rect.left == rect.right || rect.top == rect.bottom) {
                    continue;
                }
                // Each link becomes a single scaled rectangle.
                final List<RectF> rects = Collections.singletonList(scaleRect(rect, scaleX, scaleY));
                final String uri = link.getUri();
                final Integer pageIdx = link.getDestPageIdx();
                // A URI takes precedence over a destination page. Links with neither are dropped.
                if (uri != null) {
                    result.add(new ExternalLink(rects, uri));
                } else if (pageIdx != null) {
                    result.add(new InternalLink(rects, pageIdx));
                }
            }
            return result;
        }
    }

    @Override
    public boolean matches(int pageIndex, String str) {
        synchronized (documentLock) {
            if (document == null || str == null || str.length() == 0) {
                return false;
            }
            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return false;
            }
            try {
                // searchText returns start and count pairs, so a non-empty array means at least
                // one hit.
                return pdfium.searchText(textPageHandle, str).length > 0;
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }

    @Override
    public void open(Book book, RegularFile file, String password) throws CompoundDocumentException {
        synchronized (documentLock) {
            // Any previous document is released first. If the open below throws, document is never
            // assigned and stays null.
            closeDocument();
            try {
                document = openDocument(file, password);
                // A password is saved only after a successful open, which includes the retry below
                // with a stored password.
                if (password != null) {
                    PdfPasswordStore.getInstance(applicationContext).savePassword(book, password);
                }
            } catch (OpeningCancelledException e) {
                throw new DefaultDocumentException();
            } catch (PdfPasswordException e) {
                // With no password given, one stored password is tried by calling open again. That
                // retry passes a non-null password, so if it also fails it throws the
                // wrong-password message rather than recursing again.
                if (password == null) {
                    String storedPassword =
                            PdfPasswordStore.getInstance(applicationContext).findPassword(book);
                    if (storedPassword != null) {
                        open(book, file, storedPassword);
                        return;
                    }
                }
                // No password given gives the password-required message, and a rejected password
                // gives the wrong-password message.
                throw new MessageDocumentException(applicationContext.getString(
                        password == null ? PdfMessages.passwordRequiredMessage : PdfMessages.wrongPasswordMessage
                ));
            } catch (IOException e) {
                // Any other IOException is reported through errorMessage.
                throw new CompoundDocumentException(errorMessage(e));
            }
        }
    }

    protected PdfDocument openDocument(RegularFile file, String password) throws IOException {
        ParcelFileDescriptor descriptor = null;
        try {
            // On success the descriptor stays with the returned document. Rethrowing the caught
            // Throwable still compiles under the declared IOException, because the try block can
            // throw only IOException or unchecked exceptions.
            descriptor = file.openDescriptor();
            return pdfium.newDocument(descriptor, password);
        } catch (Throwable e) {
            // the descriptor stays open while the document uses it, so it is closed only on failure
            if (descriptor != null) {
                descriptor.close();
            }
            throw e;
        }
    }

    @Override
    public int pageCount() {
        synchronized (documentLock) {
            return document != null ? pdfium.getPageCount(document) : 0;
        }
    }

    @Override
    public PageSize pageSize(int pageIndex) {
        synchronized (documentLock) {
            if (document == null) {
                return null;
            }
            ensurePageOpened(pageIndex);
            return new PageSize(pdfium.getPageWidth(document, pageIndex),
                    pdfium.getPageHeight(document, pageIndex));
        }
    }

    @Override
    public Page createPage(int pageIndex) {
        return null;
    }

    @Override
    public void render(Bitmap bitmap, int pageIndex, Rect sourceRect, Rect targetRect, boolean hsv) {
        final int targetWidth = targetRect.right - targetRect.left;
        final int targetHeight = targetRect.bottom - targetRect.top;
        final int sourceWidth = sourceRect.right - sourceRect.left;
        final int sourceHeight = sourceRect.bottom - sourceRect.top;
        // A source or target with no area leaves the bitmap untouched.
        if (targetWidth <= 0 || targetHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }

        // The intermediate bitmap is target-sized and is allocated before taking the lock.
        final Bitmap pdfBitmap = BitmapAllocator.allocate(targetWidth, targetHeight, false);
        boolean rendered = false;
        synchronized (documentLock) {
            if (document != null) {
                ensurePageOpened(pageIndex);
                // The whole page is rendered scaled and shifted so that the source region lands at
                // 0,0. For example, with a source spanning 100..300 (width 200), a target width of
                // 400 and a page 500 wide, the scale is 2. The offset is then -200 and the page is
                // drawn 1000 wide, so source x 100..300 fills pixels 0..400.
                final float scaleX = 1.f * targetWidth / sourceWidth;
                final float scaleY = 1.f * targetHeight / sourceHeight;
                final int leftOffset = Math.round(-sourceRect.left * scaleX);
                final int topOffset = Math.round(-sourceRect.top * scaleY);
                final int scaledWidth = Math.round(pdfium.getPageWidth(document, pageIndex) * scaleX);
                final int scaledHeight = Math.round(pdfium.getPageHeight(document, pageIndex) * scaleY);
                pdfium.renderPageBitmap(
                        document, pdfBitmap, pageIndex,
                        leftOffset,
                        topOffset,
                        scaledWidth,
                        scaledHeight,
                        true
                );

                rendered = true;
            }

        }
        // Drawing onto the caller's bitmap happens outside the lock, at the target's top-left
        // corner. pdfBitmap is recycled whether or not a page was rendered.
        if (rendered) {
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(
                    pdfBitmap,
                    targetRect.left, targetRect.top,
                    BitmapAllocator.createPaint(applicationContext, hsv)
            );
        }
        pdfBitmap.recycle();
    }

    @Override
    public List<List<RectF>> search(int pageIndex, String str) {
        synchronized (documentLock) {
            if (document == null || str == null || str.length() == 0) {
                return Collections.emptyList();
            }
            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return Collections.emptyList();
            }

            try {
                int[] searchResult = pdfium.searchText(textPageHandle, str);
                PageScale pageScale = getPageScale(pageIndex);
                // Each start and count pair from searchText becomes one hit made of per-line
                // rectangles. A trailing unpaired value is ignored.
                ArrayList<List<RectF>> result = new ArrayList<>(searchResult.length / 2);
                for (int i = 0; i + 1 < searchResult.length; i += 2) {
                    result.add(textRects(textPageHandle, searchResult[i], searchResult[i + 1], pageScale));
                }
                return result;
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }

    @Override
    public String text(int pageIndex, int from, int to) {
        synchronized (documentLock) {
            if (document == null || from < 0 || to < 0) {
                return "";
            }
            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return "";
            }
            try {
                // from and to may come in either order, and both ends are inclusive: from 5 to 2
                // gives start 2 and count 4.
                int startIndex = Math.min(from, to);
                int endIndex = Math.max(from, to);
                int count = endIndex - startIndex + 1;
                return pdfium.getText(textPageHandle, startIndex, count);
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }

    @Override
    public TocTree tocTree() {
        synchronized (documentLock) {
            if (document == null) {
                return null;
            }
            final TocTree root = new TocTree();
            addBookmarks(root, pdfium.getTableOfContents(document));
            // A document without bookmarks gives null rather than an empty tree.
            return root.hasChildren() ? root : null;
        }
    }

    @Override
    public List<TextElement> wordEntities(int pageIndex) {
        synchronized (documentLock) {
            if (document == null) {
                return Collections.emptyList();
            }
            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return Collections.emptyList();
            }
            try {
                // Splits the whole page text at whitespace and space characters. Each character
                // index is used directly as the Pdfium character index for its box. A word whose
                // characters all lack a usable box is dropped. Each word is numbered by the count
                // of words kept so far, and its start is the character offset in the page text.
                final int charCount = pdfium.getTextCharsCount(textPageHandle);
                final String text = pdfium.getText(textPageHandle, 0, charCount);
                final PageScale pageScale = getPageScale(pageIndex);

                final ArrayList<TextElement> wordList = new ArrayList<>();
                final ArrayList<RectF> wordRectList = new ArrayList<>();
                int lastWordStart = -1;
                for (int idx = 0; idx < text.length(); ++idx) {
                    final char ch = text.charAt(idx);
                    if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                        if (lastWordStart != -1) {
                            if (!wordRectList.isEmpty()) {
                                wordList.add(new TextElement(
                                        new ArrayList<>(wordRectList),
                                        text.substring(lastWordStart, idx),
                                        pageIndex,
                                        wordList.size(),
                                        lastWordStart
                                ));
                            }
                            wordRectList.clear();
                            lastWordStart = -1;
                        }
                    } else {
                        if (lastWordStart == -1) {
                            lastWordStart = idx;
                        }
                        RectF rect = pdfium.getTextCharBox(textPageHandle, idx);
                        if (rect != null && rect.left != rect.right && rect.top != rect.bottom) {
                            wordRectList.add(scaleRect(rect, pageScale.scaleX, pageScale.scaleY));
                        }
                    }
                }

                // Adds a final word that has no trailing space. The list is no longer reused, so
                // it is passed without copying.
                if (lastWordStart != -1 && !wordRectList.isEmpty()) {
                    wordList.add(new TextElement(
                            wordRectList,
                            text.substring(lastWordStart),
                            pageIndex,
                            wordList.size(),
                            lastWordStart
                    ));
                }
                return wordList;
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }

    @Override
    public List<TextElement> filterReadAloudWords(int pageIndex, final List<TextElement> words) {
        synchronized (documentLock) {
            if (document == null || words.isEmpty()) {
                // The input list itself is returned whenever there is nothing to filter or
                // filtering fails.
                return words;
            }

            long textPageHandle = openTextPage(pageIndex);
            if (textPageHandle == 0) {
                return words;
            }

            try {
                // Start and length are interleaved for each word: "Hi" at 0 and "there" at 3 give
                // [0, 2, 3, 5].
                final int[] starts = new int[words.size() * 2];
                for (int i = 0; i < words.size(); i++) {
                    final TextElement word = words.get(i);
                    starts[i * 2] = word.start;
                    starts[i * 2 + 1] = word.text.length();
                }
                // indices of the words that should be skipped
                final int[] blankIndices = pdfium.getBlankWhiteWords(textPageHandle, starts);
                if (blankIndices.length == 0) {
                    return words;
                }
                final BitSet blankFlags = new BitSet(words.size());
                for (final int blankIndex : blankIndices) {
                    // Indices outside the word list are ignored.
                    if (blankIndex >= 0 && blankIndex < words.size()) {
                        blankFlags.set(blankIndex);
                    }
                }
                final ArrayList<TextElement> filtered = new ArrayList<>(words.size());
                for (int i = 0; i < words.size(); i++) {
                    if (!blankFlags.get(i)) {
                        filtered.add(words.get(i));
                    }
                }
                return filtered;
            } catch (OutOfMemoryError e) {
                return words;
            } finally {
                pdfium.closeTextPage(textPageHandle);
            }
        }
    }
}
