/*
 * Builds a highlight for a stored bookmark on the current text page by resolving its start and end
 * through the book model. When the end is unknown or the stored text no longer matches the page,
 * it re-locates the range, either by the stored length or by searching for the bookmark text in a
 * widening window of paragraphs. A re-located range becomes a new bookmark that is saved through
 * the store. Otherwise the store decides whether a recomputed selection replaces the bookmark's
 * own. Colours come from the highlighting style, adjusted by the colour profile, and are switched
 * off for comic page maps.
 */
package app.reader.ui;

import app.position.BookModel;
import app.position.BookmarkRequests;
import app.position.ComicPageMap;
import app.position.TextPosition.TextAnchorPosition;
import app.position.PositionJson;

import app.reader.display.ColorProfile;
import app.reader.display.ReaderDisplaySettings;

import text.PositionSource;
import position.TextPosition;

import util.ColorUtils;

import java.util.Objects;

import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.text.view.TextCollector;
import org.zenvovel.text.view.Highlight;
import org.zenvovel.text.view.TextPageView;

public final class BookPageRange extends Highlight {
    public final Bookmark book;
    private final HighlightingStyle bookInfo;
    private final ColorProfile timeTracker;
    private final ReaderDisplaySettings readingStats;
    private final boolean ignoreRange;

    private BookPageRange(PositionSource startPosition, PositionSource endPosition, Bookmark book, HighlightingStyle bookInfo, ColorProfile timeTracker, ReaderDisplaySettings readingStats, boolean ignoreRange) {
        super(startPosition, endPosition);
        this.book = book;
        this.bookInfo = bookInfo;
        this.timeTracker = timeTracker;
        this.readingStats = readingStats;
        this.ignoreRange = ignoreRange;
    }

    /**
     * Returns null when there is no model or no start target. Every other path yields a highlight,
     * falling back to an empty range at the start position.
     */
    static BookPageRange create(Bookmark desiredRange, HighlightingStyle bookInfo, TextPageView pageView, BookModel locator, BookmarkStore host, ColorProfile exclusiveRange, ReaderDisplaySettings pageScroller) {
        Bookmark updatedBookmark = desiredRange;
        TextPosition end = null;
        if (locator == null) {
            return null;
        }

        BookmarkRequests.NavigationTarget startTarget = locator.getStartTarget(desiredRange);
        if (startTarget == null) {
            return null;
        }
        BookmarkRequests.NavigationTarget endTarget = locator.getEndTarget(desiredRange);
        TextPosition start = startTarget.getIndex();
        // The end target is used only when it lies in the same entry as the start. Otherwise end
        // stays null so that the steps below derive it.
        if (endTarget != null && Objects.equals(startTarget.getEntry(), endTarget.getEntry())) {
            end = endTarget.getIndex();
        }
        // For comic page maps the range is stretched to the end of its paragraph, skips all text
        // matching and gets no colours.
        boolean ignoreRange = locator.positionIndex instanceof ComicPageMap;
        Bookmark.Selection selection = desiredRange.getSelection();
        // only selections anchored in plain text can be re-located by their text
        boolean textMatch = selection == null
                || (selection.getStartJson() == null || PositionJson.parse(selection.getStartJson()) instanceof TextAnchorPosition)
                && (selection.getEndJson() == null || PositionJson.parse(selection.getEndJson()) instanceof TextAnchorPosition);
        boolean needsUpdate = false;
        // The end is derived from the stored length only when nothing else gave one and the
        // bookmark stores no end. The assignment inside the condition leaves end null if the
        // finder fails, and a success marks the bookmark for rewriting.
        if (textMatch && end == null && desiredRange.getEnd() == null && pageView != null && !ignoreRange
                && (end = TextRangeFinder.find(start, desiredRange.getLength(), pageView)) != null) {
            needsUpdate = true;
        }
        if (end == null) {
            end = start;
        }
        if (ignoreRange) {
            // Integer.MAX_VALUE as the element index reaches past the last element, so the whole
            // paragraph from the start is covered.
            end = new TextPosition(end.paragraphIndex, Integer.MAX_VALUE, 0);
        }
        String bookmarkText = desiredRange.getText(false);
        // The text search runs only for entry-less start targets with non-empty stored text that
        // differs from the text now between start and end.
        if (textMatch && !ignoreRange && pageView != null && startTarget.getEntry() == null && bookmarkText != null && !bookmarkText.isEmpty() && !matchesText(desiredRange, start, end, pageView)) {
            // widen the search window around the stored range until the text is found
            for (int delta = 10; delta < 1000; delta *= 3) {
                // Delta takes the values 10, 30, 90, 270 and 810, so there are at most five
                // searches. With start paragraph 5 and delta 10, the first search runs from
                // paragraph 0 (clamped) up to paragraph end+11.
                WordSearcher match = new WordSearcher(pageView, bookmarkText);
                match.traverse(new TextPosition(Math.max(start.paragraphIndex - delta, 0), start.elementIndex, 0), new TextPosition(end.paragraphIndex + delta + 1, 0, 0));
                if (match.result != null) {
                    start = match.result.getStart();
                    end = match.result.getEnd();
                    needsUpdate = true;
                    break;
                }
            }
        }
        if (needsUpdate) {
            // Both new targets reuse the start target's entry, so the rewritten bookmark stays in
            // the same entry.
            Bookmark updated = locator.createBookmark(desiredRange, new BookmarkRequests.NavigationTarget(startTarget.getEntry(), start), new BookmarkRequests.NavigationTarget(startTarget.getEntry(), end));
            if (updated != null) {
                if (host != null) {
                    // The updated bookmark is used for the highlight even when there is no store
                    // to save it.
                    host.saveBookmark(updated);
                }
                updatedBookmark = updated;
            }
        } else if (host != null) {
            // When no update is needed, the store's shouldHighlight decides whether the recomputed
            // selection is written into the existing bookmark in place.
            Bookmark.Selection computed = locator.computeSelection(desiredRange);
            if (computed != null && host.shouldHighlight(desiredRange, computed.getStartJson(), computed.getEndJson())) {
                desiredRange.setSelection(computed);
            }
        }
        // The start keeps its paragraph and element but drops its character offset.
        return new BookPageRange(new TextPosition(start.paragraphIndex, start.elementIndex, 0), end, updatedBookmark, bookInfo, exclusiveRange, pageScroller, ignoreRange);
    }

    /**
     * Collects the page text from the start of the start element up to the end position and
     * compares it exactly with the bookmark's text.
     */
    private static boolean matchesText(Bookmark bookmark, TextPosition startPosition, PositionSource endPosition, TextPageView pageView) {
        TextCollector prefixSearch = new TextCollector(pageView);
        prefixSearch.traverse(new TextPosition(startPosition.paragraphIndex, startPosition.elementIndex, 0), endPosition);
        return prefixSearch.getText().equals(bookmark.getText(false));
    }

    @Override
    public long getBackgroundColor() {
        // Comic-page highlights never get a background, and so never a border either.
        HighlightingStyle bookInfo = this.ignoreRange ? null : this.bookInfo;
        if (bookInfo != null && ColorUtils.isValid(bookInfo.background)) {
            // The base colour is adjusted by the profile, with the bookmark-colours setting passed
            // along.
            return this.timeTracker.adjustForBackground(this.bookInfo.background, this.readingStats.useBookmarkColors.isEnabled());
        }
        // -1 is returned whenever no valid style colour applies.
        return -1;
    }

    @Override
    public long getBorderColor() {
        // The border is derived from the background, so a highlight without a background has no
        // border.
        long border = this.getBackgroundColor();
        if (ColorUtils.isValid(border)) {
            return this.timeTracker.contrastingColor(border);
        } else {
            return -1;
        }
    }

    @Override
    public long getTextColor() {
        // Text colour is never overridden.
        return -1;
    }
}
