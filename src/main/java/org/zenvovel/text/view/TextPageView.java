/*
 * Lays out book text into pages and paints them, keeping previous, current and next PageState
 * slots with cursors, lines and positioned elements. layoutPageContent picks from a page's
 * LayoutState how to find its edges, fillPage breaks paragraphs into lines via buildLineElements
 * with hyphenation and a shared line cache, and drawPage positions each line's elements with
 * layoutLine before painting them and the highlights. Page numbers come from the model's page
 * index when present, else from ensureLayout's measured first and last pages plus a text-per-page
 * estimate. turnPage, startScroll and the goto methods move the slots, mostly under the instance
 * lock.
 */
package org.zenvovel.text.view;

import androidx.collection.LruCache;

import hyphenation.Hyphenator;
import hyphenation.LanguageSettings;
import model.Alignment;
import model.FixedPosition;
import textmodel.TextIndex;
import app.textposition.Position;
import position.TextPosition;
import org.zenvovel.text.TextDatabase;
import org.zenvovel.text.TextDatabase.BookText;
import reader.LinkHistory;
import app.reader.ui.BookmarkStore;
import app.reader.ui.ReaderView;
import app.textposition.RangePosition;
import app.textposition.WordPosition;
import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.fonts.Side;
import app.fonts.TextPainter;
import settings.DisplayPreferences;
import app.reader.display.ReaderDisplaySettings;
import util.ColorUtils;
import kotlin.jvm.internal.Intrinsics;
import util.PageSide;
import app.util.Range;
import util.SearchDirection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class TextPageView {
	/**
	 * Null until setModel supplies a book; the public methods check for null or zero paragraphs
	 * and return a default such as null, 0 or 1 instead of laying out.
	 */
	private BookText textModel;
	/**
	 * Created in setModel for each new model and handed the searchResults list; getParagraphCursor
	 * dereferences it without a null check, so it is only usable once a model is set.
	 */
	private ParagraphCursorCache cursorCache;
	final ReaderView host;

	public TextPageView(ReaderView view) {
		host = view;
	}

	/**
	 * Set together with scrollAmount by startScroll and read by layoutPageContent in the scroll
	 * states: 0 moves by a whole page, 2 by scrollAmount lines, 3 by scrollAmount percent of the
	 * page height, and 1 uses line lookups from the page edges.
	 */
	private int scrollType;
	private int scrollAmount;
	/**
	 * Set by invalidate; the next layout of the current page clears it instead of recomputing
	 * pagesInfo.
	 */
	private boolean skipRepaint;

	/**
	 * Pixel measures heights including paragraph gaps; Line counts each visible line as 1 and
	 * invisible ones as 0, as elementHeight shows.
	 */
	private enum ScrollUnit {
		Pixel,
		Line
	}

	/**
	 * A run of paragraphs measured in text-length offsets. ensureLayout ends a span at each
	 * paragraph of kind 5 and fills firstPage with the running page count, so the list ascends in
	 * both startOffset and firstPage, which both binary searches rely on.
	 */
	private static class PageSpan {
		int firstPage;
		final int firstParagraph;
		final int lastParagraph;
		final int startOffset;
		final int length;

		PageSpan(int i, int i2, int i3, int i4) {
			this.firstParagraph = i;
			this.lastParagraph = i2;
			this.startOffset = i3;
			this.length = i4;
		}
	}

	/**
	 * Result of measureRange; spaceBefore and spaceAfter are the first line's leading gap and the
	 * last line's trailing gap, and stay 0 in Line units.
	 */
	private static class LayoutSize {
		public int height;
		public int spaceBefore;
		public int spaceAfter;
	}

	/**
	 * One-entry memo used by getHyphenator, keyed by the identity of the last word asked about.
	 */
	private volatile WordElement lastWord;
	private volatile Hyphenator lastHyphenator;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Longest span, whose pages are sampled to set textPerPage; stays null when the text has no
	 * paragraphs.
	 */
	private volatile PageSpan maxSpan;
	/**
	 * Largest single paragraph length; ensureLayout measures the last pages only when this is
	 * under five pages' worth of text.
	 */
	private volatile int maxParagraphLength;
	// text length (in model units) that fits on one page
	private float textPerPage;
	private int totalPages;
	private volatile PagesInfo pagesInfo;
	/**
	 * Range outlined by drawPageElements; cleared by clearHighlight.
	 */
	private RangePosition highlight;
	/**
	 * Binary searched with TextPosition ordering by the search-result methods, so it must stay
	 * sorted; compound reads take its own lock.
	 */
	final List searchResults = Collections.synchronizedList(new ArrayList());
	/**
	 * turnPage swaps these three slots rather than copying them; a cleared slot is laid out again
	 * on demand from a neighbour's edge.
	 */
	private volatile PageState prevPage = new PageState();
	private volatile PageState curPage = new PageState();
	private volatile PageState nextPage = new PageState();
	/**
	 * Holds up to 200 broken lines; lookups build a new LineLayout from paragraph, start element,
	 * offset and style and rely on its equality to find an earlier break.
	 */
	private final LruCache layoutCache = new LruCache(200);
	private final Paint paint = new Paint();
	private final List pageSpans = new ArrayList();
	/**
	 * End offsets of up to five pages laid out from the book start, and start offsets of up to
	 * five pages laid out backward from the end with index 0 the last page; pageForOffset answers
	 * from these before estimating.
	 */
	private final List firstPageOffsets = new ArrayList(5);
	private final List lastPageOffsets = new ArrayList(5);
	private final Selection selectionHelper = new Selection(this);
	/**
	 * Raised whenever highlights, but not decorations, are added or removed; buildCacheKey embeds
	 * it so the keys that drawPage and getPageKey return change.
	 */
	private volatile long cacheVersion = 0L;
	/**
	 * TreeSets without a comparator need Comparable elements. Highlights repaint text and bump
	 * cacheVersion; decorations only get backgrounds drawn by drawPageElements.
	 */
	private final Set highlights = Collections.synchronizedSet(new TreeSet());
	private final Set decorations = Collections.synchronizedSet(new TreeSet());

	private List collectElements(PageState pageState, boolean decorationsOnly) {
		// Copies matches while holding the set's lock so callers can iterate the result without
		// it; decorationsOnly picks the decoration set.
		LinkedList arrayList = new LinkedList();
		Collection set = decorationsOnly ? this.decorations : this.highlights;
		synchronized (set) {
			for (Highlight highlightTmp : (Collection<Highlight>) set) {
				if (highlightTmp.isVisibleIn(pageState)) {
					arrayList.add(highlightTmp);
				}
			}
		}
		return arrayList;
	}

	private int pageForOffset(int i) {
		// An offset at or before a measured first page's end belongs to that page: with first ends
		// [1200, 2500], offset 2000 gives page 2.
		for (int i3 = 0; i3 < this.firstPageOffsets.size(); i3++) {
			if (i <= ((Integer) this.firstPageOffsets.get(i3)).intValue()) {
				return i3 + 1;
			}
		}
		// An offset at or after the start of the k-th page from the end gives totalPages - k - 1,
		// one below that page, as pageOfParagraphStart expects: with 40 pages and starts [9500,
		// 9000], offset 9600 gives 39.
		for (int i4 = 0; i4 < this.lastPageOffsets.size(); i4++) {
			if (i >= ((Integer) this.lastPageOffsets.get(i4)).intValue()) {
				return this.totalPages - i4 - 1;
			}
		}
		// Estimate: the probe only carries the offset. A miss returns -p-1 for insertion point p,
		// so -result-2 is the span starting before the offset, and an offset before every span
		// falls back to span 0. An empty pageSpans makes get throw.
		PageSpan pageSpan = new PageSpan(0, 0, i, 0);
		int iBinarySearch = Collections.binarySearch(this.pageSpans, pageSpan, new Comparator<PageSpan>() {
			private int compareByOffset(PageSpan pageSpan2, PageSpan pageSpan3) {
				return pageSpan2.startOffset - pageSpan3.startOffset;
			}

			@Override
			public int compare(PageSpan pageSpan2, PageSpan pageSpan3) {
				return compareByOffset(pageSpan2, pageSpan3);
			}
		});
		PageSpan pageSpan2 = (PageSpan) this.pageSpans.get(iBinarySearch < 0 ? Math.max(0, -iBinarySearch - 2) : iBinarySearch);
		// Worked example: spans starting at 0 and 5000 with firstPage 0 and 6, textPerPage 1000,
		// and offset 7400 give 6 + round(2.4) = 8.
		int iRound = pageSpan2.firstPage + Math.round((i - pageSpan2.startOffset) / this.textPerPage);
		// The estimate is kept out of the measured pages: never below the first unmeasured page
		// and never above totalPages minus the count of measured last pages.
		return Math.max(this.firstPageOffsets.size() + 1, Math.min(this.totalPages - this.lastPageOffsets.size(), iRound));
	}

	private TextCursor scrollBy(DrawState drawState, PageState pageState, TextCursor textCursor, ScrollUnit scrollUnit, int i) {
		// Works on a copy and returns where a stretch of height i ending at textCursor would
		// start: the part of the paragraph before the cursor is measured first, then whole earlier
		// paragraphs.
		TextCursor textCursor2 = new TextCursor(textCursor);
		LayoutSize layoutSizeMeasureRange = measureRange(drawState, pageState, textCursor2, true, scrollUnit);
		int i2 = i - layoutSizeMeasureRange.height;
		// z records that content has been counted, so the walk stops on reaching an end-of-section
		// paragraph instead of crossing into the previous section.
		boolean z = !textCursor2.isAtParagraphStart();
		textCursor2.moveToParagraphStart();
		while (i2 > 0) {
			if (z && textCursor2.getParagraph().isEndOfSection()) {
				break;
			}
			if (!textCursor2.moveToPreviousParagraph()) {
				break;
			}
			if (!textCursor2.getParagraph().isEndOfSection()) {
				z = true;
			}
			LayoutSize layoutSizeMeasureRange2 = measureRange(drawState, pageState, textCursor2, false, scrollUnit);
			// Adjacent paragraph gaps overlap, so the smaller of the earlier paragraph's space
			// after and the later one's space before is added back.
			i2 = i2 - layoutSizeMeasureRange2.height + Math.min(layoutSizeMeasureRange2.spaceAfter, layoutSizeMeasureRange.spaceBefore);
			layoutSizeMeasureRange = layoutSizeMeasureRange2;
		}
		// i2 is now zero or the overshoot, and skipping that much forward drops the lines that
		// would not fit. Example: 100 needed, 30 before the cursor, a previous paragraph of 90
		// with 10 overlap leaves -10, so lines are skipped from that paragraph's start until 10 is
		// consumed.
		skipLines(drawState, pageState, textCursor2, scrollUnit, -i2);
		// A pixel scroll that lands on the original spot, directly or as the end of the previous
		// paragraph, is redone as one line so the caller always moves.
		if (scrollUnit == ScrollUnit.Pixel) {
			boolean samePosition = textCursor2.samePositionAs(textCursor);
			if (!samePosition && textCursor2.isAtParagraphEnd() && textCursor.isAtParagraphStart()) {
				TextCursor textCursor3 = new TextCursor(textCursor2);
				textCursor3.moveToNextParagraph();
				samePosition = textCursor3.samePositionAs(textCursor);
			}
			if (samePosition) {
				textCursor2.setFrom(scrollBy(drawState, pageState, textCursor, ScrollUnit.Line, 1));
			}
		}
		return textCursor2;
	}

	private void drawElementBackground(Canvas canvas, PageRenderer pageRenderer, PageState pageState, Highlight highlight) {
		// Mode bits: 2 fills, 1 outlines. The fill is opaque when the highlight also recolours its
		// text, which drawHighlightedText repaints on top, and half transparent otherwise.
		long backgroundColor = highlight.getBackgroundColor();
		int mode;
		if (ColorUtils.isValid(backgroundColor)) {
			pageRenderer.setFillColor(backgroundColor, ColorUtils.isValid(highlight.getTextColor()) ? 255 : 128);
			mode = 2;
		} else {
			mode = 0;
		}
		long borderColor = highlight.getBorderColor();
		if (ColorUtils.isValid(borderColor)) {
			pageRenderer.setLineColor(borderColor);
			mode |= 1;
		}
		if (mode != 0) {
			highlight.getPageOutline(pageState).draw(canvas, pageRenderer, mode);
		}
	}

	private TextCursor scrollOnePage(DrawState drawState, PageState pageState, TextCursor textCursor) {
		// A multi-column page holds two columns of pageState height each, so the walk back is done
		// twice.
		return scrollBy(drawState, pageState, pageState.isMultiColumn() ? scrollBy(drawState, pageState, textCursor, ScrollUnit.Pixel, pageState.getHeight()) : textCursor, ScrollUnit.Pixel, pageState.getHeight());
	}

	private void drawHighlightedText(Canvas canvas, PageRenderer pageRenderer, PageState pageState, Highlight highlight) {
		long textColor = highlight.getTextColor();
		if (ColorUtils.isValid(textColor)) {
			Position startPosition = highlight.getStartPosition();
			Position endPosition = highlight.getEndPosition();
			DrawState drawStateNewDrawStateFor = newDrawStateFor(pageRenderer);
			// Inclusive range check on each positioned word; the baseline is the element bottom
			// minus descent and the style's vertical shift, as in drawElements.
			for (PositionedElement positionedElement : (List<PositionedElement>) pageState.elements.getElements()) {
				if ((positionedElement.element instanceof WordElement) && startPosition.compareTo(positionedElement) <= 0 && endPosition.compareTo(positionedElement) >= 0) {
					WordElement wordElement = (WordElement) positionedElement.element;
					drawStateNewDrawStateFor.setStyle(positionedElement.style);
					drawStateNewDrawStateFor.drawHighlightedWord(canvas, positionedElement.left, positionedElement.bottom - drawStateNewDrawStateFor.getElementDescent(wordElement) - drawStateNewDrawStateFor.getStyle().getVerticalShift(drawStateNewDrawStateFor.getMetrics()), wordElement, positionedElement.charIndex, positionedElement.length, positionedElement.hyphenated, textColor);
				}
			}
		}
	}

	private LayoutSize measureRange(DrawState drawState, PageState pageState, TextCursor textCursor, boolean z, ScrollUnit scrollUnit) {
		LineLayout previousLine = null;
		LayoutSize layoutSize = new LayoutSize();
		ParagraphCursor paragraph = textCursor.getParagraph();
		if (paragraph != null) {
			// With z only the elements before the cursor are measured, giving the height of the
			// paragraph part above it; otherwise the whole paragraph is measured.
			int elementCount = z ? textCursor.getElementIndex() : paragraph.getElementCount();
			// Style must start from the reset state because buildLine applies style changes as it
			// walks the paragraph.
			drawState.reset();
			int i2 = 0;
			int i = 0;
			while (i2 < elementCount) {
				LineLayout lineLayoutBuildLine = buildLine(drawState, pageState, paragraph, i2, i, elementCount);
				i2 = lineLayoutBuildLine.endElement;
				i = lineLayoutBuildLine.endOffset;
				layoutSize.height += elementHeight(lineLayoutBuildLine, previousLine, scrollUnit);
				if (scrollUnit == ScrollUnit.Pixel) {
					if (previousLine == null) {
						layoutSize.spaceBefore = lineLayoutBuildLine.leadingGap;
					}
					layoutSize.spaceAfter = lineLayoutBuildLine.trailingGap;
				}
				previousLine = lineLayoutBuildLine;
			}
		}
		return layoutSize;
	}

	private String buildCacheKey(String str, int i) {
		// Example: key K, version 3 and offset 40 give K followed by 3_40; a null key stays null.
		return str != null ? str + this.cacheVersion + "_" + String.valueOf(i) : null;
	}

	private synchronized void ensureLayout() {
		// Once firstPageOffsets is filled only the viewport check runs; updateViewport empties
		// that list when the size changes, which is what triggers a re-measure.
		DrawState drawStateNewDrawState = newDrawState();
		updateViewport(drawStateNewDrawState);
		if (!this.firstPageOffsets.isEmpty()) {
			return;
		}
		if (this.pageSpans.isEmpty()) {
			// pageSpans depends only on the text, so it survives viewport changes; getLength(p) is
			// used as the running end offset of paragraph p, so lengths are differences of
			// neighbours.
			int paragraphsNumber = this.textModel.size;
			this.maxParagraphLength = 0;
			int paragraph = 0;
			int previousEnd = 0;
			while (paragraph < paragraphsNumber) {
				int paragraphEnd = this.textModel.getLength(paragraph);
				this.maxParagraphLength = Math.max(paragraphEnd - previousEnd, this.maxParagraphLength);
				paragraph++;
				previousEnd = paragraphEnd;
			}
			int i3 = 0;
			int i4 = 0;
			for (int i5 = 0; i5 < paragraphsNumber; i5++) {
				// A paragraph of kind 5 closes a span and the next span starts after it; text
				// after the last such paragraph forms a tail span up to the total length.
				if (this.textModel.kindAt(i5) == 5) {
					int paragraphEnd2 = this.textModel.getLength(i5);
					this.pageSpans.add(new PageSpan(i3, i5, i4, paragraphEnd2 - i4));
					i3 = i5 + 1;
					i4 = paragraphEnd2;
				}
			}
			if (i3 < paragraphsNumber) {
				this.pageSpans.add(new PageSpan(i3, paragraphsNumber - 1, i4, getTotalTextLength() - i4));
			}
			int i2 = -1;
			// Strict comparison keeps the earliest of equally long spans.
			for (PageSpan pageSpan : (List<PageSpan>) this.pageSpans) {
				if (pageSpan.length > i2) {
					this.maxSpan = pageSpan;
					i2 = pageSpan.length;
				}
			}
		}
		// Without spans there is nothing to measure, so the text counts as one page with a nominal
		// 1000 per page.
		if (this.maxSpan == null) {
			this.textPerPage = 1000.0f;
			this.totalPages = 1;
			return;
		}
		// The current page's cursor only serves as a template: moveStartCursor(0, 0, 0) puts the
		// probe at the book start. Without any cursor nothing can be laid out, so the defaults are
		// kept.
		TextCursor textCursor = this.curPage.start;
		if (textCursor.isEmpty()) {
			textCursor = this.curPage.end;
		}
		if (textCursor.isEmpty()) {
			this.textPerPage = 1000.0f;
			this.totalPages = 1;
			return;
		}
		PageState pageState = new PageState();
		pageState.start.setFrom(textCursor);
		pageState.moveStartCursor(0, 0, 0);
		// Lays out up to five pages forward from the book start, recording each end offset, and
		// stops early at the book end.
		for (int i6 = 0; i6 < 5; i6++) {
			pageState.setState(LayoutState.startIsKnown);
			layoutPageContent(drawStateNewDrawState, pageState, false, false);
			this.firstPageOffsets.add(Integer.valueOf(pixelOffsetOf(pageState.end)));
			if (pageState.end.isAtBookEnd()) {
				break;
			}
			pageState.start.setFrom(pageState.end);
		}
		ArrayList arrayList = new ArrayList();
		// Samples up to five pages from the start of the longest span, stopping once a page ends
		// past its last paragraph, and records each page's length in offsets.
		pageState.moveStartCursor(this.maxSpan.firstParagraph, 0, 0);
		int i7 = pixelOffsetOf(pageState.start);
		int i8 = 0;
		while (i8 < 5) {
			pageState.setState(LayoutState.startIsKnown);
			layoutPageContent(drawStateNewDrawState, pageState, false, false);
			int iPixelOffsetOf2 = pixelOffsetOf(pageState.end);
			arrayList.add(Integer.valueOf(iPixelOffsetOf2 - i7));
			int paragraphIndex = pageState.end.getParagraphIndex();
			if (pageState.end.isAtParagraphEnd()) {
				paragraphIndex++;
			}
			if (paragraphIndex > this.maxSpan.lastParagraph) {
				break;
			}
			pageState.start.setFrom(pageState.end);
			i8++;
			i7 = iPixelOffsetOf2;
		}
		// The largest sample becomes textPerPage, so samples [950, 1010, 880] give 1010 and
		// estimates lean toward fewer pages.
		Collections.sort(arrayList);
		if (arrayList.size() == 0) {
			this.textPerPage = 1000.0f;
		} else {
			this.textPerPage = ((Integer) arrayList.get(arrayList.size() - 1)).intValue();
		}
		int i9 = 0;
		// Each span gets the running page count and adds its own count rounded up: a length of
		// 2500 at 1000 per page gives (2500 + 999) / 1000, truncated to 3.
		for (PageSpan pageSpan3 : (List<PageSpan>) this.pageSpans) {
			pageSpan3.firstPage = i9;
			float length = pageSpan3.length;
			float perPage = this.textPerPage;
			i9 = (int) (i9 + (length + perPage - 1.0f) / perPage);
		}
		this.totalPages = i9;
		if (this.maxParagraphLength < this.textPerPage * 5.0f) {
			// Paragraph index equal to size puts the probe past the last paragraph; pages are laid
			// out backward, recording each start offset, until five are done or the book start is
			// reached.
			pageState.moveEndCursor(this.textModel.size, 0, 0);
			for (int i10 = 0; i10 < 5; i10++) {
				pageState.setState(LayoutState.endIsKnown);
				layoutPageContent(drawStateNewDrawState, pageState, false, true);
				this.lastPageOffsets.add(Integer.valueOf(pixelOffsetOf(pageState.start)));
				if (pageState.start.isAtBookStart()) {
					break;
				}
				pageState.end.setFrom(pageState.start);
			}
		}
		// When the forward pages reach or pass the earliest backward one the book is short and is
		// counted directly. Example: first ends 1000 to 5000 in steps of 1000, total 6500, last
		// starts [6000, 5400, 4800]: five pages, one more because 5000 < 6500, and one each for
		// 6000 and 5400, giving 8.
		if (this.firstPageOffsets.isEmpty()) {
			this.totalPages = 1;
		} else if (!this.lastPageOffsets.isEmpty()) {
			int iIntValue2 = ((Integer) this.firstPageOffsets.get(this.firstPageOffsets.size() - 1)).intValue();
			if (iIntValue2 >= ((Integer) this.lastPageOffsets.get(this.lastPageOffsets.size() - 1)).intValue()) {
				this.totalPages = this.firstPageOffsets.size();
				if (iIntValue2 < getTotalTextLength()) {
					this.totalPages++;
					Iterator it = this.lastPageOffsets.iterator();
					while (it.hasNext() && ((Integer) it.next()).intValue() > iIntValue2) {
						this.totalPages++;
					}
				}
			}
		}
	}

	private synchronized void refreshPage(PageState pageState) {
		layoutPage(newDrawState(), pageState);
	}

	private synchronized Hyphenator getHyphenator(WordElement wordElement) {
		// Compared by identity, so repeated lookups for the same word element, as during one line
		// break, reuse the hyphenator.
		if (this.lastWord != wordElement) {
			this.lastWord = wordElement;
			this.lastHyphenator = LanguageSettings.instanceFor(this.host.getContext()).hyphenatorFor(wordElement);
		}
		return this.lastHyphenator;
	}

	private synchronized void layoutPage(DrawState drawState, PageState pageState) {
		// The last argument is true only for the previous page, the same flag ensureLayout passes
		// for its backward layout from the book end.
		layoutPageContent(drawState, pageState, this.host.isHorizontalScrollMode(), pageState == this.prevPage);
	}

	private synchronized void layoutPageContent(DrawState drawState, PageState pageState, boolean z, boolean z2) {
		// prepare receives the renderer size and both flags, and the state it leaves decides the
		// work; nothingToPaint and ready need none.
		pageState.prepare(drawState.getWidth(), drawState.getHeight(), z, z2);
		switch (pageState.getState()) {
			case nothingToPaint:
			case ready:
				return;
			default: {
				LayoutState state = pageState.getState();
				LruCache cache = this.layoutCache;
				ArrayList lines = pageState.lines;
				// Lines from the previous layout go back into layoutCache so re-breaking the same
				// paragraphs after a scroll reuses them.
				int size = lines.size();
				for (int i = 0; i < size; i++) {
					LineLayout lineLayout = (LineLayout) lines.get(i);
					cache.put(lineLayout, lineLayout);
				}
				switch (state) {
					case toScrollForward:
						// Scrolling by lines (type 2) may proceed at the book end while
						// hasMoreText sees a second visible line; other types stop at the book
						// end.
						if (this.scrollType == 2 ? hasMoreText(true) : !pageState.end.isAtBookEnd()) {
							TextCursor textCursor = new TextCursor();
							// Type 0 leaves textCursor empty and so falls through to a whole page
							// starting at the old end.
							int iScrollType = this.scrollType;
							if (iScrollType != 1) {
								if (iScrollType != 2) {
									if (iScrollType == 3) {
										pageState.findPercentFromStart(textCursor, this.scrollAmount);
									}
								} else {
									pageState.findLineFromStart(textCursor, this.scrollAmount);
									if (textCursor.isAtParagraphEnd()) {
										textCursor.moveToNextParagraph();
									}
								}
							} else {
								pageState.findLineFromEnd(textCursor, this.scrollAmount);
							}
							// A candidate equal to the old start would not move, so the end of the
							// first line is used instead.
							if (!textCursor.isEmpty() && textCursor.samePositionAs(pageState.start)) {
								pageState.findLineFromStart(textCursor, 1);
							}
							if (!textCursor.isEmpty()) {
								TextCursor textCursor2 = new TextCursor();
								fillPage(drawState, pageState, textCursor, textCursor2);
								// The candidate page is kept only if it has content and, for type
								// 1, ends somewhere new; otherwise the whole-page step below
								// replaces it.
								if (!pageState.isEmptyPage() && (this.scrollType != 1 || !textCursor2.samePositionAs(pageState.end))) {
									pageState.start.setFrom(textCursor);
									pageState.end.setFrom(textCursor2);
									break;
								}
							}
							pageState.start.setFrom(pageState.end);
							fillPage(drawState, pageState, pageState.start, pageState.end);
						}
						break;
					case toScrollBack:
						if (!pageState.start.isAtBookStart()) {
							switch (this.scrollType) {
								case 0:
									pageState.start.setFrom(scrollOnePage(drawState, pageState, pageState.start));
									break;
								case 1: {
									TextCursor textCursor3 = new TextCursor();
									// Type 1 back: the line scrollAmount from the top becomes the
									// new page end, or one line from the end if that is the page
									// end; a page back from there that leaves the start unchanged
									// falls back to a whole page back.
									pageState.findLineFromStart(textCursor3, this.scrollAmount);
									if (!textCursor3.isEmpty() && textCursor3.samePositionAs(pageState.end)) {
										pageState.findLineFromEnd(textCursor3, 1);
									}
									if (!textCursor3.isEmpty()) {
										TextCursor textCursorScrollOnePage = scrollOnePage(drawState, pageState, textCursor3);
										if (textCursorScrollOnePage.samePositionAs(pageState.start)) {
											pageState.start.setFrom(scrollOnePage(drawState, pageState, pageState.start));
										} else {
											pageState.start.setFrom(textCursorScrollOnePage);
										}
									} else {
										pageState.start.setFrom(scrollOnePage(drawState, pageState, pageState.start));
									}
									break;
								}
								case 2:
									// Type 2 moves back scrollAmount lines; type 3 moves back
									// scrollAmount percent of the page height, so 25 on an 800
									// pixel page is 200 pixels.
									pageState.start.setFrom(scrollBy(drawState, pageState, pageState.start, ScrollUnit.Line, this.scrollAmount));
									break;
								case 3:
									pageState.start.setFrom(scrollBy(drawState, pageState, pageState.start, ScrollUnit.Pixel, (pageState.getHeight() * this.scrollAmount) / 100));
									break;
							}
							fillPage(drawState, pageState, pageState.start, pageState.end);
							// An empty result is pushed back one more line and refilled.
							if (pageState.isEmptyPage()) {
								pageState.start.setFrom(scrollBy(drawState, pageState, pageState.start, ScrollUnit.Line, 1));
								fillPage(drawState, pageState, pageState.start, pageState.end);
							}
						}
						break;
					case startIsKnown:
						if (!pageState.start.isEmpty()) {
							fillPage(drawState, pageState, pageState.start, pageState.end);
						}
						break;
					case endIsKnown:
						if (!pageState.end.isEmpty()) {
							// The start is derived one page back from the known end and then
							// filled forward, which may move the end.
							pageState.start.setFrom(scrollOnePage(drawState, pageState, pageState.end));
							fillPage(drawState, pageState, pageState.start, pageState.end);
						}
						break;
					default:
						break;
				}
				pageState.setState(LayoutState.ready);
				// Only the current page updates its neighbours: a known start keeps the previous
				// page, a known end keeps the next page, and every other layout clears both.
				if (pageState == this.curPage) {
					if (state != LayoutState.startIsKnown) {
						this.prevPage.clear();
					}
					if (state != LayoutState.endIsKnown) {
						this.nextPage.clear();
					}
					// skipRepaint suppresses exactly one page-info recomputation.
					if (this.skipRepaint) {
						this.skipRepaint = false;
					} else {
						getPageInfo(true);
					}
				}
				return;
			}
		}
	}

	private void layoutLine(DrawState drawState, PageState pageState, LineLayout lineLayout, LineLayout lineLayout2, int i, int i2, int i3) {
		// Inverted extremes make the first union set the bounds.
		lineLayout.bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		// Baseline: the line's top plus its height after the previous line, clamped to the page's
		// last row.
		int iMin = Math.min(i2 + lineLayout.heightAfter(lineLayout2), getTopMargin() + pageState.getHeight() - 1);
		drawState.setStyle(lineLayout.style);
		int i5 = lineLayout.spacesCount;
		boolean zIsLastParagraphLine = lineLayout.isLastParagraphLine();
		int i4 = i + lineLayout.indent;
		int width = pageState.getWidth();
		int extraSpace;
		// Right and centre alignment shift the start x by all or half of the free width; justify
		// keeps that width as extraSpace for the spaces, except on a paragraph's last line.
		switch (drawState.getStyle().getAlignment()) {
			case RIGHT:
				i4 += width - drawState.getStyle().getRightIndent(drawState.getMetrics()) - lineLayout.width;
				extraSpace = 0;
				break;
			case CENTER:
				i4 += (width - drawState.getStyle().getRightIndent(drawState.getMetrics()) - lineLayout.width) / 2;
				extraSpace = 0;
				break;
			case JUSTIFY:
				if (!zIsLastParagraphLine) {
					extraSpace = width - drawState.getStyle().getRightIndent(drawState.getMetrics()) - lineLayout.width;
					break;
				}
				extraSpace = 0;
				break;
			default:
				extraSpace = 0;
				break;
		}
		ParagraphCursor paragraphCursor = lineLayout.cursor;
		int i9 = paragraphCursor.index;
		int endElement = lineLayout.endElement;
		int charIndex = lineLayout.realStartOffset;
		int elementIndex = lineLayout.realStartElement;
		PositionedElement positionedElement = null;
		boolean wordOccurred = false;
		boolean zC = true;
		while (elementIndex != endElement) {
			ParagraphElement paragraphElement = paragraphCursor.getElement(elementIndex);
			int elementWidth = drawState.getElementWidth(paragraphElement, charIndex);
			// Words, images, boxes and shapes get positioned; style-change elements only switch
			// the style and mark the next element as style-changed for drawElements.
			if (paragraphElement != ParagraphElement.SPACE && paragraphElement != ParagraphElement.NB_SPACE) {
				boolean isWord = paragraphElement instanceof WordElement;
				if (isWord || (paragraphElement instanceof ImageElement) || (paragraphElement instanceof BoxElement) || (paragraphElement instanceof ShapeElement)) {
					int elementHeight = drawState.getElementHeight(paragraphElement, true);
					int elementDescent = drawState.getElementDescent(paragraphElement);
					int length = isWord ? ((WordElement) paragraphElement).length() : 0;
					// A pending space is added only once a following visible element arrives, so
					// spaces at the line end never enter the element list.
					if (positionedElement != null) {
						pageState.elements.add(positionedElement);
						positionedElement = null;
					}
					int right = i4 + elementWidth - 1;
					int top = iMin - elementHeight + 1;
					int bottom = iMin + elementDescent;
					pageState.elements.add(new PositionedElement(i9, elementIndex, charIndex, length - charIndex, true, false, zC, drawState.getStyle(), paragraphElement, i4, right, top, bottom, i3));
					lineLayout.bounds.union(i4, top);
					lineLayout.bounds.union(right, bottom);
					wordOccurred = true;
					zC = false;
				} else if (drawState.isStyleChangeElement(paragraphElement)) {
					drawState.applyStyleChange(paragraphElement);
					zC = true;
				}
			} else if (wordOccurred && i5 > 0) {
				int i11 = extraSpace / i5;
				int spaceWidth = drawState.renderer.getSpaceWidth() + i11;
				// Spaces are positioned only when the style draws spacers; otherwise they just
				// advance x.
				if (drawState.getStyle().hasSpacers()) {
					int right = i4 + spaceWidth;
					positionedElement = new PositionedElement(i9, elementIndex, 0, 0, true, false, false, drawState.getStyle(), paragraphElement, i4, right, iMin, iMin, i3);
					lineLayout.bounds.union(i4, iMin);
					lineLayout.bounds.union(right, iMin);
				} else {
					positionedElement = null;
				}
				i4 += spaceWidth;
				extraSpace -= i11;
				i5--;
				wordOccurred = false;
			}
			i4 += elementWidth;
			elementIndex++;
			charIndex = 0;
		}
		// A line that breaks inside a word ends with that word's first endOffset chars, drawn with
		// a hyphen unless the char before the break is already '-'.
		if (!zIsLastParagraphLine) {
			int endOffset = lineLayout.endOffset;
			if (endOffset > 0) {
				int endIndex = lineLayout.endElement;
				WordElement wordElement = (WordElement) paragraphCursor.getElement(endIndex);
				boolean z2 = wordElement.text.charAt(endOffset - 1) != '-';
				int wordWidth = drawState.getWordWidth(wordElement, 0, endOffset, z2);
				int elementHeight = drawState.getElementHeight(wordElement, true);
				int textHeight = drawState.renderer.getTextHeight();
				int right = i4 + wordWidth - 1;
				int top = iMin - elementHeight + 1;
				int bottom = iMin + textHeight;
				pageState.elements.add(new PositionedElement(i9, endIndex, 0, endOffset, false, z2, zC, drawState.getStyle(), wordElement, i4, right, top, bottom, i3));
				lineLayout.bounds.union(i4, top);
				lineLayout.bounds.union(right, bottom);
			}
		}
	}

	private void fillPage(DrawState drawState, PageState pageState, TextCursor textCursor, TextCursor textCursor2) {
		// Fills pageState.lines from textCursor and leaves textCursor2 at the page end; height is
		// the budget left in the current column.
		textCursor2.setFrom(textCursor);
		int height = pageState.getHeight();
		pageState.lines.clear();
		pageState.splitIndex = 0;
		LineLayout previousLine = null;
		while (true) {
			drawState.reset();
			ParagraphCursor paragraph = textCursor2.getParagraph();
			int elementIndex = textCursor2.getElementIndex();
			// Style changes before the cursor are replayed so a page starting mid-paragraph uses
			// the right style.
			drawState.applyStyleChanges(paragraph, 0, elementIndex);
			// This seed line only supplies endElement and endOffset equal to the cursor, so the
			// first built line starts there.
			LineLayout lineLayout = new LineLayout(paragraph, elementIndex, textCursor2.getOffset(), drawState.getStyle());
			int paragraphLength = lineLayout.paragraphLength;
			while (true) {
				int endElement = lineLayout.endElement;
				if (endElement == paragraphLength) {
					previousLine = lineLayout;
					break;
				}
				lineLayout = buildLine(drawState, pageState, paragraph, endElement, lineLayout.endOffset, paragraphLength);
				height -= lineLayout.heightAfter(previousLine) + lineLayout.descent;
				checkOverflow: {
					// An overflowing line is still added when the current column has no lines yet;
					// otherwise a multi-column page with no split starts its second column with
					// this line, and any other page stops before it.
					if (height < 0) {
						int size = pageState.lines.size();
						int splitIndex = pageState.splitIndex;
						if (size > splitIndex) {
							if (splitIndex != 0 || !pageState.isMultiColumn()) {
								break checkOverflow;
							}
							height = pageState.getHeight() - (lineLayout.height + lineLayout.descent);
							pageState.splitIndex = pageState.lines.size();
						}
					}
					// The trailing gap may run past the budget without dropping the line; the next
					// column or the page end then follows it.
					height -= lineLayout.trailingGap;
					textCursor2.setPosition(lineLayout.endElement, lineLayout.endOffset);
					pageState.lines.add(lineLayout);
					if (height >= 0) {
						continue;
					}
					if (pageState.splitIndex == 0 && pageState.isMultiColumn()) {
						height = pageState.getHeight();
						pageState.splitIndex = pageState.lines.size();
						continue;
					}
				}
				previousLine = lineLayout;
				break;
			}
			// A paragraph that did not finish means the page is full; an end-of-section paragraph
			// starts the second column of a two-column page whose first column has lines.
			boolean zMoveToNextParagraph = textCursor2.isAtParagraphEnd() && textCursor2.moveToNextParagraph();
			if (zMoveToNextParagraph && textCursor2.getParagraph().isEndOfSection() && pageState.splitIndex == 0 && pageState.isMultiColumn() && !pageState.lines.isEmpty()) {
				height = pageState.getHeight();
				pageState.splitIndex = pageState.lines.size();
			}
			// Stops at the book end, after a mid-paragraph or overflow stop, and before an
			// end-of-section paragraph unless the current column is still empty.
			if (!zMoveToNextParagraph || height < 0 || textCursor2.getParagraph().isEndOfSection() && pageState.lines.size() != pageState.splitIndex) {
				drawState.reset();
				return;
			}
		}
	}

	private int pixelOffsetOf(TextCursor textCursor) {
		// Maps a cursor to a text offset: the paragraph's start offset plus its length scaled by
		// the element index. A paragraph from 1000 to 1300 with 60 elements at element 20 gives
		// 1100; the char offset inside an element is ignored, and no paragraph gives -1.
		ParagraphCursor paragraph = textCursor.getParagraph();
		if (paragraph == null) {
			return -1;
		}
		int i = paragraph.index;
		int paragraphEnd = this.textModel.getLength(i - 1);
		int elementCount = paragraph.getElementCount();
		return elementCount > 0 ? paragraphEnd + Math.round((this.textModel.getLength(i) - paragraphEnd) * 1.0f * textCursor.getElementIndex() / elementCount) : paragraphEnd;
	}

	private void skipLines(DrawState drawState, PageState pageState, TextCursor textCursor, ScrollUnit scrollUnit, int i) {
		// Advances whole lines within the cursor's paragraph until at least i is consumed or the
		// paragraph ends, so it may pass the target by part of a line.
		ParagraphCursor paragraph = textCursor.getParagraph();
		if (paragraph != null) {
			int elementCount = paragraph.getElementCount();
			drawState.reset();
			drawState.applyStyleChanges(paragraph, 0, textCursor.getElementIndex());
			LineLayout previousLine = null;
			while (!textCursor.isAtParagraphEnd() && i > 0) {
				LineLayout lineLayoutBuildLine = buildLine(drawState, pageState, paragraph, textCursor.getElementIndex(), textCursor.getOffset(), elementCount);
				textCursor.setPosition(lineLayoutBuildLine.endElement, lineLayoutBuildLine.endOffset);
				i -= elementHeight(lineLayoutBuildLine, previousLine, scrollUnit);
				previousLine = lineLayoutBuildLine;
			}
		}
	}

	private Highlight findHighlightCovering(Position position, List list) {
		// First highlight in list order whose range, compared without char offsets, includes the
		// position; null when none does.
		for (Highlight candidate : (List<Highlight>) list) {
			if (candidate.getStartPosition().compareToIgnoreChar(position) <= 0 && position.compareToIgnoreChar(candidate.getEndPosition()) <= 0) {
				return candidate;
			}
		}
		return null;
	}

	private synchronized boolean moveToTextPosition(TextPosition textPosition) {
		if (textPosition == null) {
			return false;
		}
		// Neighbours are dropped first because the current page may move. The result is true when
		// any refresh or jump happened.
		this.prevPage.clear();
		this.nextPage.clear();
		boolean z;
		if (this.curPage.start.isEmpty()) {
			refreshPage(this.curPage);
			z = true;
		} else {
			z = false;
		}
		if (this.curPage.start.isEmpty()) {
			return false;
		}
		// A target in another paragraph, or before the page start, restarts at the beginning of
		// its paragraph; from there whole pages are scrolled forward until the page end reaches
		// it.
		if (this.curPage.start.getParagraphIndex() != textPosition.paragraphIndex || this.curPage.start.getPosition().compareTo(textPosition) > 0) {
			gotoPosition(textPosition.paragraphIndex, 0, 0);
			refreshPage(this.curPage);
			z = true;
		}
		if (this.curPage.end.isEmpty()) {
			refreshPage(this.curPage);
		}
		while (textPosition.compareTo(this.curPage.end.getPosition()) > 0) {
			startScroll(true, 0, 0);
			refreshPage(this.curPage);
			z = true;
		}
		if (z && this.curPage.start.isEmpty()) {
			refreshPage(this.curPage);
		}
		return z;
	}

	private void updateViewport(DrawState drawState) {
		int width = drawState.getWidth();
		int height = drawState.getHeight();
		// A size change invalidates page measurements; the spans stay because they depend only on
		// the text.
		if (width == this.viewWidth && height == this.viewHeight) {
			return;
		}
		this.viewWidth = width;
		this.viewHeight = height;
		this.textPerPage = -1.0f;
		this.firstPageOffsets.clear();
		this.lastPageOffsets.clear();
	}

	private ImageRect findImageRect(PageState pageState, DrawState drawState) {
		// A rect is returned only when the page's sole visible content is one image of the page
		// kind; any other image, box, shape or non-whitespace word gives null.
		PositionedElement pageImage = null;
		for (PositionedElement positionedElement : (List<PositionedElement>) pageState.elements.getElements()) {
			ParagraphElement element = positionedElement.element;
			if (element instanceof ImageElement) {
				if (pageImage == null && ((ImageElement) element).kind == TextDatabase.ImageElement.ImageKind.page) {
					pageImage = positionedElement;
					continue;
				}
				return null;
			}
			if (!(element instanceof BoxElement) && !(element instanceof ShapeElement) && (!(element instanceof WordElement) || ((WordElement) element).isWhitespace())) {
				continue;
			}
			return null;
		}
		if (pageImage == null) {
			return null;
		}
		drawState.setStyle(pageImage.style);
		ImageElement imageElement = (ImageElement) pageImage.element;
		int bottom = pageImage.bottom - drawState.getElementDescent(imageElement) - drawState.getStyle().getVerticalShift(drawState.getMetrics());
		// right is inclusive, hence the + 1; the top is the image height above its baseline.
		RectF rectF = new RectF(pageImage.left, bottom - drawState.getElementHeight(imageElement, true), pageImage.right + 1, bottom);
		if (rectF.isEmpty()) {
			return null;
		}
		return new ImageRect(this.textModel.bookId, imageElement.source.loadImage(this.host.getContext()), pageImage, rectF);
	}

	private boolean hasVisibleElements(DrawState drawState, ParagraphCursor paragraphCursor) {
		// reset and style changes alter drawState, so the caller's style is restored in finally.
		// Returns true at the first word, image, box or shape outside a text-skipping style.
		TextStyle style = drawState.getStyle();
		try {
			drawState.reset();
			int elementCount = paragraphCursor.getElementCount();
			for (int i = 0; i < elementCount; i++) {
				ParagraphElement element = paragraphCursor.getElement(i);
				if (drawState.isStyleChangeElement(element)) {
					drawState.applyStyleChange(element);
				} else if (!drawState.getStyle().isSkippingText() && ((element instanceof WordElement) || (element instanceof ImageElement) || (element instanceof BoxElement) || (element instanceof ShapeElement))) {
					return true;
				}
			}
			return false;
		} finally {
			drawState.setStyle(style);
		}
	}

	private DrawState newDrawState() {
		return newDrawStateFor(this.host.createPageArea());
	}

	private DrawState newDrawStateFor(PageRenderer pageRenderer) {
		return new DrawState(this, pageRenderer);
	}

	private int elementHeight(LineLayout lineLayout, LineLayout lineLayout2, ScrollUnit scrollUnit) {
		// Pixel height counts the line's height after the previous line, its descent and its
		// trailing gap.
		if (scrollUnit == ScrollUnit.Pixel) {
			return lineLayout.heightAfter(lineLayout2) + lineLayout.descent + lineLayout.trailingGap;
		}
		return lineLayout.visible ? 1 : 0;
	}

	private float distanceToCursor(int i, int i2, Side side) {
		// Squared distance, so getSide's limit is squared too; a missing cursor gives
		// Float.MAX_VALUE and never wins.
		Point pointCursorPoint = cursorPoint(this.curPage, side, false);
		if (pointCursorPoint == null) {
			return Float.MAX_VALUE;
		}
		float f = i - pointCursorPoint.x;
		float f2 = i2 - pointCursorPoint.y;
		return f * f + f2 * f2;
	}

	private void drawCursor(Canvas canvas, PageState pageState, boolean z) {
		// z picks the left cursor; with finger tracking on, the side being dragged is drawn at the
		// finger point.
		Point pointCursorPoint = cursorPoint(pageState, z ? Side.left : Side.right, ReaderDisplaySettings.instanceFor(this.host.getContext()).moveCursorWithFinger.isEnabled());
		if (pointCursorPoint != null) {
			this.host.drawOverlay(canvas, pointCursorPoint, z);
		}
	}

	private void drawElements(Canvas canvas, DrawState drawState, PageState pageState, List list, LineLayout lineLayout, int i, int i2) {
		ParagraphCursor paragraphCursor = lineLayout.cursor;
		// Walks the line's paragraph elements and the page element slice [i, i2) together; a list
		// entry is consumed only when it holds the same element object, so unpositioned elements
		// such as style changes and unlisted spaces are passed over.
		int i3 = lineLayout.endElement;
		int charIndex = lineLayout.realStartOffset;
		List elements = pageState.elements.getElements();
		// A slice end past the list size draws nothing.
		if (i2 > elements.size()) {
			return;
		}
		int i4 = lineLayout.realStartElement;
		while (i4 != i3 && i < i2) {
			ParagraphElement paragraphElement = paragraphCursor.getElement(i4);
			PositionedElement positionedElement = (PositionedElement) elements.get(i);
			if (paragraphElement == positionedElement.element) {
				i++;
				if (positionedElement.styleChanged) {
					drawState.setStyle(positionedElement.style);
				}
				int elementLeft = positionedElement.left;
				int paragraphY = positionedElement.bottom - drawState.getElementDescent(paragraphElement) - drawState.getStyle().getVerticalShift(drawState.getMetrics());
				if (paragraphElement instanceof WordElement) {
					// A covering highlight's text colour wins; otherwise the style's default,
					// which also covers visited links.
					Highlight covering = findHighlightCovering(new FixedPosition(lineLayout.cursor.index, i4, 0), list);
					long textColor;
					if (covering != null) {
						textColor = covering.getTextColor();
					} else {
						textColor = -1L;
					}
					WordElement wordElement = (WordElement) paragraphElement;
					if (!ColorUtils.isValid(textColor)) {
						textColor = getDefaultColor(drawState.getStyle());
					}
					// The first word starts at realStartOffset, which is nonzero on a line
					// continuing a broken word; length -1 draws it to its end.
					drawState.drawWord(canvas, elementLeft, paragraphY, wordElement, charIndex, -1, false, textColor);
				} else if (paragraphElement instanceof ImageElement) {
					drawState.drawImage(canvas, elementLeft, paragraphY, (ImageElement) paragraphElement);
				} else if (paragraphElement instanceof BoxElement) {
					drawState.drawBox(canvas, positionedElement.left, positionedElement.top, positionedElement.right, positionedElement.bottom);
				} else if (paragraphElement instanceof ShapeElement) {
					// Shapes are drawn inset by 10 on every side of their box.
					drawState.drawShape(canvas, positionedElement.left + 10, positionedElement.top + 10, positionedElement.right - 10, positionedElement.bottom - 10, (ShapeElement) paragraphElement);
				} else if (paragraphElement == ParagraphElement.SPACE || paragraphElement == ParagraphElement.NB_SPACE) {
					int spaceWidth = drawState.renderer.getSpaceWidth();
					// A spacer is drawn as repeated spaces, one per space width across its stored
					// width.
					for (int i5 = 0; i5 < positionedElement.right - positionedElement.left; i5 += spaceWidth) {
						drawState.renderer.drawText(canvas, elementLeft + i5, paragraphY, " ", 0, 1);
					}
				}
			}
			i4++;
			charIndex = 0;
		}
		// A leftover entry is the broken word's head appended by layoutLine; when the line starts
		// and ends in the same word only startOffset to endOffset is drawn.
		if (i != i2) {
			PositionedElement positionedElement2 = (PositionedElement) elements.get(i);
			if (positionedElement2.styleChanged) {
				drawState.setStyle(positionedElement2.style);
			}
			int start;
			if (lineLayout.startElement == lineLayout.endElement) {
				start = lineLayout.startOffset;
			} else {
				start = 0;
			}
			int length = lineLayout.endOffset - start;
			WordElement wordElement = (WordElement) paragraphCursor.getElement(lineLayout.endElement);
			Highlight covering2 = findHighlightCovering(new FixedPosition(lineLayout.cursor.index, lineLayout.endElement, 0), list);
			long textColor2;
			if (covering2 != null) {
				textColor2 = covering2.getTextColor();
			} else {
				textColor2 = -1L;
			}
			drawState.drawWord(canvas, positionedElement2.left, positionedElement2.bottom - drawState.renderer.getTextHeight() - drawState.getStyle().getVerticalShift(drawState.getMetrics()), wordElement, start, length, positionedElement2.hyphenated, !ColorUtils.isValid(textColor2) ? getDefaultColor(drawState.getStyle()) : textColor2);
		}
	}

	private void drawLineBitmap(DrawState drawState, PageState pageState, List list, LineLayout lineLayout, int[] iArr, int i, Canvas canvas) {
		// Draws the element slice between iArr[i] and iArr[i + 1], the counts drawPage records per
		// line.
		drawElements(canvas, drawState, pageState, list, lineLayout, iArr[i], iArr[i + 1]);
	}

	private LineLayout buildLine(DrawState drawState, PageState pageState, ParagraphCursor paragraphCursor, int i, int i2, int i3) {
		// If the break made no progress it is forced to the paragraph end, so callers looping
		// until the paragraph end always advance.
		LineLayout lineLayoutBuildLineElements = buildLineElements(drawState, pageState, paragraphCursor, i, i2, i3);
		if (lineLayoutBuildLineElements.endElement == i && lineLayoutBuildLineElements.endOffset == i2) {
			lineLayoutBuildLineElements.endElement = paragraphCursor.getElementCount();
			lineLayoutBuildLineElements.endOffset = 0;
		}
		return lineLayoutBuildLineElements;
	}

	private HitTarget highlightedRegionOf(PageState pageState) {
		return pageState.elements.getRegion(this.highlight);
	}

	private LineLayout buildLineElements(DrawState drawState, PageState pageState, ParagraphCursor paragraphCursor, int startIndex, int charIndex, int endIndex) {
		LineLayout lineLayout = new LineLayout(paragraphCursor, startIndex, charIndex, drawState.getStyle());
		// On a cache hit the style changes inside the cached line are replayed so drawState leaves
		// in the same style as a fresh build would.
		LineLayout cached = (LineLayout) this.layoutCache.get(lineLayout);
		if (cached != null) {
			drawState.applyStyleChanges(paragraphCursor, startIndex, cached.endElement);
			return cached;
		}
		// On a paragraph's first line leading style changes are applied and skipped, and
		// realStartElement and realStartOffset mark the first real element.
		boolean isFirstLine = startIndex == 0 && charIndex == 0;
		int currentIndex;
		if (isFirstLine) {
			ParagraphElement element = paragraphCursor.getElement(startIndex);
			currentIndex = startIndex;
			while (drawState.isStyleChangeElement(element)) {
				drawState.applyStyleChange(element);
				if (++currentIndex == endIndex) {
					charIndex = 0;
					break;
				}
				element = paragraphCursor.getElement(currentIndex);
				charIndex = 0;
			}
			lineLayout.style = drawState.getStyle();
			lineLayout.realStartElement = currentIndex;
			lineLayout.realStartOffset = charIndex;
		} else {
			currentIndex = startIndex;
		}
		TextStyle storedStyle = drawState.getStyle();
		int maxWidth = pageState.getWidth() - storedStyle.getRightIndent(drawState.getMetrics());
		lineLayout.indent = storedStyle.getLeftIndent(drawState.getMetrics());
		// Centred first lines get no first-line indent. A negative indent becomes 0, and one over
		// maxWidth - 20 becomes three quarters of maxWidth: with maxWidth 400, indent 390 becomes
		// 300.
		if (isFirstLine && storedStyle.getAlignment() != Alignment.CENTER) {
			lineLayout.indent += storedStyle.getFirstLineIndent(drawState.getMetrics());
		}
		if (lineLayout.indent < 0) {
			lineLayout.indent = 0;
		}
		if (lineLayout.indent > maxWidth - 20) {
			lineLayout.indent = maxWidth * 3 / 4;
		}
		int width = lineLayout.indent;
		lineLayout.width = width;
		int realStart = lineLayout.realStartElement;
		// A paragraph holding only style changes yields an empty line that ends where it starts.
		if (realStart == endIndex) {
			lineLayout.endElement = realStart;
			lineLayout.endOffset = lineLayout.realStartOffset;
			return lineLayout;
		}
		int newHeight = lineLayout.height;
		int newDescent = lineLayout.descent;

		// a word that may be hyphenated if the line overflows later
		class WordBreak {
			/**
			 * Snapshot of the line totals up to and including this word, so the line can later be
			 * cut back to it.
			 */
			final WordElement word;
			final int elementIndex;
			final int charIndex;
			final int width;
			final int height;
			final int descent;
			final int spaceCounter;
			final TextStyle style;

			WordBreak(WordElement word, int elementIndex, int charIndex, int width, int height, int descent, int spaceCounter, TextStyle style) {
				this.word = word;
				this.elementIndex = elementIndex;
				this.charIndex = charIndex;
				this.width = width;
				this.height = height;
				this.descent = descent;
				this.spaceCounter = spaceCounter;
				this.style = style;
			}
		}

		ArrayList wordBreaks = new ArrayList();
		int spaceCounter = 0;
		boolean isVisible = false;
		int lastSpaceWidth = 0;
		boolean removeLastSpace = false;
		boolean wordOccurred = false;
		while (true) {
			ParagraphElement element = paragraphCursor.getElement(currentIndex);
			if (element == null) {
				break;
			}
			width += drawState.getElementWidth(element, charIndex);
			newHeight = Math.max(newHeight, drawState.getElementHeight(element, false));
			newDescent = Math.max(newDescent, drawState.getElementDescent(element));
			if (drawState.isStyleChangeElement(element)) {
				drawState.applyStyleChange(element);
			} else if (!drawState.getStyle().isSkippingText()) {
				// Runs of spaces collapse: only a space after a word adds width and counts for
				// justification. A non-breaking space always counts and acts like a word.
				if (element == ParagraphElement.SPACE) {
					if (wordOccurred) {
						spaceCounter++;
						lastSpaceWidth = drawState.renderer.getSpaceWidth();
						width += lastSpaceWidth;
						wordOccurred = false;
					}
				} else if (element == ParagraphElement.NB_SPACE) {
					spaceCounter++;
					width += drawState.renderer.getSpaceWidth();
					wordOccurred = true;
				} else if (element instanceof WordElement || element instanceof ImageElement || element instanceof BoxElement || element instanceof ShapeElement) {
					isVisible = true;
					wordOccurred = true;
				}
			}
			// Overflow ends the scan, except that a non-word element on a line with no break point
			// yet is kept, so an oversized image still gets its own line.
			if (width > maxWidth && (lineLayout.endElement != startIndex || element instanceof WordElement)) {
				break;
			}
			int nextIndex = currentIndex + 1;
			if (!drawState.getStyle().isSkippingText()) {
				// A break is allowed after the last element, and otherwise not next to a
				// non-breaking space, not before NO_BREAK, images, NoBreak or Attached elements,
				// and not before a word unless this element is a word or box.
				boolean allowBreak = nextIndex == endIndex;
				if (!allowBreak) {
					ParagraphElement nextElement = paragraphCursor.getElement(nextIndex);
					allowBreak = element != ParagraphElement.NB_SPACE && nextElement != ParagraphElement.NB_SPACE && nextElement != ParagraphElement.NO_BREAK
							&& (!(nextElement instanceof WordElement) || element instanceof WordElement || element instanceof BoxElement)
							&& !(nextElement instanceof ImageElement) && !(nextElement instanceof NoBreakElement) && !(nextElement instanceof AttachedElement);
				}
				// At a break point the line is committed up to here and earlier candidates are
				// dropped; between break points words are saved as hyphenation candidates.
				if (allowBreak) {
					wordBreaks.clear();
					lineLayout.visible = isVisible;
					lineLayout.width = width;
					if (lineLayout.height < newHeight) {
						lineLayout.height = newHeight;
					}
					if (lineLayout.descent < newDescent) {
						lineLayout.descent = newDescent;
					}
					lineLayout.endElement = nextIndex;
					lineLayout.endOffset = 0;
					lineLayout.spacesCount = spaceCounter;
					storedStyle = drawState.getStyle();
					// A committed line ending in a space later drops that space's width and count.
					removeLastSpace = !wordOccurred && spaceCounter > 0;
				} else if (element instanceof WordElement) {
					wordBreaks.add(new WordBreak((WordElement) element, currentIndex, charIndex, width, newHeight, newDescent, spaceCounter, drawState.getStyle()));
				}
			}
			currentIndex = nextIndex;
			charIndex = 0;
			if (currentIndex == endIndex) {
				break;
			}
		}
		// Splitting is tried when the scan stopped inside the paragraph and either hyphenation is
		// on or nothing fit, in which case the word must be split.
		if (!drawState.getStyle().isSkippingText() && currentIndex != endIndex && (drawState.isHyphenationEnabled() || lineLayout.endElement == startIndex)) {
			ParagraphElement element = paragraphCursor.getElement(currentIndex);
			boolean hyphenated = false;
			if (element instanceof WordElement) {
				WordElement word = (WordElement) element;
				// width already includes the overflowing word, so its remaining width is
				// subtracted to find where it starts.
				int wordStart = width - drawState.getRemainingWordWidth(word, charIndex);
				int spaceLeft = maxWidth - wordStart;
				if (word.length() > 3 && charIndex < word.length() && (spaceLeft > drawState.renderer.getSpaceWidth() * 2 || lineLayout.endElement == startIndex)) {
					Hyphenator hyphenator = getHyphenator(word);
					int right = word.length() - 1;
					int hyphenationPosition = charIndex;
					int left = hyphenationPosition;
					int subwordWidth = 0;
					// Binary search for the longest prefix ending at an allowed hyphenation point
					// whose width is below spaceLeft; each probe walks down from middle to the
					// nearest allowed point above left.
					while (right > left) {
						int middle = (right + left + 1) / 2;
						int position;
						for (position = middle; position > left && !hyphenator.isHyphenationPossible(position); position--) {
						}
						if (position > left) {
							int wordWidth = drawState.getWordWidth(word, charIndex, position - charIndex, word.text.charAt(position - 1) != '-');
							if (wordWidth < spaceLeft) {
								subwordWidth = wordWidth;
								left = middle;
								hyphenationPosition = position;
							} else {
								right = middle - 1;
							}
						} else {
							left = middle;
						}
					}
					// With nothing fitting and no usable hyphenation point, a word of more than
					// five letters is split between its fourth letter and its third-from-last
					// letter at the longest prefix that fits.
					if (hyphenationPosition == charIndex && lineLayout.endElement == startIndex) {
						ArrayList letters = new ArrayList();
						for (int i = charIndex; i < word.length(); i++) {
							if (Character.isLetter(word.text.charAt(i))) {
								letters.add(Integer.valueOf(i));
							}
						}
						if (letters.size() > 5) {
							int low = (Integer) letters.get(3);
							int high = (Integer) letters.get(letters.size() - 3);
							subwordWidth = drawState.getWordWidth(word, charIndex, low - charIndex, false);
							while (high > low) {
								int middle = (high + low + 1) / 2;
								int wordWidth = drawState.getWordWidth(word, charIndex, middle - charIndex, word.text.charAt(middle - 1) != '-');
								if (wordWidth <= spaceLeft) {
									subwordWidth = wordWidth;
									low = middle;
								} else {
									high = middle - 1;
								}
							}
							if (subwordWidth <= spaceLeft) {
								hyphenationPosition = high;
							}
						}
						// As a last resort the word is split by characters, keeping at least one
						// character on the line.
						if (hyphenationPosition == charIndex) {
							subwordWidth = drawState.getWordWidth(word, charIndex, 1, false);
							int low = charIndex + 1;
							if (word.length() == low) {
								hyphenationPosition = word.length();
							} else {
								hyphenationPosition = word.length() - 1;
							}
							while (hyphenationPosition > low) {
								int middle = (hyphenationPosition + low + 1) / 2;
								int wordWidth = drawState.getWordWidth(word, charIndex, middle - charIndex, word.text.charAt(middle - 1) != '-');
								if (wordWidth <= spaceLeft) {
									low = middle;
									subwordWidth = wordWidth;
									continue;
								}
								hyphenationPosition = middle - 1;
							}
						}
					}
					if (hyphenationPosition > charIndex) {
						lineLayout.visible = true;
						lineLayout.width = wordStart + subwordWidth;
						if (lineLayout.height < newHeight) {
							lineLayout.height = newHeight;
						}
						if (lineLayout.descent < newDescent) {
							lineLayout.descent = newDescent;
						}
						lineLayout.endElement = currentIndex;
						lineLayout.endOffset = hyphenationPosition;
						lineLayout.spacesCount = spaceCounter;
						storedStyle = drawState.getStyle();
						hyphenated = true;
						removeLastSpace = false;
					}
				}
			}
			if (!hyphenated) {
				// The overflowing word could not be split, so saved candidates are tried from the
				// latest back, each cut at its last allowed hyphenation point; the width becomes
				// the width before that word plus the kept prefix.
				for (int i = wordBreaks.size() - 1; i >= 0; i--) {
					WordBreak wordBreak = (WordBreak) wordBreaks.get(i);
					WordElement word = wordBreak.word;
					if (word.length() > 3) {
						Hyphenator hyphenator = getHyphenator(word);
						int position;
						for (position = word.length() - 1; position > wordBreak.charIndex && !hyphenator.isHyphenationPossible(position); position--) {
						}
						int start = wordBreak.charIndex;
						if (position > start) {
							int wordWidth = drawState.getWordWidth(word, start, position - start, word.text.charAt(position - 1) != '-');
							lineLayout.visible = true;
							lineLayout.width = wordBreak.width - drawState.getRemainingWordWidth(word, wordBreak.charIndex) + wordWidth;
							if (lineLayout.height < wordBreak.height) {
								lineLayout.height = wordBreak.height;
							}
							if (lineLayout.descent < wordBreak.descent) {
								lineLayout.descent = wordBreak.descent;
							}
							lineLayout.endElement = wordBreak.elementIndex;
							lineLayout.endOffset = position;
							lineLayout.spacesCount = wordBreak.spaceCounter;
							storedStyle = wordBreak.style;
							removeLastSpace = false;
							break;
						}
					}
				}
			}
		}
		if (removeLastSpace) {
			lineLayout.width -= lastSpaceWidth;
			lineLayout.spacesCount--;
		}
		drawState.setStyle(storedStyle);
		// Paragraph spacing applies only to paragraphs with visible content: space before is added
		// to the first line's height, space after is kept as the last line's trailing gap.
		if (hasVisibleElements(drawState, paragraphCursor)) {
			if (isFirstLine) {
				int spaceBefore = lineLayout.leadingGap = lineLayout.style.getSpaceBefore(drawState.getMetrics());
				lineLayout.height += spaceBefore;
			}
			if (lineLayout.isLastParagraphLine()) {
				lineLayout.trailingGap = drawState.getStyle().getSpaceAfter(drawState.getMetrics());
			}
		}
		// A line cut short by a caller's endIndex below the paragraph length, as measureRange can
		// pass, is not cached so a full layout never reuses it.
		if (lineLayout.endElement == endIndex && endIndex != lineLayout.paragraphLength) {
			return lineLayout;
		}
		this.layoutCache.put(lineLayout, lineLayout);
		return lineLayout;
	}

	private PageState pageFor(PageSide pageSide) {
		switch (pageSide) {
			case previous:
				return this.prevPage;
			case next:
				return this.nextPage;
			default:
				return this.curPage;
		}
	}

	private synchronized void resetPages() {
		// Drops derived layout but keeps the current page anchored at its known start, or else its
		// end, so the next layout re-breaks lines from the same place.
		this.prevPage.clear();
		this.nextPage.clear();
		ParagraphCursorCache paragraphCursorCache = this.cursorCache;
		if (paragraphCursorCache != null) {
			paragraphCursorCache.evictAll();
		}
		if (this.curPage.getState() != LayoutState.nothingToPaint) {
			this.curPage.lines.clear();
			if (!this.curPage.start.isEmpty()) {
				this.curPage.start.rebuild();
				this.curPage.end.reset();
				this.curPage.setState(LayoutState.startIsKnown);
			} else if (!this.curPage.end.isEmpty()) {
				this.curPage.end.rebuild();
				this.curPage.start.reset();
				this.curPage.setState(LayoutState.endIsKnown);
			}
		}
		this.layoutCache.evictAll();
	}

	private Point cursorPoint(PageState pageState, Side side, boolean z) {
		// Cursors sit at the vertical middle of the selection's edge elements, at the left edge of
		// the first and the right edge of the last; a blocked side has none.
		if (side == null) {
			return null;
		}
		if (z && side == this.selectionHelper.getActiveSide()) {
			return this.selectionHelper.getActivePoint();
		}
		if (side == Side.left) {
			if (this.selectionHelper.isLeftBlocked(pageState)) {
				return null;
			}
			PositionedElement leftCursor = this.selectionHelper.getLeftCursor(pageState);
			if (leftCursor != null) {
				return new Point(leftCursor.left, (leftCursor.top + leftCursor.bottom) / 2);
			}
		} else {
			if (this.selectionHelper.isRightBlocked(pageState)) {
				return null;
			}
			PositionedElement rightCursor = this.selectionHelper.getRightCursor(pageState);
			if (rightCursor != null) {
				return new Point(rightCursor.right, (rightCursor.top + rightCursor.bottom) / 2);
			}
		}
		return null;
	}

	/**
	 * Selects the word at the point; false when there is none.
	 */
	public boolean selectWordAt(int x, int y) {
		HitTarget hit = findElementWithFilter(x, y, HitTarget.forTypes(WordPosition.class));
		if (hit == null) {
			return false;
		}
		this.selectionHelper.set(hit.getFirstElement(), hit.getLastElement());
		return true;
	}

	public boolean hasTextSelection() {
		return !this.selectionHelper.isEmpty();
	}

	/**
	 * The start of the selection, null without one.
	 */
	public Position getSelectionStart() {
		return this.selectionHelper.getStartPosition();
	}

	/**
	 * Ends the dragging of a selection cursor; false when none was dragged.
	 */
	public boolean releaseCursor() {
		if (!hasCursor()) {
			return false;
		}
		resetSelection();
		return true;
	}

	public boolean isSelectionStarted() {
		return this.selectionHelper.isStarted();
	}

	public SelectionMove moveSelectionCursorTo(Side side, int i, int i2) {
		// The finger y is shifted up by half the cursor image height before the cursor position is
		// stored.
		this.selectionHelper.setCursorInMovement(side, i, i2 - this.host.getSelectionCursor().getHeight() / 2);
		return getSelectionMove(i, i2);
	}

	public synchronized boolean gotoSearchResultFromPageStart() {
		TextCursor textCursor = this.curPage.start;
		// A result at the page start itself counts, unlike gotoNextSearchResult, which searches
		// from the page end.
		return !textCursor.isEmpty() && moveToTextPosition(getNextSearchResult(textCursor.getPosition()));
	}

	public HitTarget findRegionNear(SearchDirection searchDirection, HitTarget.Filter filter) {
		return this.curPage.elements.findNear(getHighlightedRegion(), searchDirection, filter);
	}

	public Highlight findHighlightAtPoint(int i, int i2) {
		HitTarget target = findElementAtPoint(i, i2);
		if (target == null) {
			return null;
		}
		synchronized (this.highlights) {
			// Only entries with a valid background match, and highlights are checked before
			// decorations.
			for (Highlight candidate : (Set<Highlight>) this.highlights) {
				if (ColorUtils.isValid(candidate.getBackgroundColor()) && candidate.matchesTarget(target)) {
					return candidate;
				}
			}
		}
		synchronized (this.decorations) {
			Iterator it = this.decorations.iterator();
			while (it.hasNext()) {
				Highlight candidate = (Highlight) it.next();
				if (ColorUtils.isValid(candidate.getBackgroundColor()) && candidate.matchesTarget(target)) {
					return candidate;
				}
			}
		}
		return null;
	}

	public synchronized void turnPage(PageSide pageSide) {
		switch (pageSide) {
			case previous: {
				// Rotates the slots; the old next slot is reused as the empty previous page.
				PageState swap = this.nextPage;
				this.nextPage = this.curPage;
				this.curPage = this.prevPage;
				this.prevPage = swap;
				this.prevPage.clear();
				// A never-laid-out new current page is anchored by laying out the old current page
				// and ending the new one at its start.
				if (this.curPage.getState() == LayoutState.nothingToPaint) {
					refreshPage(this.nextPage);
					this.curPage.end.setFrom(this.nextPage.start);
					this.curPage.setState(LayoutState.endIsKnown);
					break;
				}
				// If the new current end no longer meets the next page start, the next page is
				// rebuilt from that end.
				if (!this.curPage.end.isEmpty() && !this.nextPage.start.isEmpty() && !this.curPage.end.samePositionAs(this.nextPage.start)) {
					this.nextPage.clear();
					this.nextPage.start.setFrom(this.curPage.end);
					this.nextPage.setState(LayoutState.startIsKnown);
				}
				break;
			}
			case next: {
				PageState swap = this.prevPage;
				this.prevPage = this.curPage;
				this.curPage = this.nextPage;
				this.nextPage = swap;
				this.nextPage.clear();
				// A new current page that was never laid out starts at the old current page's end;
				// a ready one lets the next page start at its end right away.
				switch (this.curPage.getState()) {
					case nothingToPaint:
						refreshPage(this.prevPage);
						this.curPage.start.setFrom(this.prevPage.end);
						this.curPage.setState(LayoutState.startIsKnown);
						getPageInfo(true);
						return;
					case ready:
						this.nextPage.start.setFrom(this.curPage.end);
						this.nextPage.setState(LayoutState.startIsKnown);
						getPageInfo(true);
						return;
					default:
						getPageInfo(true);
						return;
				}
			}
			default:
				break;
		}
		getPageInfo(true);
	}

	public Highlight findHighlightOfType(Position position, Class cls) {
		if (position == null) {
			return null;
		}
		synchronized (this.highlights) {
			Iterator it = this.highlights.iterator();
			while (it.hasNext()) {
				Highlight candidate = (Highlight) it.next();
				// The range is half open, so a position equal to the end is outside.
				if (cls.isInstance(candidate) && candidate.getStartPosition().compareTo(position) <= 0 && position.compareTo(candidate.getEndPosition()) < 0) {
					return (Highlight) cls.cast(candidate);
				}
			}
		}
		return null;
	}

	public void setHighlight(RangePosition rangePosition) {
		this.highlight = rangePosition;
	}

	public void setHighlightFromElement(HitTarget hitTarget) {
		setHighlight(hitTarget != null ? hitTarget.range : null);
	}

	public synchronized boolean gotoNextSearchResult() {
		TextCursor textCursor = this.curPage.end;
		return !textCursor.isEmpty() && moveToTextPosition(getNextSearchResult(textCursor.getPosition()));
	}

	public String getPageKey(PageSide pageSide, int i) {
		return buildCacheKey(pageFor(pageSide).getKey(), i);
	}

	public synchronized boolean gotoPreviousSearchResult() {
		TextCursor textCursor = this.curPage.start;
		return !textCursor.isEmpty() && moveToTextPosition(getPreviousSearchResult(textCursor.getPosition()));
	}

	public ImageRect getImageRect() {
		return this.curPage.imageRect;
	}

	public HitTarget findElementAtPoint(int i, int i2) {
		return findElementWithFilter(i, i2, hitTarget -> true);
	}

	public PagesInfo getPageInfo(boolean z) {
		// Recomputes under the lock only when asked; otherwise returns the last value, which is
		// null after invalidate or setModel.
		if (z) {
			synchronized (this) {
				this.pagesInfo = computePageInfo();
			}
		}
		return this.pagesInfo;
	}

	public HitTarget findElementWithFilter(int i, int i2, HitTarget.Filter filter) {
		// Uses the system edge slop as hit tolerance.
		return this.curPage.elements.find(i, i2, ViewConfiguration.get(this.host.getContext()).getScaledEdgeSlop(), filter);
	}

	public synchronized PagesInfo computePageInfo() {
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size != 0) {
			TextIndex pageCursor = bookText.getPageIndex();
			// A page index in the model wins; a start cursor at its paragraph's end counts as the
			// next paragraph.
			if (pageCursor != null && pageCursor.pagesCount() > 0) {
				TextCursor startCursor = getStartCursor();
				int paragraphIndex = startCursor.getParagraphIndex() + (startCursor.isAtParagraphEnd() ? 1 : 0);
				return new PagesInfo(pageCursor.getPage(paragraphIndex), pageCursor.pagesCount());
			}
			// Otherwise pages are estimated: at the book end the page is the last one, and any
			// other page is found from its end offset.
			ensureLayout();
			if (this.curPage.end.isAtBookEnd()) {
				return new PagesInfo(this.totalPages, this.totalPages);
			}
			return new PagesInfo(pageForOffset(getPageEndOffset(PageSide.current)), this.totalPages);
		}
		return null;
	}

	PageElements.HitResult findTextElementAt(int i, int i2, HitTarget.Filter filter) {
		DrawState drawState = newDrawState();
		return this.curPage.elements.findHitResult(i, i2, drawState.getHitTolerance(i), filter);
	}

	public Side getClosestSide(int i, int i2) {
		return getSide(i, i2, Float.MAX_VALUE);
	}

	/**
	 * Without z, layout is not forced, and any failure gives page 1, for example when pageSpans is
	 * still empty.
	 */
	public int getPageNumberAt(int i, boolean z) {
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size != 0) {
			TextIndex pageCursor = bookText.getPageIndex();
			if (pageCursor != null && pageCursor.pagesCount() > 0) {
				return pageCursor.getPage(i);
			}
			// Paragraph 0 always starts page 1; without a page index other paragraphs go through
			// the estimate.
			if (i == 0) {
				return 1;
			}
			if (z) {
				synchronized (this) {
					ensureLayout();
					return pageOfParagraphStart(i);
				}
			}
			try {
				return pageOfParagraphStart(i);
			} catch (Throwable th) {
				return 1;
			}
		}
		return 1;
	}

	/**
	 * The page that shows the start of paragraph i, which is where paragraph i - 1 ends. pageForOffset
	 * counts an offset inside one of the measured first pages to that page, and elsewhere (the estimate
	 * and the measured last pages) to the page before; at a page end it gives that page, so a paragraph
	 * that starts a page is on the next one.
	 */
	private int pageOfParagraphStart(int i) {
		int start = this.textModel.getLength(i - 1);
		// Example: measured first ends [1200, 2500, 3700] and a paragraph starting at 1200 give
		// pageForOffset(1201), which is page 2.
		int measured = this.firstPageOffsets.size();
		return measured > 0 && start < (Integer) this.firstPageOffsets.get(measured - 1) ? pageForOffset(start + 1) : pageForOffset(start) + 1;
	}

	public Side getSide(int i, int i2, float f) {
		// Only applies with an enabled, non-empty selection; the nearer cursor wins if within f, a
		// squared distance, and ties go to the left.
		if (!this.selectionHelper.isEmpty() && this.selectionHelper.isEnabled()) {
			Side side = Side.left;
			float fDistanceToCursor = distanceToCursor(i, i2, side);
			Side side2 = Side.right;
			float fDistanceToCursor2 = distanceToCursor(i, i2, side2);
			if (fDistanceToCursor2 < fDistanceToCursor) {
				if (fDistanceToCursor2 <= f) {
					return side2;
				}
				return null;
			}
			if (fDistanceToCursor <= f) {
				return side;
			}
		}
		return null;
	}

	public synchronized String drawPage(Canvas canvas, PageSide pageSide, PageRenderer pageRenderer, int i) {
		// The background is painted even when there is no text.
		pageRenderer.drawBackground(canvas, this.host.getDefaultStyle());
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size != 0) {
			DrawState drawStateNewDrawStateFor = newDrawStateFor(pageRenderer);
			PageState pageState;
			switch (pageSide) {
				case previous:
					pageState = this.prevPage;
					// A neighbour that was never laid out is seeded from the current page's start
					// or end.
					if (this.prevPage.getState() == LayoutState.nothingToPaint) {
						layoutPage(drawStateNewDrawStateFor, this.curPage);
						this.prevPage.end.setFrom(this.curPage.start);
						this.prevPage.setState(LayoutState.endIsKnown);
					}
					break;
				case next:
					pageState = this.nextPage;
					if (this.nextPage.getState() == LayoutState.nothingToPaint) {
						layoutPage(drawStateNewDrawStateFor, this.curPage);
						this.nextPage.start.setFrom(this.curPage.end);
						this.nextPage.setState(LayoutState.startIsKnown);
					}
					break;
				default:
					pageState = this.curPage;
					break;
			}
			// Element positions are rebuilt on every draw by the layoutLine pass below.
			pageState.elements.clear();
			layoutPage(drawStateNewDrawStateFor, pageState);
			if (!pageState.start.isEmpty() && !pageState.end.isEmpty()) {
				// When the current page is drawn at a nonzero offset i, the next page is laid out
				// too and its lines appended so the space below can show them; lines past the page
				// bottom are left out.
				boolean z = pageSide == PageSide.current && i != 0 && !pageState.end.isAfterLastElement();
				if (z) {
					this.nextPage.start.setFrom(this.curPage.end);
					this.nextPage.setState(LayoutState.startIsKnown);
					layoutPage(drawStateNewDrawStateFor, this.nextPage);
				}
				String key = pageState.getKey();
				if (key == null) {
					return null;
				}
				ArrayList arrayList;
				if (z) {
					arrayList = new ArrayList(pageState.lines);
					arrayList.addAll(this.nextPage.lines);
				} else {
					arrayList = pageState.lines;
				}
				// iArr[n] holds the element count after n lines, so line n's elements run from
				// iArr[n] to iArr[n + 1]; iArr[0] stays 0.
				int[] iArr = new int[arrayList.size() + 1];
				int x = getLeftMargin();
				int y = getTopMargin() + i;
				int size = arrayList.size();
				LineLayout previousLine = null;
				int index = 0;
				int lineCount = 0;
				int column = 0;
				while (index < size) {
					LineLayout lineLayout = (LineLayout) arrayList.get(index);
					index++;
					int nextY = y + lineLayout.heightAfter(previousLine) + lineLayout.descent + lineLayout.trailingGap;
					if (z && nextY > getTopMargin() + pageState.getHeight()) {
						break;
					}
					layoutLine(drawStateNewDrawStateFor, pageState, lineLayout, previousLine, x, y, column);
					lineCount++;
					iArr[lineCount] = pageState.elements.size();
					// After splitIndex lines the second column starts back at the top, one column
					// width plus spacing to the right.
					if (lineCount == pageState.splitIndex) {
						y = getTopMargin() + i;
						x += pageState.getWidth() + getColumnSpacing();
						column = 1;
					} else {
						y = nextY;
					}
					previousLine = lineLayout;
				}
				// The painting pass repeats the same y steps; x is not tracked because element
				// positions are already absolute.
				List listCollectElements = collectElements(pageState, false);
				getLeftMargin();
				int i6 = getTopMargin() + i;
				LineLayout previousLine2 = null;
				int index2 = 0;
				int i7 = 0;
				while (index2 < size) {
					LineLayout lineLayout2 = (LineLayout) arrayList.get(index2);
					index2++;
					int lineBottom = i6 + lineLayout2.heightAfter(previousLine2) + lineLayout2.descent;
					i6 = lineLayout2.trailingGap + lineBottom;
					if (z && i6 > getTopMargin() + pageState.getHeight()) {
						break;
					}
					// A TextPainter draws straight onto the canvas; other renderers paint each
					// line into a bitmap placed at the line bounds.
					if (drawStateNewDrawStateFor.renderer instanceof TextPainter) {
						drawElements(canvas, drawStateNewDrawStateFor, pageState, listCollectElements, lineLayout2, iArr[i7], iArr[i7 + 1]);
					} else {
						PageState drawnPage = pageState;
						int drawnIndex = i7;
						Bitmap bitmap = lineLayout2.renderBitmap(canvas2 -> drawLineBitmap(drawStateNewDrawStateFor, drawnPage, listCollectElements, lineLayout2, iArr, drawnIndex, canvas2));
						if (bitmap != null) {
							Rect bounds = lineLayout2.bounds;
							canvas.drawBitmap(bitmap, bounds.left, bounds.top, this.paint);
						}
					}
					i7++;
					if (i7 == pageState.splitIndex) {
						i6 = getTopMargin() + i;
						pageState.getWidth();
						getColumnSpacing();
					}
					previousLine2 = lineLayout2;
				}
				// Highlights are drawn over the text: background first, then recoloured words.
				for (Highlight visibleHighlight : (List<Highlight>) listCollectElements) {
					drawElementBackground(canvas, pageRenderer, pageState, visibleHighlight);
					drawHighlightedText(canvas, pageRenderer, pageState, visibleHighlight);
				}
				// The page-image rect is updated only for a draw without offset.
				if (i == 0) {
					pageState.imageRect = findImageRect(pageState, drawStateNewDrawStateFor);
				}
				return buildCacheKey(key, i);
			}
			return null;
		}
		return null;
	}

	public synchronized int getLineTopInPage() {
		refreshPage(this.curPage);
		if (this.curPage.getState() != LayoutState.ready) {
			return -1;
		}
		ArrayList arrayList = this.curPage.lines;
		// Adds up lines, overlapping each trailing gap with the next line's leading gap, until the
		// first visible line and returns the total through that line; -1 when no line is visible
		// or layout did not finish.
		int i = 0;
		int i2 = 0;
		while (i < arrayList.size()) {
			LineLayout lineLayout = (LineLayout) arrayList.get(i);
			i2 += lineLayout.height + lineLayout.trailingGap + lineLayout.descent;
			i++;
			if (i < arrayList.size()) {
				i2 -= Math.max(0, Math.min(lineLayout.trailingGap, ((LineLayout) arrayList.get(i)).leadingGap));
			}
			if (lineLayout.visible) {
				return i2;
			}
		}
		return -1;
	}

	public void drawPageElements(Canvas canvas, PageSide pageSide) {
		PageRenderer pageRendererCreatePageRenderer = this.host.createPageArea();
		PageState pageState = pageFor(pageSide);
		// Overlay order: outline of the highlighted region, selection background and text plus
		// both cursors when enabled, then decoration backgrounds.
		HitTarget region = highlightedRegionOf(pageState);
		if (region != null) {
			pageRendererCreatePageRenderer.setLineColor(getHighlightingColor());
			region.getOutline().draw(canvas, pageRendererCreatePageRenderer, 1);
		}
		if (this.selectionHelper.isVisibleIn(pageState)) {
			drawElementBackground(canvas, pageRendererCreatePageRenderer, pageState, this.selectionHelper);
			drawHighlightedText(canvas, pageRendererCreatePageRenderer, pageState, this.selectionHelper);
			if (this.selectionHelper.isEnabled()) {
				drawCursor(canvas, pageState, true);
				drawCursor(canvas, pageState, false);
			}
		}
		for (Highlight decoration : (List<Highlight>) collectElements(pageState, true)) {
			drawElementBackground(canvas, pageRendererCreatePageRenderer, pageState, decoration);
		}
	}

	public Position getFirstElementPosition() {
		// Falls back to the start cursor when the page has no positioned elements yet.
		PositionedElement first = this.curPage.elements.getFirstElement();
		if (first != null) {
			return new FixedPosition(first);
		}
		return new FixedPosition(getStartCursor());
	}

	public TextCursor getEndCursor() {
		// Lays out lazily; the page's own cursor is returned, so callers share it.
		if (this.curPage.end.isEmpty()) {
			refreshPage(this.curPage);
		}
		return this.curPage.end;
	}

	public synchronized void refreshPageFor(PageSide pageSide) {
		refreshPage(pageFor(pageSide));
	}

	public long getSelectionForegroundColor() {
		return this.host.getDefaultStyle().selectionForeground.getLong();
	}

	public synchronized void resetAndRefresh() {
		this.prevPage.clear();
		this.nextPage.clear();
		refreshPage(this.curPage);
	}

	public long getSelectionBackgroundColor() {
		return this.host.getDefaultStyle().selectionBackground.getLong();
	}

	public BookText getTextModel() {
		return this.textModel;
	}

	public TextPosition getNextSearchResult(TextPosition position) {
		TextPosition result = null;
		if (position != null && !this.searchResults.isEmpty()) {
			synchronized (this.searchResults) {
				// A miss returns -p-1 for insertion point p, so the entry at that index is the
				// first at or after position. Example: results A < B < C and position B give B.
				int iBinarySearch = Collections.binarySearch(this.searchResults, position);
				if (iBinarySearch < 0) {
					iBinarySearch = -iBinarySearch - 1;
				}
				if (iBinarySearch < this.searchResults.size()) {
					result = (TextPosition) this.searchResults.get(iBinarySearch);
				}
			}
			return result;
		}
		return null;
	}

	public HitTarget getHighlightedRegion() {
		return highlightedRegionOf(this.curPage);
	}

	public TextPosition getPreviousSearchResult(TextPosition position) {
		TextPosition result = null;
		if (position != null && !this.searchResults.isEmpty()) {
			synchronized (this.searchResults) {
				int iBinarySearch = Collections.binarySearch(this.searchResults, position);
				if (iBinarySearch < 0) {
					iBinarySearch = -iBinarySearch - 1;
				}
				// The entry before that index is strictly before position: position B gives A, and
				// position A gives null.
				if (iBinarySearch > 0) {
					result = (TextPosition) this.searchResults.get(iBinarySearch - 1);
				}
			}
			return result;
		}
		return null;
	}

	public void resetSelection() {
		this.selectionHelper.reset();
	}

	public Range getProgress() {
		PagesInfo info = getPageInfo(true);
		if (info != null) {
			return Range.of(info.current, info.total);
		}
		return null;
	}

	public boolean removeHighlights(Class cls) {
		boolean removed;
		synchronized (this.highlights) {
			Iterator it = this.highlights.iterator();
			removed = false;
			while (it.hasNext()) {
				if (cls.isInstance((Highlight) it.next())) {
					it.remove();
					// Only highlight removals change cacheVersion; decoration removals just report
					// true.
					this.cacheVersion += 1L;
					removed = true;
				}
			}
		}
		synchronized (this.decorations) {
			Iterator it = this.decorations.iterator();
			while (it.hasNext()) {
				if (cls.isInstance((Highlight) it.next())) {
					it.remove();
					removed = true;
				}
			}
		}
		return removed;
	}

	public void addHighlight(Highlight highlight) {
		// Decorations go to their own set without touching cacheVersion.
		if (highlight instanceof Highlight.Decoration) {
			this.decorations.add(highlight);
			return;
		}
		this.highlights.add(highlight);
		this.cacheVersion += 1L;
	}

	public long getHighlightingColor() {
		return this.host.getDefaultStyle().highlightBackground.getLong();
	}

	int getBottomMargin() {
		return this.host.getBottomInset();
	}

	public PageRenderer.BlendMode getDrawMode() {
		if (DisplayPreferences.instanceFor(this.host.getContext()).profileEnabled.isEnabled()) {
			return this.host.getDefaultStyle().getHighlightMode();
		}
		return PageRenderer.BlendMode.none;
	}

	public Side getCursorSide() {
		return this.selectionHelper.getActiveSide();
	}

	public int search(String str) {
		this.searchResults.clear();
		// An empty query only clears results. The result list is shared with cursorCache, so pages
		// and caches are reset afterward.
		if (this.textModel != null && str.length() != 0) {
			this.searchResults.addAll(this.textModel.search(str, true));
			resetPages();
			return this.searchResults.size();
		}
		return 0;
	}

	int getRightMargin() {
		return this.host.getRightInset();
	}

	public SelectionInfo getSelectionInfo() {
		Highlight selection = this.selectionHelper;
		if (selection == null) {
			return null;
		}
		Position startPosition = selection.getStartPosition();
		Position endPosition = selection.getEndPosition();
		if (startPosition != null && endPosition != null) {
			SelectionBuilder selectionBuilder = new SelectionBuilder(this);
			selectionBuilder.setRange(startPosition, endPosition);
			if (this.host.isHorizontalScrollMode()) {
				return new SelectionInfo(startPosition, endPosition, selection.getColumnOutline(this.curPage, 0).getBounds(), selection.getColumnOutline(this.curPage, 1).getBounds(), selectionBuilder.build());
			}
			return new SelectionInfo(startPosition, endPosition, selection.getPageOutline(this.curPage).getBounds(), selectionBuilder.build());
		}
		return null;
	}

	public long getHighlightingForegroundColor() {
		return this.host.getDefaultStyle().highlightForeground.getLong();
	}

	public synchronized void setModel(BookText bookText, Position position) {
		// Setting the same book id again, or null when none is set, changes nothing, so the
		// position is kept.
		if (bookText == null) {
			if (this.textModel == null) {
				return;
			}
		} else {
			BookText current = this.textModel;
			if (current != null && Intrinsics.areEqual(bookText.bookId, current.bookId)) {
				return;
			}
		}
		this.layoutCache.evictAll();
		// Everything tied to the old text is dropped, including highlights, search results and
		// measured pages.
		this.cursorCache = bookText != null ? new ParagraphCursorCache(bookText, this.searchResults) : null;
		this.selectionHelper.clear();
		this.highlights.clear();
		this.decorations.clear();
		this.pageSpans.clear();
		this.firstPageOffsets.clear();
		this.lastPageOffsets.clear();
		this.searchResults.clear();
		this.pagesInfo = null;
		this.textModel = bookText;
		this.curPage.clear();
		this.prevPage.clear();
		this.nextPage.clear();
		BookText bookText2 = this.textModel;
		if (bookText2 != null) {
			int paragraphsNumber = bookText2.size;
			if (paragraphsNumber > 0) {
				if (position != null) {
					int paragraphIndex = position.getParagraphIndex();
					// Out-of-range paragraph indices are clamped and then opened without the
					// position's element and offset: with 50 paragraphs, index 80 opens paragraph
					// 49.
					int iMax = Math.max(0, Math.min(paragraphsNumber - 1, paragraphIndex));
					this.curPage.setCursor((ParagraphCursor) this.cursorCache.get(iMax));
					if (paragraphIndex == iMax) {
						this.curPage.moveStartCursor(paragraphIndex, position.getElementIndex(), position.getOffset());
					}
				} else {
					this.curPage.setCursor((ParagraphCursor) this.cursorCache.get(0));
				}
			}
		}
	}

	public boolean hasCursor() {
		return this.selectionHelper.getCursorState() != null;
	}

	public TextCursor getStartCursor() {
		if (this.curPage.start.isEmpty()) {
			refreshPage(this.curPage);
		}
		return this.curPage.start;
	}

	public boolean hasNextSearchResult() {
		TextCursor textCursor = this.curPage.end;
		return !textCursor.isEmpty() && getNextSearchResult(textCursor.getPosition()) != null;
	}

	public long getDefaultColor(TextStyle style) {
		byte type = style.hyperlink.type;
		boolean visited = false;
		// For hyperlink types 1 and 2 a bookmark with the link's id selects the visited colour.
		if (type == 1 || type == 2) {
			BookmarkStore store = this.host.getOpenedBookState();
			if (store != null && store.hasBookmark(style.hyperlink.id)) {
				visited = true;
			}
		}
		return style.getColor(this.host.getDefaultStyle(), visited);
	}

	public boolean hasPreviousSearchResult() {
		TextCursor textCursor = this.curPage.start;
		return !textCursor.isEmpty() && getPreviousSearchResult(textCursor.getPosition()) != null;
	}

	public long getHyperlinkColor() {
		return this.host.getDefaultStyle().hyperlinkColor.getLong();
	}

	int getColumnSpacing() {
		return ReaderDisplaySettings.instanceFor(this.host.getContext()).columnSpacing.getInt();
	}

	public boolean hasMoreText(boolean forward) {
		if (forward) {
			TextCursor textCursor = getEndCursor();
			if (textCursor != null && !textCursor.isEmpty()) {
				if (!textCursor.isAtBookEnd()) {
					return true;
				}
				// At the book end there is still more only if the page has at least two visible
				// lines, so a line scroll can move the first one off.
				ArrayList lines = this.curPage.lines;
				int size = lines.size();
				int visibleCount = 0;
				for (int i = 0; i < size; i++) {
					if (((LineLayout) lines.get(i)).visible) {
						if (visibleCount > 0) {
							return true;
						}
						visibleCount++;
					}
				}
			}
			return false;
		}
		TextCursor startCursor = getStartCursor();
		return startCursor != null && !startCursor.isEmpty() && !startCursor.isAtBookStart();
	}

	int getTopMargin() {
		return this.host.getTopInset();
	}

	public boolean canScroll(PageSide pageSide) {
		switch (pageSide) {
			case previous: {
				TextCursor textCursor = getStartCursor();
				return textCursor != null && !textCursor.isEmpty() && !textCursor.isAtBookStart();
			}
			case next: {
				TextCursor textCursor2 = getEndCursor();
				return textCursor2 != null && !textCursor2.isEmpty() && !textCursor2.isAtBookEnd();
			}
			// The current page always counts as scrollable.
			default:
				return true;
		}
	}

	public synchronized boolean showHighlight(Highlight highlight) {
		this.prevPage.clear();
		this.nextPage.clear();
		boolean z;
		if (this.curPage.start.isEmpty()) {
			refreshPage(this.curPage);
			z = true;
		} else {
			z = false;
		}
		if (this.curPage.start.isEmpty()) {
			return false;
		}
		// If not visible, layout restarts at the beginning of the highlight's paragraph and
		// scrolls forward page by page until it is.
		if (!highlight.isVisibleIn(this.curPage)) {
			gotoPosition(highlight.getStartPosition().getParagraphIndex(), 0, 0);
			refreshPage(this.curPage);
		}
		if (this.curPage.end.isEmpty()) {
			refreshPage(this.curPage);
		}
		while (!highlight.isVisibleIn(this.curPage)) {
			startScroll(true, 0, 0);
			refreshPage(this.curPage);
			z = true;
		}
		if (z && this.curPage.start.isEmpty()) {
			refreshPage(this.curPage);
		}
		return z;
	}

	public synchronized void startScroll(boolean forward, int scrollType, int amount) {
		// Only records the request, and only for a ready page; the move happens at the next layout
		// of the current page using the scroll type and amount.
		refreshPage(this.curPage);
		this.prevPage.clear();
		this.nextPage.clear();
		if (this.curPage.getState() == LayoutState.ready) {
			this.curPage.setState(forward ? LayoutState.toScrollForward : LayoutState.toScrollBack);
			this.scrollType = scrollType;
			this.scrollAmount = amount;
		}
	}

	public synchronized int getPageEndOffset(PageSide pageSide) {
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size != 0) {
			PageState pageState = pageFor(pageSide);
			refreshPage(pageState);
			// A missing end falls back to one before the total length, and the result is at least
			// 1.
			int iPixelOffsetOf = pixelOffsetOf(pageState.end);
			if (iPixelOffsetOf == -1) {
				BookText bookText2 = this.textModel;
				iPixelOffsetOf = bookText2.getLength(bookText2.size - 1) - 1;
			}
			return Math.max(1, iPixelOffsetOf);
		}
		return 0;
	}

	public synchronized int getTotalTextLength() {
		BookText bookText = this.textModel;
		if (bookText != null) {
			int paragraphsNumber = bookText.size;
			if (paragraphsNumber != 0) {
				// The last paragraph's running end offset is the total; without text the result is
				// 1.
				return bookText.getLength(paragraphsNumber - 1);
			}
		}
		return 1;
	}

	public synchronized void gotoPage(int i) {
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size != 0) {
			TextIndex pageCursor = bookText.getPageIndex();
			if (pageCursor != null && pageCursor.pagesCount() > 0) {
				gotoPosition(pageCursor.getParagraphForPage(i), 0, 0);
				return;
			}
			// Page 1 goes to the very start of the book unless the page already begins there.
			if (i == 1) {
				resetAndRefresh();
				TextCursor startCursor = getStartCursor();
				if (!startCursor.isEmpty() && (!startCursor.isAtParagraphStart() || startCursor.getParagraphIndex() != 0)) {
					gotoPosition(0, 0, 0);
					resetAndRefresh();
				}
				return;
			}
			ensureLayout();
			// Finds the last span whose firstPage is at most i - 1 and estimates an offset: a span
			// with firstPage 6 at offset 5000, textPerPage 1000 and page 9 give 7000.
			PageSpan pageSpan = new PageSpan(0, 0, 0, 0);
			pageSpan.firstPage = i - 1;
			int iBinarySearch = Collections.binarySearch(this.pageSpans, pageSpan, new Comparator<PageSpan>() {
				private int compareByPage(PageSpan pageSpan2, PageSpan pageSpan3) {
					return pageSpan2.firstPage - pageSpan3.firstPage;
				}

				@Override
				public int compare(PageSpan pageSpan2, PageSpan pageSpan3) {
					return compareByPage(pageSpan2, pageSpan3);
				}
			});
			PageSpan pageSpan2 = (PageSpan) this.pageSpans.get(iBinarySearch < 0 ? Math.max(0, -iBinarySearch - 2) : iBinarySearch);
			int iRound = pageSpan2.startOffset + Math.round((i - pageSpan2.firstPage - 1) * this.textPerPage);
			int iAlignParagraphIndex = this.textModel.findLengthIndex(iRound);
			// Offset within the found paragraph; when positive the cursor goes to that paragraph's
			// end.
			int paragraphEnd = iRound - this.textModel.getLength(iAlignParagraphIndex - 1);
			refreshPage(this.curPage);
			TextCursor textCursor = new TextCursor(this.curPage.end);
			textCursor.setParagraphIndex(iAlignParagraphIndex);
			if (paragraphEnd > 0) {
				textCursor.setPosition(textCursor.getParagraph().getElementCount(), 0);
			}
			// The cursor then steps element by element until pageForOffset reports page i or the
			// text runs out.
			int iPageForOffset = pageForOffset(pixelOffsetOf(textCursor));
			if (iPageForOffset < i) {
				for (; iPageForOffset < i && textCursor.stepForward(); iPageForOffset = pageForOffset(pixelOffsetOf(textCursor))) {
				}
			} else if (iPageForOffset > i) {
				for (; iPageForOffset > i && textCursor.stepBackward(); iPageForOffset = pageForOffset(pixelOffsetOf(textCursor))) {
				}
			}
			// That position becomes the page end; an empty result scrolls back a page.
			this.curPage.moveEndCursor(textCursor.getParagraphIndex(), textCursor.getElementIndex(), textCursor.getOffset());
			this.prevPage.clear();
			this.nextPage.clear();
			refreshPage(this.curPage);
			if (this.curPage.isEmptyPage()) {
				startScroll(false, 0, 0);
			}
		}
	}

	public TextCursor openCursorAt(Position position) {
		TextCursor textCursor = null;
		if (position == null) {
			return null;
		}
		ParagraphCursorCache paragraphCursorCache = this.cursorCache;
		BookText bookText = this.textModel;
		if (paragraphCursorCache != null && bookText != null) {
			int paragraphIndex = position.getParagraphIndex();
			// An out-of-range paragraph index gives null.
			if (paragraphIndex >= 0 && paragraphIndex < bookText.size) {
				textCursor = new TextCursor(getParagraphCursor(paragraphIndex));
				textCursor.moveToPosition(position);
			}
		}
		return textCursor;
	}

	public void reset() {
		resetPages();
		// Also forgets the measured page offsets so ensureLayout re-measures; the spans are kept.
		this.firstPageOffsets.clear();
		this.lastPageOffsets.clear();
	}

	public synchronized void gotoPosition(int i, int i2, int i3) {
		BookText bookText = this.textModel;
		if (bookText != null && bookText.size > 0) {
			this.curPage.moveStartCursor(i, i2, i3);
			this.prevPage.clear();
			this.nextPage.clear();
			refreshPage(this.curPage);
			// If nothing shows from there the page scrolls forward.
			if (this.curPage.isEmptyPage()) {
				startScroll(true, 0, 0);
			}
		}
	}

	public boolean removeRangeHighlights() {
		return removeHighlights(RangeHighlight.class);
	}

	public synchronized void moveToCursor(Position position) {
		if (position != null) {
			gotoPosition(position.getParagraphIndex(), position.getElementIndex(), position.getOffset());
		}
	}

	public boolean clearSearchResults() {
		if (this.searchResults.isEmpty()) {
			return false;
		}
		this.searchResults.clear();
		resetPages();
		return true;
	}

	public boolean hasSearchResults() {
		return !this.searchResults.isEmpty();
	}

	public boolean clearSelection() {
		return this.selectionHelper.clear();
	}

	public boolean hasVisibleElementsBetween(Position position, Position position2) {
		// Order-insensitive, and equal positions give false; steps element by element from the
		// earlier position up to, not including, the later one.
		int iCompareTo = position.compareTo(position2);
		if (iCompareTo == 0) {
			return false;
		}
		if (iCompareTo > 0) {
			Position swap = position2;
			position2 = position;
			position = swap;
		}
		TextCursor textCursor = openCursorAt(position);
		while (textCursor.compareTo(position2) < 0) {
			ParagraphElement element = textCursor.currentElement();
			if ((element instanceof WordElement) || (element instanceof ImageElement) || (element instanceof BoxElement) || (element instanceof ShapeElement)) {
				return true;
			}
			textCursor.stepForward();
		}
		return false;
	}

	public void clearHighlight() {
		this.highlight = null;
	}

	public void highlightRange(Position position, Position position2) {
		// Only one range highlight is kept at a time.
		removeHighlights(RangeHighlight.class);
		addHighlight(new RangeHighlight(this, position, position2));
	}

	ParagraphCursor getParagraphCursor(int i) {
		return (ParagraphCursor) this.cursorCache.get(i);
	}

	public DisplayPreferences.Mode getDisplayMode() {
		return (DisplayPreferences.Mode) DisplayPreferences.instanceFor(this.host.getContext()).mode.getEnum();
	}

	public synchronized void invalidate() {
		// The next layout of the current page skips its page-info update, and getPageInfo(false)
		// returns null until something recomputes it.
		this.skipRepaint = true;
		this.pagesInfo = null;
	}

	public boolean isPointInSelection(int i, int i2) {
		return this.selectionHelper.contains(i, i2);
	}

	public boolean shouldInvertColors() {
		return DisplayPreferences.instanceFor(this.host.getContext()).invertColors.isEnabled() && !this.host.getDefaultStyle().isDarkBackground();
	}

	public SelectionMove getSelectionMove(int i, int i2) {
		return this.selectionHelper.getMove(this.curPage, i, i2);
	}

	int getLeftMargin() {
		return this.host.getLeftInset();
	}
}
