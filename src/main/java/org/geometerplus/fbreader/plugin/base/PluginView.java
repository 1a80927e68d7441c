/*
 * Shows the pages of a document held by a PageHost inside an Android page view. Each page is drawn
 * from a bitmap cache, with highlights, search hits, selections, text marks and bookmark colours
 * layered on top. Zoom is kept as a scale plus a fixed point in ZoomState. Page changes made
 * through goToPage, goToPosition and syncPageWithCursor end in switchToPage, which reruns one
 * refresh sequence: updateZoom, clampScrollPosition, bitmap invalidation and selection rects.
 * Search answers are memoised per page in a map, and bookmarks are stored through LibraryClient. A
 * single shared background executor prefetches the neighbouring page bitmaps after the current one
 * is drawn.
 */
package org.geometerplus.fbreader.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.graphics.BlendModeCompat;

import render.pages.PageHost;
import render.pages.BookIndex;
import render.pages.PageBase;

import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.fonts.RectRegion;

import features.FeatureSettings;

import org.zenvovel.widget.Footer;

import app.selection.CopyShareClickListener;
import app.selection.TextSelection;



import org.zenvovel.book.Book;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.extras.info.InfoViewHelper;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.tts.tts.TtsBookState;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.PageBitmapCache;
import org.zenvovel.widget.Footer;
import org.zenvovel.widget.GestureHandler;
import org.zenvovel.widget.AnimationProvider;
import org.zenvovel.widget.PageView;

import geometry.LinkArea;
import geometry.Link;
import entity.TextElement;

import paging.PageTurningSettings;

import pluginfooter.PluginFooter;


import app.actions.ReaderActivityBase;
import reader.UndoHelper;

import app.toolbar.ToolbarHelper;

import overlay.OverlayRenderer;
import app.ui.popup.PopupHelper;

import settings.SettingsRepository;
import app.reader.display.ReaderDisplaySettings;

import position.TextPosition;
import pages.PageSnapshot;
import model.FixedPosition;


import toc.TocTree;
import toc.TextModel;

import util.ViewFinder;
import util.ColorUtils;
import util.PageSide;

import zoom.ZoomMode;
import zoom.ZoomState;

public final class PluginView extends PageView
		implements TtsBookState.Listener {

	/**
	 * One background thread shared by every PluginView, so prefetch jobs queued from
	 * drawStaticPage run one after another in the order they were submitted.
	 */
	public static final ExecutorService executor = Executors
			.newSingleThreadExecutor();

	/**
	 * Built lazily by getFooter and set back to null whenever the colour profile stops asking for
	 * a footer.
	 */
	private Footer footer = null;
		
	/**
	 * Only stored and read back here; changing it through setPageNumbersVisible clears the bitmap
	 * cache so that pages are rendered again.
	 */
	private boolean showPageNumbers = true;

	/**
	 * Overlay switches read at the end of onDraw: the overlap grid of drawIntersectionGrid and the
	 * page outline of drawPageBorders. Their setters post a redraw.
	 */
	private boolean drawIntersections = false;
	private boolean drawBorders = false;

	/**
	 * Shared by all instances; drawMarkRects uses it to redraw page pixels inverted inside a mark
	 * when DIFFERENCE blending is unavailable.
	 */
	private static final Paint invertPaint = createInvertPaint();
		
	// ******************************* //
	// *** PAGINATION & ZOOM FIELDS ** //
	// ******************************* //
	
	public static class Intersections {
		/**
		 * Overlap, in percent of the view, between successive in-page scroll positions.
		 * getNextFixedX steps by (100 - horizontal) percent of the width, so 10 moves the view by
		 * 90 percent and keeps a tenth of the previous view visible.
		 */
		public final int horizontal;
		public final int vertical;

		public Intersections(int hIntersection, int vIntersection) {
			horizontal = hIntersection;
			vertical = vIntersection;
		}
	}

	/**
	 * Starts as a host with no book until resetBook installs a real one.
	 */
	private PageHost pageCache;

	/**
	 * Mode 0 is the free zoom that pinches change; getZoomMode refreshes its percent from the
	 * current scale. updateZoom maps modes 1 to 5 to fixed rules.
	 */
	ZoomMode zoomMode = new ZoomMode(0, 100);

	private Intersections intersections = new Intersections(10, 10);

	/**
	 * scale is the zoom factor (1 means unzoomed) and fixedPoint is the page point that stays in
	 * place while zooming. The screen x of a page x is fixedPoint.x * (1 - scale) + page left
	 * offset + scale * x, as drawPageBorders and scrollToRect compute it.
	 */
	final ZoomState zoomState = new ZoomState();

	// ******************************* //
	// **** FIELDS FOR SCROLLING *** //
	// ******************************* //

	private final PointF scrollStart = new PointF();

	/**
	 * Translation used by drawMovingFrame, which also shrinks the clip by twice each value.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * True while an in-page scroll animation runs. setUpInPageScrolling sets it and resetScroll
	 * clears it. While it is set, onDraw keeps reposting frames and onTouchEvent ignores touches.
	 */
	private boolean scrolling = false;
	private boolean scrollForward = true; // Whether scrolling is forward (false means
									// backward)

	private final PointF scrollTarget = new PointF();
	/**
	 * Number of frames drawn so far in the current in-page scroll; advanceScrollAnimation stops
	 * once this step times the speed exceeds 15.
	 */
	private int scrollStep = 0;

	/**
	 * Reading order for in-page scrolling: true walks across a row before moving down, false walks
	 * down a column before moving right.
	 */
	private boolean horizontalFirst = true;

	// ******************************* //
	// **** FIELDS FOR SELECTION *** //
	// ******************************* //

	private volatile TextPosition selectionStart;
	private volatile TextPosition selectionEnd;
	private volatile boolean hasSelection;
	private volatile List selectionRects;
	/**
	 * Page that the cached selectionRects belong to, or -1 when there is none. drawSelectionRects
	 * draws them only when this page is the one being drawn.
	 */
	private volatile int selectionPage;

	/**
	 * Incremented on detach, on focus loss, on page switches and on bitmap cache clears. It is
	 * volatile, so a read on another thread sees the latest count.
	 */
	volatile long updateCounter;

	// ****************************** //
	// **** FIELDS FOR SEARCHING *** //
	// ****************************** //

	private String searchText = null;
	/**
	 * Per-page answer to whether the page contains searchText, filled lazily by the search
	 * walkers; null means no search is active.
	 */
	private volatile Map searchCache = null;
	/**
	 * Index of the hit group that setSearchWordRects scrolled to: the last group when the page was
	 * entered going backward, the first otherwise.
	 */
	private int searchHitIndex = 0;

	// ****************************** //
	// ******* CURRENT HIGHLIGHT ***** //
	// ****************************** //

	private volatile Link highlights;

	// ******************************* //
	// ****** CURRENT PAGE INDEX ***** //
	// ******************************* //

	int curPage;

	// ******************************* //
	// ********* CONSTRUCTORS ******** //
	// ******************************* //

	public PluginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectionStart = null;
		selectionEnd = null;
		hasSelection = false;
		selectionRects = Collections.EMPTY_LIST;
		selectionPage = -1;
		// A placeholder host with no book keeps pageCache non-null before resetBook runs.
		pageCache = new PageHost(this, null, null);
	}

	PageBase getCurrentPage() {
		return pageCache.getPage(curPage);
	}

	/**
	 * Joins the trimmed, non-blank texts of the elements that belong to pageIndex with single
	 * spaces. It stops once the length reaches maxLength and then cuts the result to that length.
	 * For maxLength 10 and elements "Hello" and "  world  ", it builds "Hello world" (11
	 * characters) and returns "Hello worl".
	 */
	private String buildPageSnippet(int pageIndex, int maxLength) {
		StringBuilder sb = new StringBuilder(maxLength);
		for (TextElement element : (List<TextElement>) pageCache.getTextElements(pageIndex)) {
			// getTextElements may return elements whose pageIndex differs from the requested page;
			// only those of the requested page are used.
			if (element.pageIndex != pageIndex) {
				continue;
			}
			if (element.text == null || element.text.length() == 0) {
				continue;
			}
			String text = element.text.trim();
			if (text.length() == 0) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append(' ');
			}
			sb.append(text);
			if (sb.length() >= maxLength) {
				break;
			}
		}
		if (sb.length() <= maxLength) {
			return sb.toString();
		}
		return sb.substring(0, maxLength);
	}
	
	// ******************************* //
	// ***** TOC TREE CONSTRUCTION *** //
	// ******************************* //

	public TocTree getTocTree() {
		return pageCache.getTocTree();
	}

	/**
	 * The document's table of contents, or null when it has none.
	 */
	@Override
	public TextModel getTextPosition() {
		return pageCache.getTextModel();
	}

	@Override
	public Integer getDimmingValue() {
		// Returns the zero-based current page number, the same value as getCurPageNo.
		return getCurPageNo();
	}

	@Override
	public HashMap getHighlights(TextModel minimalTree) {
		// Maps the page of each table-of-contents element to the page number after it, skipping
		// elements with no page or with page -1. An element on page 4 adds the entry 4 -> 5, and
		// two elements on the same page leave a single entry.
		HashMap chapterPageMap = new HashMap();
		Iterator iterator = minimalTree.elements.iterator();
		while (iterator.hasNext()) {
			TocTree bookmark = (TocTree) iterator.next();
			Integer page = bookmark.page;
			if (page != null && page.intValue() != -1) {
				chapterPageMap.put(bookmark.page, bookmark.page + 1);
			}
		}
		return chapterPageMap;
	}

	@Override
	protected void onPageHidden() {
		PopupHelper.hidePopup(this);
	}

	@Override
	protected void onPageReady() {
		ToolbarHelper.hide(this);
	}

	/**
	 * Smallest allowed fixedPoint.x. When the zoomed page fits the view width, x is pinned to half
	 * the padded width, which centres the page. Otherwise the value solves fixedPoint.x * (scale -
	 * 1) = left offset - left inset; for a left offset of 20, an inset of 0 and scale 2 the result
	 * is 20, putting the page's left edge at screen x 0. All four limits return 0 before the host
	 * is ready.
	 */
	float getMinFixedX() {
		if (!pageCache.isReady()) {
			return 0f;
		}
		PageBase currentPage = this.getCurrentPage();
		float pagePaddedWidth = currentPage.getSpacedWidth();
		if (zoomState.scale * pagePaddedWidth <= this.getWidth()) {
			return pagePaddedWidth / 2.0f;
		}
		return (currentPage.getLeftOffset() - this.getLeftInset())
				/ (zoomState.scale - 1.0f);
	}

	/**
	 * Largest allowed fixedPoint.x: the padded width minus (right offset - right inset) / (scale -
	 * 1). With a padded width of 800, a right offset of 20, an inset of 0 and scale 2, it is 780.
	 */
	float getMaxFixedX() {
		if (!this.pageCache.isReady()) {
			return 0f;
		}
		PageBase currentPage = this.getCurrentPage();
		float pagePaddedWidth = currentPage.getSpacedWidth();
		if (this.zoomState.scale * pagePaddedWidth <= this.getWidth()) {
			return pagePaddedWidth / 2.0f;
		}
		return pagePaddedWidth - (currentPage.getRightOffset() - this
				.getRightInset())
				/ (this.zoomState.scale - 1.0f);
	}

	/**
	 * Vertical counterpart of getMinFixedX, comparing against getMainAreaHeight and using the top
	 * offset and top inset.
	 */
	float getMinFixedY() {
		if (!this.pageCache.isReady()) {
			return 0f;
		}
		PageBase currentPage = this.getCurrentPage();
		float pagePaddedHeight = currentPage.getHeightPx();
		if (this.zoomState.scale * pagePaddedHeight <= this
				.getMainAreaHeight()) {
			return pagePaddedHeight / 2.0f;
		}
		return (currentPage.getTopOffset() - this.getTopInset())
				/ (this.zoomState.scale - 1.0f);
	}

	/**
	 * Vertical counterpart of getMaxFixedX, using the page height, the bottom offset and the
	 * bottom inset.
	 */
	float getMaxFixedY() {
		if (!this.pageCache.isReady()) {
			return 0f;
		}
		PageBase currentPage = this.getCurrentPage();
		float pagePaddedHeight = currentPage.getHeightPx();
		if (this.zoomState.scale * pagePaddedHeight <= this
				.getMainAreaHeight()) {
			return pagePaddedHeight / 2.0f;
		}
		return pagePaddedHeight - (currentPage.getBottomOffset() - this
				.getBottomInset())
				/ (this.zoomState.scale - 1.0f);
	}

	/**
	 * Next fixedPoint.x one in-page step to the right. The step is (100 - horizontal overlap)
	 * percent of the view width in screen pixels, divided by (scale - 1) to turn it into
	 * fixed-point units, and the result is capped at the maximum. For width 1000, overlap 10 and
	 * scale 2, x moves by 900. When x is already at the maximum it wraps to the minimum, which is
	 * how forward scrolling returns to the left edge for the next row.
	 */
	private float getNextFixedX() {
		float maxFixedX = getMaxFixedX();
		if (zoomState.fixedPoint.x == maxFixedX) {
			return getMinFixedX();
		}
		float xShift = getWidth() * (1.0f - intersections.horizontal * 1.0f / 100.0f);
		float xNew = zoomState.fixedPoint.x + xShift / (zoomState.scale - 1.0f);
		if (xNew > maxFixedX) {
			return maxFixedX;
		}
		return xNew;
	}

	/**
	 * Vertical twin of getNextFixedX, using the main area height and the vertical overlap; at the
	 * bottom it wraps back to the top.
	 */
	private float getNextFixedY() {
		float maxFixedY = getMaxFixedY();
		if (zoomState.fixedPoint.y == maxFixedY) {
			return getMinFixedY();
		}
		float yShift = getMainAreaHeight() * (1.0f - intersections.vertical * 1.0f / 100.0f);
		float yNew = zoomState.fixedPoint.y + yShift / (zoomState.scale - 1.0f);
		if (yNew > maxFixedY) {
			return maxFixedY;
		}
		return yNew;
	}

	/**
	 * Mirror of getNextFixedX: steps left by the same amount, stops at the minimum, and wraps to
	 * the maximum when x is already at the minimum.
	 */
	private float getPrevFixedX() {
		float minFixedX = getMinFixedX();
		if (zoomState.fixedPoint.x == minFixedX) {
			return getMaxFixedX();
		}
		float xShift = getWidth() * (1.0f - intersections.horizontal * 1.0f / 100.0f);
		float xNew = zoomState.fixedPoint.x - xShift / (zoomState.scale - 1.0f);
		if (xNew < minFixedX) {
			return minFixedX;
		}
		return xNew;
	}

	/**
	 * Vertical mirror of getPrevFixedX: steps up, stops at the top limit, and wraps to the bottom
	 * limit when y is already at the top.
	 */
	private float getPrevFixedY() {
		float minFixedY = getMinFixedY();
		if (zoomState.fixedPoint.y == minFixedY) {
			return getMaxFixedY();
		}
		float yShift = getMainAreaHeight() * (1.0f - intersections.vertical * 1.0f / 100.0f);
		float yNew = this.zoomState.fixedPoint.y - yShift / (this.zoomState.scale - 1.0f);
		if (yNew < minFixedY) {
			return minFixedY;
		}
		return yNew;
	}

	/**
	 * The edge tests compare with >= and <= against the live limits, so a fixed point pushed past
	 * a limit still counts as being at the edge.
	 */
	private boolean isAtRightEdge() {
		return this.zoomState.fixedPoint.x >= this.getMaxFixedX();
	}

	private boolean isAtLeftEdge() {
		return this.zoomState.fixedPoint.x <= this.getMinFixedX();
	}

	private boolean isAtBottomEdge() {
		return this.zoomState.fixedPoint.y >= this.getMaxFixedY();
	}

	private boolean isAtTopEdge() {
		return this.zoomState.fixedPoint.y <= this.getMinFixedY();
	}

	public Intersections getIntersections() {
		return intersections;
	}

	/**
	 * The new overlap is used by the next in-page step and by the grid that is drawn while
	 * drawIntersections is set.
	 */
	public void setIntersections(Intersections intersections) {
		this.intersections = intersections;
		postInvalidate();
	}

	public void setDrawBorders(boolean drawBorders) {
		this.drawBorders = drawBorders;
		postInvalidate();
	}

	public void setDrawIntersections(boolean drawIntersections) {
		this.drawIntersections = drawIntersections;
		postInvalidate();
	}

	/**
	 * For mode 0 this writes the current scale back into the shared ZoomMode object before
	 * returning it, so a scale of 1.5 reports percent 150. Other modes return their stored percent
	 * untouched.
	 */
	public ZoomMode getZoomMode() {
		ZoomMode mode = this.zoomMode;
		if (mode.mode == 0) {
			mode.percent = Math.round(zoomState.scale * 100.0f);
		}
		return this.zoomMode;
	}

	/**
	 * Sets the scale from the percent first, so that updateZoom can clamp or replace it according
	 * to the mode, and moves the view to the page's top-left limits. updateCurrentPageView then
	 * builds or clears the zoom tile.
	 */
	public void setZoomMode(ZoomMode zoomMode) {
		this.zoomMode = zoomMode;
		zoomState.scale = zoomMode.percent * 1.0f / 100.0f;
		zoomState.fixedPoint.set(getMinFixedX(), getMinFixedY());
		updateZoom();
		updateCurrentPageView();
		postInvalidate();
	}

	// ******************************* //
	// **** HIGHLIGHTS & SELECTION *** //
	// ******************************* //
	
	private void updateSelectionRects() {
		// Reads the volatile fields once into locals, so one pass works on a consistent pair. The
		// start's paragraph index is used as the page number and clamped to the page range. The
		// start character is clamped to 0, and the end character to at least the start, except
		// that Integer.MAX_VALUE is kept as it is. Nothing changes when there is no selection or
		// the host is not ready, so earlier rects stay until setSelection or clearSelection
		// replaces them.
		TextPosition start = this.selectionStart;
		TextPosition end = this.selectionEnd;
		if (start != null && end != null && this.hasSelection
				&& this.pageCache.isReady()) {
			int targetPageNumber = Math.max(0, Math.min(start.getParagraphIndex(),
					this.pageCache.getPageCount() - 1));
			int startCharIndex = Math.max(0, start.getCharIndex());
			int endCharIndex = end.getCharIndex() != Integer.MAX_VALUE ? Math.max(
					startCharIndex, end.getCharIndex()) : Integer.MAX_VALUE;
			this.selectionRects = this.pageCache.getTextRects(
					targetPageNumber, startCharIndex, endCharIndex);
			this.selectionPage = targetPageNumber;
		}
	}

	@Override
	public void scrollToRange(TextPosition start,
			TextPosition end, boolean hasSel, boolean targeted) {
		// Posting runs setSelection later on the view's UI thread rather than inside the caller.
		post(() -> PluginView.this.setSelection(start,
				end, hasSel, targeted));
	}

	@Override
	public void onScrollEnd() {
		// Clearing is posted to the UI thread in the same way as setting a selection.
		post(() -> PluginView.this.clearSelection());
	}

	/**
	 * Ignores null ends and calls made before the host is ready. A targeted call always jumps;
	 * otherwise the view turns only when the start lies on another page. The selection fields are
	 * set before goToPage, so the rects recomputed by the page switch already use the new range.
	 */
	private void setSelection(TextPosition startPosition,
			TextPosition endPosition, boolean hasSel, boolean targeted) {
		if (startPosition == null || endPosition == null) {
			return;
		}
		if (!pageCache.isReady()) {
			return;
		}
		this.selectionStart = startPosition;
		this.selectionEnd = endPosition;
		this.hasSelection = hasSel;
		int targetPageNumber = Math.max(0,
				Math.min(startPosition.getParagraphIndex(), pageCache.getPageCount() - 1));
		if (targeted || targetPageNumber != curPage) {
			goToPage(targetPageNumber, false);
		}
		if (hasSel) {
			updateSelectionRects();
		} else {
			selectionRects = Collections.EMPTY_LIST;
			this.selectionPage = -1;
		}
		postInvalidate();
	}

	private void drawSelectionRects(Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		// Copies the volatile list and page into locals. The rects are dropped unless
		// selectionPage resolves to the very page object being drawn, which keeps a selection off
		// the neighbouring pages that are rendered into the bitmap cache.
		List selection = selectionRects;
		int page = selectionPage;
		if (page < 0 || pageCache.getPage(page) != currentPage) {
			selection = Collections.EMPTY_LIST;
		}
		if (!selection.isEmpty()) {
			drawContext.setFillColor(getDefaultStyle().selectionBackground.getLong(),
					128);
			drawRectGroupsOf(canvas, drawContext, selection,
					currentPage);
		}
	}

	private void drawSearchResultRects(Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		// The page supplies, for the current searchText, a list whose entries are themselves lists
		// of rects. Each entry is drawn as its own set of rect groups in the selection colour at
		// alpha 128.
		List searchRectGroups = currentPage.getHighlights(this.searchText);
		if (!searchRectGroups.isEmpty()) {
			drawContext.setFillColor(getDefaultStyle().selectionBackground.getLong(),
					128);
			for (int groupIndex = 0; groupIndex < searchRectGroups.size(); groupIndex++) {
				List group = (List) searchRectGroups.get(groupIndex);
				drawRectGroupsOf(canvas, drawContext, group,
						currentPage);
			}
		}
	}

	/**
	 * Text marks come from the host's own selection, not from the selectionRects fields. They are
	 * drawn with DIFFERENCE blending when the renderer accepts that mode; otherwise drawMarkRects
	 * inverts the page pixels under each group. The start and end overlays are drawn only when the
	 * selection has those ends, at screen points mapped through the zoom state.
	 */
	private void drawTextMarks(Canvas canvas, PageRenderer drawContext) {
		PageBase currentPage = getCurrentPage();
		List rectsAbs = pageCache.getSelectionRects(curPage);
		if (!rectsAbs.isEmpty()) {
			List groups = getRectGroups(rectsAbs, currentPage);
			drawContext.setFillColor(4294967295L);
			// setBlendMode reports whether the mode took effect; the mode is reset to null right
			// after drawing so that later fills draw normally.
			if (drawContext
					.setBlendMode(BlendModeCompat.DIFFERENCE)) {
				drawRectGroups(canvas, drawContext, groups);
				drawContext.setBlendMode(null);
			} else {
				drawMarkRects(canvas, drawContext, groups);
			}
			if (this.pageCache.textSelection.hasStart()) {
				Point startPos = this.zoomState.toScreenPoint(
						this.pageCache.getSelectionStart(this.curPage), currentPage);
				this.drawOverlay(canvas, startPos, true);
			}
			if (this.pageCache.textSelection.hasEnd()) {
				PointF ep = this.pageCache.getSelectionEnd(this.curPage);
				Point endPos = this.zoomState.toScreenPoint(ep, currentPage);
				this.drawOverlay(canvas, endPos, false);
			}
		}
	}

	@Override
	public void drawOverlay(Canvas canvas, Point point, boolean start) {
		OverlayRenderer.render(this, canvas, point, start);
	}

	private void drawHighlightRects(Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		// A single read of the volatile field, so the null check and the draw see the same link.
		Link localHigh = this.highlights;
		if (localHigh != null) {
			drawContext.setFillColor(getDefaultStyle().highlightBackground.getLong(),
					128);
			drawRectGroupsOf(canvas, drawContext, localHigh.regions,
					currentPage);
		}
	}

	/**
	 * Resets every selection field to the no-selection state that the constructor sets up.
	 */
	private void clearSelection() {
		selectionStart = null;
		selectionEnd = null;
		hasSelection = false;
		selectionRects = Collections.EMPTY_LIST;
		selectionPage = -1;
		postInvalidate();
	}

	// ******************************* //
	// ****** PAGE BOOKMARKS ******** //
	// ******************************* //

	private void drawPageBookmarks(Canvas canvas,
			PageRenderer drawContext, int pageIndex) {
		// For each hyperlink area of the page, looks up the bookmark's style id in the map from
		// BookIndex.bookMap and paints the area in the style's background colour. Areas with no
		// style or an invalid colour are skipped, and a null list draws nothing.
		PageBase page = this.pageCache.getPage(pageIndex);
		List bookmarks = page.getHyperlinks();
		if (bookmarks != null) {
			Map stylesMap = BookIndex.bookMap(this
					.getContext());
			for (LinkArea bookmark : (List<LinkArea>) bookmarks) {
				HighlightingStyle style = (HighlightingStyle) stylesMap
						.get(bookmark.bookmark.getStyleId());
				if (style != null
						&& ColorUtils.isValid(style.background)) {
					this.drawTextHighlight(canvas,
							drawContext, bookmark.regions, page, style.background);
				}
			}
		}
	}

	/**
	 * The highlight colour at the given intensity (percent): 100 keeps it, lower values mix it
	 * with the theme's neutral colour (black on dark, white on light).
	 */
	private static long adjustHighlightColor(long color, boolean dark, int intensity) {
		final int neutral = dark ? 0 : 255;
		// Each channel moves toward the neutral value in proportion to the intensity. With red 200
		// at intensity 50, the dark theme gives 0 + 200 * 50 / 100 = 100 and the light theme gives
		// 255 + (200 - 255) * 50 / 100 = 255 - 27 = 228, since integer division truncates toward
		// zero.
		final int r = neutral + (ColorUtils.red(color) - neutral) * intensity / 100;
		final int g = neutral + (ColorUtils.green(color) - neutral) * intensity / 100;
		final int b = neutral + (ColorUtils.blue(color) - neutral) * intensity / 100;
		return ColorUtils.rgb(r, g, b);
	}

	private void drawTextHighlight(Canvas canvas,
			PageRenderer drawContext, List rects, PageBase page,
			long baseColor) {
		// The blend is MULTIPLY on dark themes and SCREEN on light ones. When the colour after
		// adjustForBackground differs from the theme's neutral colour, the rects are first filled
		// in that blend with the bitwise inverse of the adjusted colour, then filled again in
		// DIFFERENCE mode. Otherwise a single fill with the adjusted colour is made.
		boolean isDarkTheme = getDefaultStyle()
				.isDarkBackground();
		long adjusted = adjustHighlightColor(baseColor, isDarkTheme,
				SettingsRepository.instance(this
						.getContext()).highlightIntensity.getInt());
		long finalColor = getDefaultStyle().adjustForBackground(
				adjusted, true);
		long neutralColor = ColorUtils.fromInt(isDarkTheme ? 0
				: 16777215);
		boolean needsInverseTone = finalColor != neutralColor;
		BlendModeCompat blendMode = isDarkTheme ? BlendModeCompat.MULTIPLY
				: BlendModeCompat.SCREEN;
		// Blending is used only if the canvas supports every mode needed
		boolean canUseBlend = drawContext.setBlendMode(blendMode)
				&& (!needsInverseTone || drawContext
						.setBlendMode(BlendModeCompat.DIFFERENCE));
		// Probing leaves a mode set on the renderer, so it is cleared before any fill.
		drawContext.setBlendMode(null);
		if (canUseBlend) {
			drawContext.setFillColor(needsInverseTone ? ColorUtils.fromInt(~ColorUtils.toColor(adjusted)) : adjusted);
			drawContext.setBlendMode(blendMode);
			this.drawRectGroupsOf(canvas, drawContext, rects,
					page);
			if (needsInverseTone) {
				drawContext.setFillColor(4294967295L);
				drawContext.setBlendMode(BlendModeCompat.DIFFERENCE);
				this.drawRectGroupsOf(canvas, drawContext,
						rects, page);
			}
			drawContext.setBlendMode(null);
		} else {
			// Without blend support the plain adjusted colour is drawn at alpha 192, more opaque
			// than the 128 used for selection and search fills.
			drawContext.setFillColor(adjusted, 192);
			this.drawRectGroupsOf(canvas, drawContext, rects,
					page);
		}
	}

	// ************************** //
	// *** PAGE CONTENT DRAWING *** //
	// ************************** //

	private PageBitmapCache.PageSource createPageView(
			final int pageNumber) {
		// Describes one page to the bitmap cache. The key is the page number as a string.
		// createKey renders into the supplied bitmap and returns null when the index is out of
		// range or rendering fails. drawContent paints the overlays in this order: highlights,
		// search hits, selection, text marks (current page only), then bookmark colours.
		return new PageBitmapCache.PageSource() {
			@Override
			public String createKey(Bitmap bitmap) {
				if (pageNumber >= 0
						&& pageNumber < getPageCache(
								PluginView.this)
								.getPageCount()
						&& getPageCache(PluginView.this)
								.renderPage(bitmap, pageNumber)) {
					return this.getKey();
				}
				return null;
			}

			@Override
			public String getKey() {
				return String.valueOf(pageNumber);
			}

			@Override
			public void drawContent(Canvas canvas) {
				PageBase currentPage = getPageCache(
						PluginView.this).getPage(pageNumber);
				PageRenderer drawContext = PluginView.this
						.createPageArea();
				drawHighlightsOf(PluginView.this, canvas, drawContext,
						currentPage);
				drawSearchResultsOf(PluginView.this, canvas,
						drawContext, currentPage);
				drawSelectionOf(PluginView.this, canvas,
						drawContext, currentPage);
				// Text marks use the host's selection and the current page's coordinates, so they
				// are drawn only when this source is for the current page, after making sure that
				// page's layout exists.
				if (pageNumber == getPageIndexOf(PluginView.this,
						PageSide.current)) {
					currentPage.ensureLayout();
					drawTextMarksOf(PluginView.this, canvas,
							drawContext);
				}
				drawPageContent(PluginView.this, canvas, drawContext,
						pageNumber);
			}
		};
	}

	/**
	 * Static helpers that forward to the view's private members; the anonymous PageSource calls
	 * through them.
	 */
	static PageHost getPageCache(
			PluginView view) {
		return view.pageCache;
	}

	static void drawPageContent(PluginView view, Canvas canvas, PageRenderer drawContext,
			int pageNumber) {
		view.drawPageBookmarks(canvas, drawContext, pageNumber);
	}

	static int getPageIndexOf(PluginView view, PageSide direction) {
		return view.getPageIndex(direction);
	}

	/**
	 * A zoomed view asks the current page to prepare a tile for the present zoom state, which
	 * drawPageBitmap later looks up with findTile. At scale 1 the page's tiles are cleared
	 * instead.
	 */
	void updateCurrentPageView() {
		if (!pageCache.isReady()) {
			return;
		}
		ZoomState state = this.zoomState;
		if (state.scale != 1.0f) {
			getCurrentPage().prepareTile(state);
		} else {
			getCurrentPage().getTileCache().clearTiles();
		}
		postInvalidate();
	}

	static void drawSelectionOf(
			PluginView view, Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		view.drawSelectionRects(canvas, drawContext, currentPage);
	}

	static void drawSearchResultsOf(
			PluginView view, Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		view.drawSearchResultRects(canvas, drawContext, currentPage);
	}

	static void drawTextMarksOf(
			PluginView view, Canvas canvas,
			PageRenderer drawContext) {
		view.drawTextMarks(canvas, drawContext);
	}

	static void drawHighlightsOf(
			PluginView view, Canvas canvas,
			PageRenderer drawContext, PageBase currentPage) {
		view.drawHighlightRects(canvas, drawContext, currentPage);
	}

	@Override
	public PageBitmapCache.PageSource getPageRenderer(PageSide direction) {
		return createPageView(getPageIndex(direction));
	}

	/**
	 * Neighbour indexes are asked of the host rather than computed as curPage plus or minus one;
	 * any other side means the current page.
	 */
	private int getPageIndex(PageSide direction) {
		switch (direction) {
		case previous:
			return pageCache.getPreviousPageIndex(curPage);
		case next:
			return pageCache.getNextPageIndex(curPage);
		default:
			return curPage;
		}
	}

	/**
	 * Posted after each page switch. It refreshes the toolbar, asks for a redraw, and rebuilds the
	 * activity's menu when the view sits in a BasePluginActivity.
	 */
	private void onAttached() {
		ToolbarHelper.refresh(this);
		postInvalidate();
		BasePluginActivity activity = getActivity();
		if (activity != null) {
			activity.refreshMenu();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Until the host is ready only the empty background is drawn. The footer is drawn first,
		// outside the clip; drawing is then clipped to the main area. A page-turn animation draws
		// a moving frame, scale 1 draws the cached bitmap, and a zoomed view draws either an
		// in-page scroll frame or a still frame. The grid and border overlays come last, outside
		// the clip.
		if (!this.pageCache.isReady()) {
			this.drawEmptyBackground(canvas);
			return;
		}
		AnimationProvider animationProvider = this
				.getAnimationProvider();
		// The footer is given the animation provider only while a movement is in progress, and
		// null otherwise.
		AnimationProvider nextAnimationProvider = animationProvider
				.getMovement() != AnimationProvider.Movement.noMovement ? animationProvider
				: null;
		this.drawFooter(canvas, nextAnimationProvider);
		int saveCount = canvas.save();
		canvas.clipRect(0, 0, this.getWidth(),
				this.getMainAreaHeight());
		if (animationProvider.getMovement() != AnimationProvider.Movement.noMovement) {
			this.drawMovingFrame(canvas, this.paint);
		} else {
			if (this.zoomState.scale == 1.0f) {
				this.drawStaticPage(canvas);
			} else {
				if (this.scrolling) {
					this.drawAnimatedFrame(canvas, this.paint);
				} else {
					this.drawPageFrame(canvas, this.paint);
				}
			}
		}
		canvas.restoreToCount(saveCount);
		if (drawIntersections) {
			this.drawIntersectionGrid(canvas);
		}
		if (drawBorders) {
			this.drawPageBorders(canvas);
		}
	}

	/**
	 * Sizes the cache to the main area before asking for the current page. Prefetching of the
	 * neighbours is queued only when the current bitmap was actually drawn.
	 */
	private void drawStaticPage(Canvas canvas) {
		PageBitmapCache.PageSource pageKey = this
				.getPageRenderer(PageSide.current);
		this.bitmapCache.setSize(this.getWidth(),
				this.getMainAreaHeight());
		boolean hasBitmap = this.bitmapCache.drawPageBitmap(pageKey, canvas,
				0, 0, this.paint);
		if (!hasBitmap) {
			this.drawEmptyBackground(canvas);
		} else {
			if (this.pageCache.isReady()) {
				executor.execute(() -> PluginView.this
						.prefetchAdjacentPages());
			}
		}
	}

	/**
	 * Runs on the executor thread and fills the bitmap cache for the next and previous pages when
	 * they exist, resizing the cache before each request just as the draw paths do.
	 */
	private void prefetchAdjacentPages() {
		PageSide nextDir = PageSide.next;
		if (this.canGoTo(nextDir)) {
			this.bitmapCache.setSize(this.getWidth(),
					this.getMainAreaHeight());
			PageBitmapCache.PageSource key = this
					.getPageRenderer(nextDir);
			this.bitmapCache.getBitmap(key);
		}
		PageSide prevDir = PageSide.previous;
		if (this.canGoTo(prevDir)) {
			this.bitmapCache.setSize(this.getWidth(),
					this.getMainAreaHeight());
			PageBitmapCache.PageSource key = this
					.getPageRenderer(prevDir);
			this.bitmapCache.getBitmap(key);
		}
	}

	/**
	 * After translating, shrinks the clip by twice each offset, which frames the page with equal
	 * margins on both sides.
	 */
	private void drawMovingFrame(Canvas canvas, Paint paint) {
		int saveCount = canvas.save();
		canvas.translate(this.offsetX, this.offsetY);
		canvas.clipRect(0, 0, this.getWidth() - this.offsetX * 2,
				this.getMainAreaHeight() - this.offsetY * 2);
		this.drawPage(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Each frame advances the scroll by one step and posts another draw, so the loop continues
	 * until advanceScrollAnimation ends it through resetScroll.
	 */
	private void drawAnimatedFrame(Canvas canvas, Paint paint) {
		this.drawPageFrame(canvas, paint);
		this.advanceScrollAnimation();
		this.postInvalidate();
	}

	/**
	 * Draws the same layers as PageSource.drawContent, directly on the screen canvas after the
	 * zoomed page bitmap.
	 */
	private void drawPageFrame(Canvas canvas, Paint paint) {
		PageBase currentPage = this.getCurrentPage();
		this.drawPageBitmap(canvas, paint);
		PageRenderer drawContext = this.createPageArea();
		this.drawHighlightRects(canvas, drawContext, currentPage);
		this.drawSearchResultRects(canvas, drawContext, currentPage);
		this.drawSelectionRects(canvas, drawContext, currentPage);
		this.drawTextMarks(canvas, drawContext);
		this.drawPageBookmarks(canvas, drawContext, this.curPage);
	}

	private static Paint createInvertPaint() {
		Paint paint = new Paint();
		// Standard colour matrix: each colour channel becomes 255 minus itself, and alpha passes
		// through unchanged.
		float[] matrix = new float[] { -1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f,
				-1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
				0.0f, 0.0f, 0.0f, 1.0f, 0.0f };
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(colorFilter);
		// SRC_IN keeps only the parts that land on pixels already present in the layer, so only
		// the mark shapes receive the inverted page.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		return paint;
	}

	/**
	 * Moves fixedPoint along the line from scrollStart to scrollTarget by speed/15 of the distance
	 * per frame. With speed 5, frames 1, 2 and 3 reach one, two and three thirds of the way; on
	 * frame 4 the product 20 exceeds 15 and resetScroll snaps onto the target. With animation type
	 * none the view jumps straight to the target.
	 */
	private void advanceScrollAnimation() {
		if (this.getAnimationType() == AnimationType.none) {
			this.resetScroll();
			return;
		}
		PageTurningSettings config = PageTurningSettings
				.get(this.getContext());
		int speedLevel = config.animationSpeed.getInt();
		this.scrollStep++;
		this.zoomState.fixedPoint.set(this.scrollStart.x + (this.scrollStep)
				* (1.0f * this.scrollTarget.x - this.scrollStart.x)
				* speedLevel / 15f, this.scrollStart.y + (this.scrollStep)
				* (1.0f * this.scrollTarget.y - this.scrollStart.y)
				* speedLevel / 15f);
		if (this.scrollStep * speedLevel > 15) {
			this.resetScroll();
		}
	}

	private void drawPageBorders(Canvas canvas) {
		PageBase currentPage = getCurrentPage();
		// Outlines the page as it appears on screen, using the same mapping as the zoomed bitmap:
		// the page's left edge is at fixedPoint.x * (1 - scale) + left offset, and its width is
		// multiplied by scale.
		float left = currentPage.getLeftOffset() + 1;
		float px = this.zoomState.fixedPoint.x * (1 - this.zoomState.scale)
				+ left;
		float right = px + currentPage.getWidthPx() * this.zoomState.scale;
		float top = currentPage.getTopOffset() + 1;
		float py = this.zoomState.fixedPoint.y * (1 - this.zoomState.scale)
				+ top;
		float bottom = py + currentPage.getHeightPx()
				* this.zoomState.scale;
		Paint paint = new Paint();
		paint.setColor(-65536);
		canvas.drawLine(px, py, px, bottom, paint);
		canvas.drawLine(px, bottom, right, bottom, paint);
		canvas.drawLine(right, bottom, right, py, paint);
		canvas.drawLine(right, py, px, py, paint);
	}

	/**
	 * Draws the cached page bitmap through a source rectangle derived from the zoom state,
	 * stretched onto a page-sized destination. It then draws the page's zoom tile on top when one
	 * exists for exactly the current scale.
	 */
	private void drawPageBitmap(Canvas canvas, Paint paint) {
		PageBase currentPage = this.getCurrentPage();
		this.bitmapCache.setSize(this.getWidth(),
				this.getMainAreaHeight());
		PageBitmapCache.PageSource key = this
				.getPageRenderer(PageSide.current);
		Bitmap bitmap = this.bitmapCache.getBitmap(key);
		if (bitmap != null) {
			Rect srcRect = new Rect(
					Math.round(this.zoomState.toPageX(0, currentPage)
							+ currentPage.getLeftOffset()),
					Math.round(this.zoomState.toPageY(0, currentPage)
							+ currentPage.getTopOffset()),
					Math.round(this.zoomState.toPageX(currentPage.width, currentPage)
							+ currentPage.getLeftOffset()),
					Math.round(this.zoomState.toPageY(currentPage.height, currentPage)
							+ currentPage.getTopOffset()));
			Rect dstRect = new Rect(0, 0, currentPage.width,
					currentPage.height);
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
		PageBase.Tile zoomedTexture = currentPage
				.findTile(this.zoomState);
		if (zoomedTexture != null
				&& zoomedTexture.zoom == this.zoomState.scale) {
			Bitmap zoomedBitmap = zoomedTexture.getBitmap();
			if (zoomedBitmap != null) {
				float textureScale = zoomedTexture.zoom;
				float scrollDeltaX = this.zoomState.fixedPoint.x
						- zoomedTexture.origin.x;
				float scrollDeltaY = this.zoomState.fixedPoint.y
						- zoomedTexture.origin.y;
				// The tile was rendered for its own origin. When the fixed point has moved since,
				// the tile is shifted by (1 - zoom) times that move, so at zoom 2 a move of 10
				// draws it 10 px further left.
				canvas.drawBitmap(zoomedBitmap, (1 - textureScale)
						* scrollDeltaX, (1 - textureScale) * scrollDeltaY, paint);
			}
		}
	}

	/**
	 * Draws each RectRegion of the list through its own draw method, passing 2 as the last
	 * argument.
	 */
	private void drawRectGroups(Canvas canvas,
			PageRenderer context, List rectsList) {
		Iterator rectGroupIterator = rectsList.iterator();
		while (rectGroupIterator.hasNext()) {
			RectRegion rectGroup = (RectRegion) rectGroupIterator
					.next();
			rectGroup.draw(canvas, context, 2);
		}
	}

	private void drawRectGroupsOf(Canvas canvas,
			PageRenderer context, List rectsList, PageBase currentPage) {
		List rectGroups = getRectGroups(rectsList,
				currentPage);
		drawRectGroups(canvas, context, rectGroups);
	}

	/**
	 * Maps page-space rects to rounded screen rects through the zoom state and splits them into
	 * RectRegion groups.
	 */
	private List getRectGroups(List rectsList,
			PageBase currentPage) {
		List resultGroups = new ArrayList();
		List currentLine = new ArrayList(rectsList.size());
		Iterator rectIterator = rectsList.iterator();
		while (rectIterator.hasNext()) {
			RectF rect = (RectF) rectIterator.next();
			Rect adjustedRect = new Rect(Math.round(this.zoomState.toScreenX(
					rect.left, currentPage)),
					Math.round(this.zoomState.toScreenY(rect.top, currentPage)),
					Math.round(this.zoomState.toScreenX(rect.right, currentPage)),
					Math.round(this.zoomState.toScreenY(rect.bottom, currentPage)));
			// a rect above the previous one starts a new group
			if (!currentLine.isEmpty()) {
				Rect lastRect = (Rect) currentLine.get(currentLine.size() - 1);
				// For screen rects spanning y 100–120, then 120–140, then 40–60, the first two
				// stay in one group and the third opens a second group.
				if (adjustedRect.bottom < lastRect.top) {
					resultGroups.add(new RectRegion(currentLine));
					currentLine.clear();
				}
			}
			currentLine.add(adjustedRect);
		}
		if (!currentLine.isEmpty()) {
			resultGroups.add(new RectRegion(currentLine));
		}
		return resultGroups;
	}

	/**
	 * Shades the bands that the next in-page step keeps in view. With width 1000 and a horizontal
	 * overlap of 10, xSplit is 900 and the strip from 900 to 1000 is shaded; the same rule applies
	 * to the height. A default paint draws the two split lines.
	 */
	private void drawIntersectionGrid(Canvas canvas) {
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(-16711681);
		fillPaint.setAlpha(72);
		int width = this.getWidth();
		int height = this.getMainAreaHeight();
		int xSplit = (100 - this.intersections.horizontal) * width / 100;
		int ySplit = (100 - this.intersections.vertical) * height / 100;
		canvas.drawRect(0.0f, (float) ySplit, (float) width, (float) height,
				fillPaint);
		canvas.drawRect((float) xSplit, 0.0f, (float) width, (float) height,
				fillPaint);
		Paint linePaint = new Paint();
		canvas.drawLine(0.0f, (float) ySplit, (float) width, (float) ySplit,
				linePaint);
		canvas.drawLine((float) xSplit, 0.0f, (float) xSplit, (float) height,
				linePaint);
	}

	/**
	 * Fallback for text marks when DIFFERENCE blending is unsupported. Each group is drawn into
	 * its own offscreen layer sized to the group's bounds. The current page is then drawn into the
	 * layer with invertPaint, whose SRC_IN limits the inverted page to the group's pixels, and
	 * restoring the layer composites the result onto the canvas.
	 */
	private void drawMarkRects(Canvas canvas, PageRenderer context,
			List rectGroupsList) {
		Iterator rectGroupIterator = rectGroupsList.iterator();
		while (rectGroupIterator.hasNext()) {
			RectRegion rectGroup = (RectRegion) rectGroupIterator
					.next();
			// The layer bounds cover every rect of the group.
			Rect boundingRect = new Rect((Rect) rectGroup.getRects().get(0));
			for (Object rect : rectGroup.getRects()) {
				boundingRect.union((Rect) rect);
			}
			// Grows the layer by 4 px on every side, which leaves room for what RectRegion draws at
			// its edges.
			boundingRect.inset(-4, -4);
			int saveCount = canvas.saveLayer((float) boundingRect.left,
					(float) boundingRect.top, (float) boundingRect.right,
					(float) boundingRect.bottom, (Paint) null);
			rectGroup.draw(canvas, context, 2);
			// At scale 1 the cached full-page bitmap lines up with the screen as drawStaticPage
			// draws it, at 0,0. A zoomed view goes through drawPageBitmap, so the inverted copy
			// uses the same source rectangle and tile.
			if (this.zoomState.scale == 1.0f) {
				this.bitmapCache.setSize(this.getWidth(),
						this.getMainAreaHeight());
				Bitmap bitmap = this.bitmapCache.getBitmap(this
						.getPageRenderer(PageSide.current));
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, 0.0f, 0.0f, invertPaint);
				}
			} else {
				this.drawPageBitmap(canvas, invertPaint);
			}
			canvas.restoreToCount(saveCount);
		}
	}

	// ******************************* //
	// *** SCROLLING & ANIMATION **** //
	// ******************************* //

	private void scrollToRect(List rectList, int index) {
		// Only the first rect of the chosen group is used. When zoomed, the fixed point is solved
		// from screen x = fixedPoint.x * (1 - scale) + left offset + scale * x, so that the rect's
		// top-left corner lands at the centre of the main area; at scale 1 nothing moves. The
		// clamp afterwards can pull the view off centre near the page edges.
		List rectGroup = (List) rectList.get(index);
		RectF firstRect = (RectF) rectGroup.get(0);
		float rectLeft = firstRect.left;
		float rectTop = firstRect.top;
		if (this.zoomState.scale > 1.0f) {
			PageBase currentPage = this.getCurrentPage();
			float screenLeft = this.getWidth() * -1.0f / 2.0f;
			float screenTop = this.getMainAreaHeight() * -1.0f / 2.0f;
			float newX = screenLeft + currentPage.getLeftOffset()
					+ this.zoomState.scale * rectLeft;
			float newY = screenTop + currentPage.getTopOffset()
					+ this.zoomState.scale * rectTop;
			this.zoomState.fixedPoint.set(newX / (this.zoomState.scale - 1.0f),
					newY / (this.zoomState.scale - 1.0f));
		}
		this.clampScrollPosition();
		this.updateCurrentPageView();
		this.postInvalidate();
	}

	/**
	 * Lands exactly on the target however far the last frame went, ends the scroll, and refreshes
	 * the zoom tile for the new position.
	 */
	private void resetScroll() {
		this.zoomState.fixedPoint.set(this.scrollTarget);
		this.scrolling = false;
		this.updateCurrentPageView();
	}

	/**
	 * Drops the line highlight set by setCursorPosition; no redraw happens when nothing was
	 * highlighted.
	 */
	@Override
	public void redrawPage() {
		if (this.highlights != null) {
			this.highlights = null;
			this.invalidateView();
		}
	}

	@Override
	public void setCursorPosition(Point point) {
		// Maps the screen point into page space and highlights the line found there; a point on no
		// line keeps the previous highlight.
		PageBase currentPage = this.getCurrentPage();
		PointF flippedPoint = this.zoomState.toPagePoint(point, currentPage);
		Link newHighlight = currentPage.findLineAt(flippedPoint);
		if (newHighlight != null) {
			this.highlights = newHighlight;
			this.invalidateView();
		}
	}

	@Override
	protected GestureHandler createGestureListener() {
		return new PluginGestureHandler(this);
	}

	/**
	 * Returns true when the tap selected a word. The screen point is mapped to page space, the
	 * region under it is turned into a word, and on success the host's text marks for the current
	 * page are updated.
	 */
	boolean handleTap(Point tapPoint) {
		PageBase currentPage = this.getCurrentPage();
		PointF pointer = this.zoomState.toPagePoint(tapPoint,
				currentPage);
		if (this.pageCache.selectAt(this.pageCache.findWord(currentPage
				.findRegionAt(pointer)))) {
			this.pageCache.updateTextMarks(this.curPage);
			this.postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Returns whether a popup was open and has been hidden.
	 */
	public boolean dismissPopup() {
		Activity activity = ViewFinder
				.findActivity(this);
		if (reader.PopupHelper.isShown(activity)) {
			reader.PopupHelper.hide(activity);
			return true;
		}
		return false;
	}

	/**
	 * onPageClosed runs whether or not a plugin activity is found, showing the copy/share popup
	 * for the current selection.
	 */
	void enterFullscreen() {
		BasePluginActivity activity = getActivity();
		if (activity != null) {
			activity.setFullscreen(true);
			onPageReady();
		}
		onPageClosed();
	}

	/**
	 * Leaving full screen also ends the search and hides the popup before calling
	 * setFullscreen(false).
	 */
	void exitFullscreen() {
		clearSearch();
		PopupHelper.hidePopup(this);
		BasePluginActivity activity = getActivity();
		if (activity != null) {
			activity.setFullscreen(false);
		}
	}

	/**
	 * Pinch zoom is allowed only in free mode 0. Shrinking needs a scale above 1. Growing needs a
	 * scale below 10 and below 15 divided by the page's own scale, so a page with scale 3 stops at
	 * 5.
	 */
	boolean canZoom(float factor) {
		ZoomMode mode = this.getZoomMode();
		if (mode.mode != 0) {
			return false;
		}
		return factor < 1.0f ? this.zoomState.scale > 1.0f
				: this.zoomState.scale < 10.0f
						&& this.zoomState.scale < 15.0f / this.getCurrentPage()
								.getScale();
	}

	/**
	 * Multiplies the scale by the factor while keeping the page point under the view's centre in
	 * place. xs and ys are that page point under the old zoom; when the centre is not over the
	 * page, the call does nothing.
	 */
	void zoomAt(float scale) {
		PageBase currentPage = this.getCurrentPage();
		int halfWidth = this.getWidth() / 2;
		int halfHeight = this.getMainAreaHeight() / 2;
		float sx = this.zoomState.fixedPoint.x
				* (this.zoomState.scale - 1) / this.zoomState.scale;
		float xs = (halfWidth - currentPage.getLeftOffset())
				/ this.zoomState.scale + sx;
		float sy = this.zoomState.fixedPoint.y
				* (this.zoomState.scale - 1) / this.zoomState.scale;
		float ys = (halfHeight - currentPage.getTopOffset())
				/ this.zoomState.scale + sy;
		// zoom only while the screen centre lies on the page
		if (xs < 0 || xs > currentPage.getWidthPx() || ys < 0
				|| ys > currentPage.getHeightPx()) {
			return;
		}
		float oldZoom = this.zoomState.scale;
		this.scrollStart.set(this.zoomState.fixedPoint);
		// A NaN here would spread into every later position, so the call fails with an exception
		// instead.
		if (Float.isNaN(this.zoomState.fixedPoint.x)) {
			throw new RuntimeException();
		}
		this.zoomState.scale *= scale;
		this.updateZoom();
		// Returning to scale 1 snaps the view to the top-left limits; the formulas below divide by
		// (scale - 1), which is zero at that scale.
		if (this.zoomState.scale == 1.0f) {
			this.zoomState.fixedPoint.set(this.getMinFixedX(),
					this.getMinFixedY());
		} else {
			// Recomputes the centre point under the old zoom, then solves the new fixed point so
			// that the same page point stays at the centre under the new scale.
			sx = this.scrollStart.x * (oldZoom - 1)
					/ oldZoom;
			xs = (halfWidth - currentPage.getLeftOffset()) / oldZoom
					+ sx;
			sx = (this.zoomState.scale - oldZoom) * xs + oldZoom * sx;
			sx /= this.zoomState.scale;
			this.zoomState.fixedPoint.x = sx
					/ (this.zoomState.scale - 1) * this.zoomState.scale;
			sy = this.scrollStart.y * (oldZoom - 1)
					/ oldZoom;
			ys = (halfHeight - currentPage.getTopOffset()) / oldZoom
					+ sy;
			sy = (this.zoomState.scale - oldZoom) * ys + oldZoom * sy;
			sy /= this.zoomState.scale;
			this.zoomState.fixedPoint.y = sy
					/ (this.zoomState.scale - 1) * this.zoomState.scale;
		}
		// Any pinch switches to free mode with the rounded percent, so a scale of 1.234 becomes
		// 123.
		this.zoomMode = new ZoomMode(0,
				Math.round(this.zoomState.scale * 100));
		this.clampScrollPosition();
		this.postInvalidate();
		this.showHint(Math
				.round(this.zoomState.scale * 100)
				+ "%");
		// The tile is rebuilt only when the scale really changed, which is not the case when
		// updateZoom clamped it back to its old value.
		if (oldZoom != this.zoomState.scale) {
			this.updateCurrentPageView();
		}
	}

	/**
	 * Lets the animation follow the pointer only when a page exists on the side it points to;
	 * otherwise the animation is stopped.
	 */
	void animateTowards(int startX, int startY) {
		AnimationProvider animation = this
				.getAnimationProvider();
		PageSide targetDirection = animation
				.getPageAt(startX, startY);
		if (!this.canGoTo(targetDirection)) {
			animation.stop();
		} else {
			animation.onMove(startX, startY);
		}
	}

	void moveAnimation(int startX, int startY) {
		this.getAnimationProvider().onDrag(startX, startY);
	}

	boolean isScrollAnimating() {
		AnimationProvider animation = this
				.getAnimationProvider();
		return animation.getMovement() != AnimationProvider.Movement.noMovement;
	}

	/**
	 * Starts a page turn only toward an existing neighbour; asking for the current side or a
	 * missing page does nothing.
	 */
	private void startAnimation(PageSide direction) {
		PageTurningSettings
				.get(this.getContext());
		if (direction != PageSide.current && this.canGoTo(direction)) {
			AnimationProvider animationProvider = this
					.getAnimationProvider();
			animationProvider.setPage(direction);
		}
	}

	/**
	 * Resets to the origin when x is NaN, because Math.min and Math.max return NaN when given NaN.
	 */
	void clampScrollPosition() {
		if (Float.isNaN(this.zoomState.fixedPoint.x)) {
			this.zoomState.fixedPoint.set(0.0f, 0.0f);
		}
		// Pins both axes between their limits. When the page fits, both limits equal the centre
		// value, so the page ends up centred.
		float clampedX = Math.min(this.getMaxFixedX(), Math.max(
				this.getMinFixedX(), this.zoomState.fixedPoint.x));
		float clampedY = Math.min(this.getMaxFixedY(), Math.max(
				this.getMinFixedY(), this.zoomState.fixedPoint.y));
		this.zoomState.fixedPoint.set(clampedX, clampedY);
	}

	// ******************************* //
	// ******* CACHE & BOOKS ******* //
	// ******************************* //

	public PageHost getPageCacheModel() {
		return pageCache;
	}

	/**
	 * Swaps in an empty host before recycling the old one, so any draw in between sees no book
	 * rather than a recycled host. The new host receives its options before it is installed and
	 * the view size right after; the page then resets to 0 and the bitmap cache is cleared. If
	 * creating the compound document throws, the empty host stays in place.
	 */
	public void resetBook(Book book, String options) throws CompoundDocumentException {
		PageHost oldPageCache = this.pageCache;
		this.pageCache = new PageHost(this, null, null);
		oldPageCache.recycle();
		System.gc();
		System.gc();
		PageHost newPageCache = new PageHost(this, book,
				this.getActivity().createCompoundDocument(book));
		newPageCache.applyOptions(options);
		this.pageCache = newPageCache;
		newPageCache.setViewSize(this.getWidth(),
				this.getMainAreaHeight());
		curPage = 0;
		this.clearBitmapCache();
	}

	@Override
	public Book getBook() {
		return this.getPageCacheModel().book;
	}

	@Override
	public boolean isInteractive() {
		// Interactive only with an opened document that has at least one page.
		return this.pageCache.isOpened()
				&& this.pageCache.getPageCount() > 0;
	}

	/**
	 * Asks the host to refresh the current page. On success the view redraws and onPageClosed
	 * shows the selection popup again.
	 */
	public boolean refreshCurrentPage() {
		PageHost model = this.pageCache;
		if (model != null && model.refreshPage(curPage)) {
			invalidateView();
			onPageClosed();
			return true;
		}
		return false;
	}

	@Override
	public boolean canTurnPage() {
		// Turning is allowed when the book has no DRMInfo or when its charsLeftToCopy is not 0.
		DRMInfo info = DRMInfo.info(getBook(), null);
		return info == null || info.charsLeftToCopy != 0;
	}

	public boolean isFeatureEnabled() {
		return FeatureSettings.instance(getContext()).isEnabled();
	}

	@Override
	public PagesInfo createScroller() {
		PageHost model = this.pageCache;
		if (model != null && model.isReady() && model.getPageCount() > 0) {
			// Reports a one-based current page together with the page count, so index 0 of 12
			// pages gives 1 of 12. Returns null until the host is ready and has pages.
			return new PagesInfo(curPage + 1, model.getPageCount());
		}
		return null;
	}

	@Override
	public void showMessage(String message) {
		reader.PopupHelper.show(this, message, 3000);
	}

	/**
	 * The host learns the new size first. Zoom, clamping, text marks and selection rects are then
	 * recomputed for it when a document is open.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.pageCache.setViewSize(this.getWidth(),
				this.getMainAreaHeight());
		if (this.pageCache.isOpened()) {
			this.updateZoom();
			this.clampScrollPosition();
			this.pageCache.updateTextMarks(curPage);
			this.updateSelectionRects();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the base view only while no in-page scroll runs and the page animation is
		// not in automatic movement; otherwise false is returned and the event is not handled
		// here.
		if (!scrolling && getAnimationProvider().getMovement() != AnimationProvider.Movement.autoMovement) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// 0 is View.VISIBLE; the refresh is posted to run later on the UI thread.
		if (visibility == 0) {
			this.post(() -> PluginView.this
					.onLayoutReady());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The counter is incremented before the base class handles a focus loss. Regaining focus
		// posts the same refresh as becoming visible.
		if (!hasFocus) {
			updateCounter++;
		}
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			this.post(() -> PluginView.this
					.onLayoutReady());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		updateCounter++;
		super.onDetachedFromWindow();
	}

	/**
	 * Re-sends the current size to the host. When the host is ready, it redoes zoom, clamping, the
	 * bitmap cache and the selection rects, then redraws.
	 */
	private void onLayoutReady() {
		if (!pageCache.isOpened()) {
			return;
		}
		pageCache.setViewSize(getWidth(), getMainAreaHeight());
		if (pageCache.isReady()) {
			updateZoom();
			clampScrollPosition();
			bitmapCache.invalidate();
			updateSelectionRects();
		}
		postInvalidate();
	}

	/**
	 * Applies the zoom mode's rule to the scale. Mode 0 caps the scale at 15 divided by the page
	 * scale, then floors it at 1 and caps it at 10, so the floor wins when the page scale exceeds
	 * 15. Mode 1 is unzoomed. Modes 2 and 3 divide the view size by the size left after the page
	 * offsets. Mode 4 uses the stored percent with a floor of 1, and mode 5 scales by the page
	 * width and the percent.
	 */
	void updateZoom() {
		if (!this.pageCache.isReady()) {
			return;
		}
		PageBase currentPage = this.getCurrentPage();
		switch (this.zoomMode.mode) {
		case 0: {
			// For a page scale of 3, this cap is 5.
			this.zoomState.scale = Math.min(this.zoomState.scale,
					15.0f / currentPage.getScale());
			this.zoomState.scale = Math.max(this.zoomState.scale, 1.0f);
			this.zoomState.scale = Math.min(this.zoomState.scale, 10.0f);
			break;
		}
		case 1: {
			this.zoomState.scale = 1.0f;
			break;
		}
		// Width over width minus both side offsets plus 1: a width of 1000 with side offsets of
		// 100 each gives 1000 / 801, about 1.25.
		case 2: {
			float width = this.getWidth();
			this.zoomState.scale = width * 1.0f
					/ (width - currentPage.getLeftOffset()
							- currentPage.getRightOffset() + 1.0f);
			break;
		}
		case 3: {
			float height = this.getMainAreaHeight();
			this.zoomState.scale = height * 1.0f
					/ (height - currentPage.getTopOffset()
							- currentPage.getBottomOffset() + 1.0f);
			break;
		}
		case 4: {
			this.zoomState.scale = Math.max(1.0f,
					this.zoomMode.percent * 1.0f / 100.0f);
			break;
		}
		// The page width over the view width minus both side offsets, times percent / 100, then
		// floored at 1.
		case 5: {
			this.zoomState.scale = currentPage.getPageWidth()
					/ (this.getWidth() - currentPage.getLeftOffset()
							- currentPage.getRightOffset())
					* this.zoomMode.percent / 100.0f;
			if (this.zoomState.scale < 1.0f) {
				this.zoomState.scale = 1.0f;
			}
		}
		}
	}

	/**
	 * Starts a touch-driven page animation only when the side under the touch has a page.
	 */
	public void startAnimationTo(int x, int y) {
		AnimationProvider animation = this
				.getAnimationProvider();
		if (this.canGoTo(animation.getPageAt(x, y))) {
			animation.onTouchDown(x, y);
			this.postInvalidate();
		}
	}

	/**
	 * With no open document no direction is available, while the current side always is. The next
	 * page exists when the host's next index is below the page count, and the previous page when
	 * its previous index is not negative.
	 */
	public boolean canGoTo(PageSide direction) {
		if (!pageCache.isOpened()) {
			return false;
		}
		switch (direction) {
		case previous:
			return pageCache.getPreviousPageIndex(curPage) >= 0;
		case next:
			return pageCache.getNextPageIndex(curPage) < pageCache.getPageCount();
		default:
			return true;
		}
	}

	public final void setHorizontalFirst(boolean value) {
		this.horizontalFirst = value;
	}

	public final boolean isHorizontalFirst() {
		return this.horizontalFirst;
	}

	/**
	 * Picks the target of one in-page step from the current fixed point. Forward with
	 * horizontalFirst moves right until the right edge, then one row down; at that moment
	 * getNextFixedX wraps to the left edge, so the view reads row by row. The column-first order
	 * mirrors this, and backward scrolling mirrors both. At the final corner the target equals the
	 * current point, giving a scroll that goes nowhere.
	 */
	private void setUpInPageScrolling(boolean forward) {
		this.scrollStart.set(this.zoomState.fixedPoint);
		this.scrollForward = forward;
		if (forward) {
			if (this.horizontalFirst) {
				if (!this.isAtRightEdge()) {
					this.scrollTarget.set(this.getNextFixedX(),
							this.zoomState.fixedPoint.y);
				} else {
					if (!this.isAtBottomEdge()) {
						this.scrollTarget.set(this.getNextFixedX(),
								this.getNextFixedY());
					} else {
						this.scrollTarget.set(this.zoomState.fixedPoint);
					}
				}
			} else {
				if (!this.isAtBottomEdge()) {
					this.scrollTarget.set(this.zoomState.fixedPoint.x,
							this.getNextFixedY());
				} else {
					if (!this.isAtRightEdge()) {
						this.scrollTarget.set(this.getNextFixedX(),
								this.getNextFixedY());
					} else {
						this.scrollTarget.set(this.zoomState.fixedPoint);
					}
				}
			}
		} else {
			if (this.horizontalFirst) {
				if (!this.isAtLeftEdge()) {
					this.scrollTarget.set(this.getPrevFixedX(),
							this.zoomState.fixedPoint.y);
				} else {
					if (!this.isAtTopEdge()) {
						this.scrollTarget.set(this.getPrevFixedX(),
								this.getPrevFixedY());
					} else {
						this.scrollTarget.set(this.zoomState.fixedPoint);
					}
				}
			} else {
				if (!this.isAtTopEdge()) {
					this.scrollTarget.set(this.zoomState.fixedPoint.x,
							this.getPrevFixedY());
				} else {
					if (!this.isAtLeftEdge()) {
						this.scrollTarget.set(this.getPrevFixedX(),
								this.getPrevFixedY());
					} else {
						this.scrollTarget.set(this.zoomState.fixedPoint);
					}
				}
			}
		}
		// Arms the animation; the following draws run advanceScrollAnimation starting from step 0.
		this.scrolling = true;
		this.scrollStep = 0;
	}

	/**
	 * Ignored while any animation runs. Unzoomed, it turns to the next page; zoomed, it scrolls
	 * within the page until both the right and the bottom edge are reached, and only then turns
	 * the page.
	 */
	public final void scrollForward() {
		if (isScrollAnimating() || this.scrolling) {
			return;
		}
		if (this.zoomState.scale == 1.0f) {
			this.startAnimation(PageSide.next);
		} else {
			if (!this.isAtRightEdge() || !this.isAtBottomEdge()) {
				this.setUpInPageScrolling(true);
				this.postInvalidate();
			} else {
				this.startAnimation(PageSide.next);
			}
		}
	}

	/**
	 * Mirror of scrollForward, heading toward the top-left corner and the previous page.
	 */
	public final void scrollBackward() {
		if (isScrollAnimating() || this.scrolling) {
			return;
		}
		if (this.zoomState.scale == 1.0f) {
			this.startAnimation(PageSide.previous);
		} else {
			if (!this.isAtLeftEdge() || !this.isAtTopEdge()) {
				this.setUpInPageScrolling(false);
				this.postInvalidate();
			} else {
				this.startAnimation(PageSide.previous);
			}
		}
	}

	/**
	 * Clears the host's text selection and hides the popup, returning false when there was no
	 * selection. switchToPage calls it on ordinary page changes.
	 */
	public boolean cancelScroll() {
		if (this.pageCache.textSelection.isEmpty()) {
			return false;
		}
		this.pageCache.textSelection.clear();
		this.onPageHidden();
		this.postInvalidate();
		return true;
	}

	/**
	 * Backward turns pass true to goToPage, which places the view at the previous page's
	 * bottom-right limits; forward turns land at the top-left.
	 */
	private void moveByDirection(PageSide direction) {
		switch (direction) {
		case previous: {
			this.goToPage(this.pageCache.getPreviousPageIndex(this.curPage), true);
			break;
		}
		case next: {
			this.goToPage(this.pageCache.getNextPageIndex(this.curPage), false);
		}
		}
	}

	/**
	 * Called when a page-turn animation settles on a side; the current side only stops the
	 * animation.
	 */
	@Override
	public void onPageSelected(PageSide direction) {
		this.moveByDirection(direction);
		this.getAnimationProvider().stop();
	}

	/**
	 * Captures curPage and a copy of the zoom state at this moment.
	 */
	public final Position getPosition() {
		return new Position();
	}

	/**
	 * Records a bookmark for the given position when it is on a different page than the current
	 * one; it does not move the view.
	 */
	public final boolean goToPositionIfChanged(Position position) {
		if (position == null || position.pageIndex == this.curPage) {
			return false;
		}
		this.updateBookmarks(this.createBookmarkAt(position));
		return true;
	}

	/**
	 * Opens the bookmark's position index as a page. goToPageIfValid ignores invalid pages and the
	 * current page, and records the page being left.
	 */
	public final void goToBookmark(Bookmark bookmark) {
		if (bookmark != null) {
			this.goToPageIfValid(bookmark.getPositionIndex(), false);
		}
	}

	/**
	 * Jumps only to a page inside the open document. Before jumping, it builds a bookmark for the
	 * page being left, deletes the first stored bookmark equal to the target, saves the new one
	 * through updateBookmarks, and then turns the page. Returns false when the current position
	 * yields no bookmark.
	 */
	public final boolean goToBookmarkIfValid(Bookmark bookmark) {
		if (bookmark == null) {
			return false;
		}
		int page = bookmark.getPositionIndex();
		if (this.pageCache.isOpened() && page >= 0
				&& page < this.pageCache.getPageCount()) {
			Bookmark toAdd = this.createBookmarkAt(this.getPosition());
			if (toAdd == null) {
				return false;
			}
			LibraryClient store = LibraryClient
					.getInstance(this.getContext());
			Iterator bookmarkIterator = this.getBookmarks().iterator();
			while (bookmarkIterator.hasNext()) {
				Bookmark listBookmark = (Bookmark) bookmarkIterator.next();
				if (bookmark.equals(listBookmark)) {
					store.deleteBookmark(listBookmark);
					break;
				}
			}
			this.updateBookmarks(toAdd);
			this.goToPage(page, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized; ignores closed documents and out-of-range indexes, including -1. Once the host
	 * is ready, forward = true places the view at the page's bottom-right limits and false at its
	 * top-left. switchToPage then runs the full refresh.
	 */
	public final synchronized void goToPage(int pageIndex, boolean forward) {
		if (!this.pageCache.isOpened()) {
			return;
		}
		if (pageIndex < 0 || pageIndex >= this.pageCache.getPageCount()) {
			return;
		}
		int oldPage = this.curPage;
		this.curPage = pageIndex;
		if (this.pageCache.isReady()) {
			if (forward) {
				this.zoomState.fixedPoint.set(this.getMaxFixedX(),
						this.getMaxFixedY());
			} else {
				this.zoomState.fixedPoint.set(this.getMinFixedX(),
						this.getMinFixedY());
			}
		}
		this.goToPageWithAnimation(oldPage, forward);
	}

	/**
	 * Only a real change counts: the page must exist and differ from curPage. The page being left
	 * is recorded through updateBookmarks before the move.
	 */
	public final boolean goToPageIfValid(int pageIndex, boolean forward) {
		if (this.pageCache.isOpened() && pageIndex >= 0
				&& pageIndex < this.pageCache.getPageCount()
				&& pageIndex != this.curPage) {
			this.updateBookmarks(this.createBookmarkAt(this.getPosition()));
			this.goToPage(pageIndex, forward);
			return true;
		}
		return false;
	}

	/**
	 * pageNumber is one-based. After a successful jump, an undo action is offered that returns to
	 * the position taken before the jump.
	 */
	@Override
	public final void setPageIndex(int pageNumber) {
		// Captured so that the undo applies only to the same host: after resetBook,
		// goToPositionIfReady sees a different host and does nothing.
		final PageHost intermediateCache = this.pageCache;
		final Position intermediatePositionBefore = this.getPosition();
		if (this.goToPageIfValid(pageNumber - 1, false)) {
			Activity activityBefore = ViewFinder
					.findActivity(this);
			if (activityBefore != null) {
				UndoHelper.showUndo(
						activityBefore,
						() -> PluginView.this
								.goToPositionIfReady(intermediateCache,
										intermediatePositionBefore));
			}
		}
	}

	private void goToPageWithAnimation(int oldPage, boolean forward) {
		this.switchToPage(oldPage, forward, false);
	}

	/**
	 * Common refresh after curPage changes. Only a move driven by the selection cursor
	 * (verticalMove) keeps the text selection. The host is told the new page before search hits
	 * are placed, and setSearchWordRects may move the fixed point before updateZoom and the clamp
	 * correct it. Bitmaps are then invalidated, the selection rects are recomputed for the new
	 * page, and a bar update is scheduled on the activity.
	 */
	private void switchToPage(int oldPage, boolean forward,
			boolean verticalMove) {
		if (!verticalMove) {
			this.cancelScroll();
		}
		this.updateCounter++;
		this.pageCache.setCurrentPage(this.curPage);
		this.setSearchWordRects(forward);
		post(() -> PluginView.this.onAttached());
		this.updateZoom();
		this.clampScrollPosition();
		this.bitmapCache.invalidate();
		this.updateSelectionRects();
		this.postInvalidate();
		BasePluginActivity activity = getActivity();
		if (activity != null) {
			activity.scheduleBarUpdate(false);
		}
	}

	/**
	 * Keeps the view on the page holding the end of the host's text selection. If that page lies
	 * outside the current page's index range, the view switches there without dropping the
	 * selection. Zoom, clamping and text marks are refreshed either way, and a visible popup is
	 * shown again. Nothing happens while the view has no size.
	 */
	private void syncPageWithCursor() {
		TextSelection.Position cursor = this.pageCache.textSelection
				.getEnd();
		if (cursor == null || !this.pageCache.isOpened()
				|| this.getWidth() <= 0 || this.getMainAreaHeight() <= 0) {
			return;
		}
		PageBase currentPage = this.getCurrentPage();
		if (cursor.page < currentPage.getIndex()
				|| cursor.page > currentPage.getLastIndex()) {
			int oldPage = this.curPage;
			this.curPage = cursor.page;
			this.switchToPage(oldPage, false, true);
		}
		this.updateZoom();
		this.clampScrollPosition();
		this.pageCache.updateTextMarks(this.curPage);
		if (PopupHelper.isPopupVisible(this)) {
			this.onPageClosed();
		}
	}

	public final int getCurPageNo() {
		return this.curPage;
	}

	public String getPageStartText() {
		return pageCache.getPageStartText(curPage);
	}

	/**
	 * Applies the saved page and zoom without range checks; goToPositionIfReady calls it only for
	 * the host the position was taken from.
	 */
	public final void goToPosition(Position position) {
		int oldPage = this.curPage;
		this.curPage = position.pageIndex;
		this.zoomState.copyFrom(position.zoomState);
		this.goToPageWithAnimation(oldPage, false);
	}

	private void goToPositionIfReady(PageHost model,
			Position position) {
		if (this.pageCache == model && model.isOpened()) {
			this.goToPosition(position);
		}
	}

	/**
	 * Returns null when the view is not inside a BasePluginActivity.
	 */
	BasePluginActivity getActivity() {
		Activity activity = ViewFinder.findActivity(this);
		if (activity instanceof BasePluginActivity) {
			return (BasePluginActivity) activity;
		}
		return null;
	}

	// ******************************* //
	// ****** SEARCH ***************** //
	// ******************************* //

	private void setSearchWordRects(boolean fromEnd) {
		Map cache = this.searchCache;
		if (cache != null) {
			Boolean found = (Boolean) cache.get(curPage);
			if (found == null) {
				found = getCurrentPage().hasText(searchText);
				cache.put(curPage, found);
			}
			if (found) {
				List groups = getCurrentPage().getHighlights(searchText);
				if (!groups.isEmpty()) {
					int index;
					if (fromEnd) {
						index = groups.size() - 1;
					} else {
						index = 0;
					}
					searchHitIndex = index;
					scrollToRect(groups, index);
				}
			}
		}
	}

	/**
	 * Linear scan from page (inclusive) to the last page, recording every page it checks; returns
	 * -1 when no page from there on matches.
	 */
	private int firstSearchHitPage(Map map, int page) {
		for (; page < pageCache.getPageCount(); page++) {
			boolean found = pageCache.getPage(page).hasText(searchText);
			map.put(page, found);
			if (found) {
				return page;
			}
		}
		return -1;
	}

	/**
	 * Steps through the host's next indexes after page, reusing memoised answers and stopping at
	 * the first hit, or at -1 past the end. The memo keeps false answers too, so repeated calls do
	 * not search the same pages again.
	 */
	private int nextSearchHitPage(Map map, int page) {
		Boolean found;
		do {
			page = pageCache.getNextPageIndex(page);
			if (page >= pageCache.getPageCount()) {
				return -1;
			}
			found = (Boolean) map.get(page);
			if (found == null) {
				found = pageCache.getPage(page).hasText(searchText);
				map.put(page, found);
			}
		} while (!found);
		return page;
	}

	/**
	 * The same walk backward through the host's previous indexes, until one page matches or the
	 * index drops below 0.
	 */
	private int previousSearchHitPage(Map map, int page) {
		Boolean found;
		do {
			page = pageCache.getPreviousPageIndex(page);
			if (page < 0) {
				return -1;
			}
			found = (Boolean) map.get(page);
			if (found == null) {
				found = pageCache.getPage(page).hasText(searchText);
				map.put(page, found);
			}
		} while (!found);
		return page;
	}

	/**
	 * Both checks run the full walk and may fill the memo as a side effect.
	 */
	public boolean canFindNext() {
		Map cache = this.searchCache;
		if (cache == null) {
			return false;
		}
		return nextSearchHitPage(cache, curPage) != -1;
	}

	public boolean canFindPrevious() {
		Map cache = this.searchCache;
		if (cache == null) {
			return false;
		}
		return previousSearchHitPage(cache, curPage) != -1;
	}

	/**
	 * With no hit ahead, goToPage receives -1 and ignores it.
	 */
	public void findNext() {
		Map cache = this.searchCache;
		if (cache == null) {
			return;
		}
		goToPage(nextSearchHitPage(cache, curPage), false);
	}

	/**
	 * Backward hits are opened with forward = true, so the view starts at the page's bottom-right
	 * and setSearchWordRects picks the last hit.
	 */
	public void findPrevious() {
		Map cache = this.searchCache;
		if (cache == null) {
			return;
		}
		goToPage(previousSearchHitPage(cache, curPage), true);
	}

	/**
	 * Starts a fresh memo, then looks for the first hit from the current page onward, falling back
	 * to the nearest earlier page. With no hit anywhere the search is cleared and false is
	 * returned.
	 */
	public boolean startSearch(String searchText) {
		this.searchText = searchText;
		HashMap map = new HashMap();
		searchCache = map;
		int first = firstSearchHitPage(map, curPage);
		if (first != -1) {
			goToPage(first, false);
			return true;
		}
		int previous = previousSearchHitPage(map, curPage);
		if (previous != -1) {
			goToPage(previous, false);
			return true;
		}
		clearSearch();
		return false;
	}

	/**
	 * Forgets the search that the search bar opened at position, without touching the bar: its
	 * caller hides it.
	 */
	public void clearPosition(Position position) {
		// Unlike clearSearch, this does not call onPageReady; the position argument is not read.
		searchCache = null;
		searchText = null;
		postInvalidate();
	}

	/**
	 * Ends the search and hides the toolbar through onPageReady before redrawing.
	 */
	public void clearSearch() {
		searchCache = null;
		searchText = null;
		onPageReady();
		postInvalidate();
	}

	/**
	 * Besides dropping the cached bitmaps, resets the host, moves to the page holding the
	 * selection's end if needed, and recomputes the selection rects.
	 */
	@Override
	public void clearBitmapCache() {
		updateCounter++;
		super.clearBitmapCache();
		this.pageCache.reset();
		this.syncPageWithCursor();
		this.updateSelectionRects();
	}

	/**
	 * Also clears the host's own cache after the full bitmap reset.
	 */
	public void resetAfterCacheClear() {
		this.clearBitmapCache();
		this.pageCache.clearCache();
		this.postInvalidate();
	}

	/**
	 * Re-sends the view size and recomputes zoom and clamping for it, without touching the bitmap
	 * cache.
	 */
	public void recalcPages() {
		pageCache.setViewSize(getWidth(), getMainAreaHeight());
		updateZoom();
		clampScrollPosition();
		postInvalidate();
	}

	public void stopAndReleaseResources() {
		this.cancelScroll();
		ToolbarHelper.refresh(this);
		postInvalidate();
	}

	/**
	 * Clears the selection and the caches before recycling the host.
	 */
	public void release() {
		cancelScroll();
		clearBitmapCache();
		pageCache.recycle();
	}

	// ******************************* //
	// ****** BOOKMARK MANAGEMENT *** //
	// ******************************* //

	public Bookmark addBookmarkAtCurrentPage() {
		// Builds a bookmark spanning the current page's start text, lets the host prepare it,
		// saves it, appends it to the host's list and redraws. Returns null when no book is open.
		Book book = this.getBook();
		if (book == null) {
			return null;
		}
		String pageText = this.getPageStartText();
		Bookmark rawBookmark = new Bookmark(
				book,
				"",
				new PageSnapshot(new FixedPosition(this.curPage, 0,
						0), new FixedPosition(this.curPage,
						pageText.length(), 0), pageText), LibraryClient
						.getInstance(this.getContext()).getDefaultHighlightingStyleId(), true);
		Bookmark savedBookmark = this.pageCache.prepareBookmark(rawBookmark);
		LibraryClient store = LibraryClient
				.getInstance(this.getContext());
		store.saveBookmark(savedBookmark);
		List bookmarkList = this.pageCache.getBookmarks();
		bookmarkList.add(savedBookmark);
		this.pageCache.setBookmarks(bookmarkList);
		this.postInvalidate();
		return savedBookmark;
	}

	/**
	 * Deletes the bookmark from storage, then removes the first entry with the same uid from the
	 * host's list.
	 */
	public void removeBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			return;
		}
		LibraryClient store = LibraryClient
				.getInstance(this.getContext());
		store.deleteBookmark(bookmark);
		List bookmarks = this.pageCache.getBookmarks();
		Iterator iterator = bookmarks.iterator();
		while (iterator.hasNext()) {
			Bookmark existing = (Bookmark) iterator.next();
			if (bookmark.uid.equals(existing.uid)) {
				iterator.remove();
				break;
			}
		}
		this.pageCache.setBookmarks(bookmarks);
		this.postInvalidate();
	}

	/**
	 * Returns the first visible bookmark covering the start of the current page. That is either
	 * one starting at or before that point whose end lies after it, or one that starts and ends
	 * exactly there.
	 */
	public Bookmark findBookmarkAt() {
		TextPosition position = new TextPosition(
				this.curPage, 0, 0);
		Iterator bookmarkIterator = this.pageCache.getBookmarks().iterator();
		while (bookmarkIterator.hasNext()) {
			Bookmark bookmark = (Bookmark) bookmarkIterator.next();
			if (!bookmark.visible
					|| bookmark.getStart().compareTo(position) > 0) {
				continue;
			}
			TextPosition endPosition = bookmark
					.getEnd();
			if (endPosition != null
					&& (position.compareTo(endPosition) < 0 || bookmark
							.getStart().equals(endPosition) && endPosition.equals(position))) {
				return bookmark;
			}
		}
		return null;
	}

	/**
	 * Saves a position bookmark after deleting any stored ones equal to it.
	 */
	private void updateBookmarks(Bookmark bookmark) {
		if (bookmark != null) {
			LibraryClient store = LibraryClient
					.getInstance(this.getContext());
			Iterator bookmarkIterator = this.getBookmarks().iterator();
			while (bookmarkIterator.hasNext()) {
				Bookmark listBookmark = (Bookmark) bookmarkIterator.next();
				if (bookmark.equals(listBookmark)) {
					store.deleteBookmark(listBookmark);
				}
			}
			store.saveBookmark(bookmark);
			// keeps at most three of these bookmarks
			List list = this.getBookmarks();
			// The freshly fetched list is sorted, so with five stored bookmarks the fourth and
			// fifth are deleted.
			for (int i = 3; i < list.size(); ++i) {
				store.deleteBookmark((Bookmark) list.get(i));
			}
		}
	}

	/**
	 * Builds, without saving it, a bookmark for the position's page whose text is up to 30
	 * characters of that page's text. The last flag is false here, where addBookmarkAtCurrentPage
	 * passes true. Returns null without a book or a position.
	 */
	public Bookmark createBookmarkAt(Position position) {
		Book book = this.getBook();
		if (book != null && position != null) {
			int pageIndex = position.pageIndex;
			String text = this.buildPageSnippet(pageIndex, 30);
			return new Bookmark(
					book,
					null,
					new PageSnapshot(new FixedPosition(pageIndex, 0, 0),
							new FixedPosition(pageIndex, text.length(), 0), text), LibraryClient
							.getInstance(this.getContext()).getDefaultHighlightingStyleId(), false);
		}
		return null;
	}

	/**
	 * Returns a new sorted list from LibraryClient for the current book, queried with
	 * BookmarkQuery(book, false, 10); the list is empty when no book is open.
	 */
	public List getBookmarks() {
		Book book = this.getBook();
		if (book == null) {
			return Collections.EMPTY_LIST;
		}
		ArrayList bookmarksList = new ArrayList(
				LibraryClient.getInstance(this.getContext()).listBookmarksWithPositions(
						new BookmarkQuery(book, false, 10)));
		Collections.sort(bookmarksList, new Bookmark.SortComparator());
		return bookmarksList;
	}

	/**
	 * Returns null when there is no text model.
	 */
	public TocTree getMarkAt(int position) {
		TextModel tree = this.getTextPosition();
		return tree != null ? tree.getElement(position) : null;
	}

	@Override
	public void onPageClosed() {
		// Shows the copy/share popup for the host's selection. When the selection spans the
		// current and the next page, the rects of the two pages are passed separately.
		if (this.pageCache.spansTwoPages(this.curPage)) {
			PopupHelper.showTwoColumnPopup(this, this.getRectsForPage(this.curPage),
					this.getRectsForPage(this.curPage + 1), new CopyShareClickListener(
							this));
		} else {
			PopupHelper.showPopup(this,
					this.getHighlightRects(), new CopyShareClickListener(
							this));
		}
	}

	public boolean supportsFooterSwipe() {
		return true;
	}

	@Override
	protected Footer getFooter() {
		// The footer exists only while the colour profile asks for the footer indicator.
		if (this.getColorProfile() != ReaderDisplaySettings.IndicatorType.footer) {
			this.footer = null;
		} else if (this.footer == null) {
			this.footer = new PluginFooter(this);
		}

		return this.footer;
	}

	/**
	 * The cache reset is posted, so it runs on the UI thread after this call returns.
	 */
	public final void setPageNumbersVisible(boolean visible) {
		this.showPageNumbers = visible;
		this.post(() -> PluginView.this.resetBitmapCacheAndRepaint());
	}

	private void resetBitmapCacheAndRepaint() {
		clearBitmapCache();
		postInvalidate();
	}

	public final boolean isPageNumbersVisible() {
		return this.showPageNumbers;
	}

	@Override
	public final boolean isScrollable() {
		// False without a host, or when the host reports no next page.
		return this.pageCache != null && this.pageCache.isNextPageAvailable(this.curPage);
	}

	@Override
	protected void showHint(String text) {
		InfoViewHelper.showInfo(this, text, null);
	}

	/**
	 * Screen rects of the host's selection on the current page, mapped through the zoom state
	 * without grouping.
	 */
	public final List getHighlightRects() {
		PageBase currentPage = getCurrentPage();
		List rectsAbs = this.pageCache.getSelectionRects(this.curPage);
		List rects = new ArrayList(rectsAbs.size());
		Iterator rectIterator = rectsAbs.iterator();
		while (rectIterator.hasNext()) {
			RectF rect = (RectF) rectIterator.next();
			rects.add(new Rect(Math.round(this.zoomState.toScreenX(
					rect.left, currentPage)), Math.round(this.zoomState
					.toScreenY(rect.top, currentPage)), Math
					.round(this.zoomState.toScreenX(rect.right, currentPage)),
					Math.round(this.zoomState.toScreenY(
							rect.bottom, currentPage))));
		}
		return rects;
	}

	/**
	 * Maps the selection of any page through the current page's offsets; onPageClosed uses this
	 * for both columns of a two-page selection.
	 */
	public final List getRectsForPage(int page) {
		PageBase currentPage = this.getCurrentPage();
		List rectsRel = this.pageCache.getSelectionRects(page);
		List rects = new ArrayList(rectsRel.size());
		Iterator rectIterator = rectsRel.iterator();
		while (rectIterator.hasNext()) {
			RectF rect = (RectF) rectIterator.next();
			rects.add(new Rect(Math.round(this.zoomState.toScreenX(
					rect.left, currentPage)), Math.round(this.zoomState
					.toScreenY(rect.top, currentPage)), Math.round(
					this.zoomState.toScreenX(rect.right, currentPage)), Math
					.round(this.zoomState.toScreenY(rect.bottom, currentPage))));
		}
		return rects;
	}

	protected void postDelayedTask(Runnable action) {
		post(action);
	}

	@Override
	public boolean isAnimating() {
		// True during either an in-page scroll or a page-turn animation.
		return scrolling || isScrollAnimating();
	}

	/**
	 * Refreshes the panels and the menu that show the current page.
	 */
	@Override
	public void onPageChanged() {
		onAttached();
	}

	@Override
	public void onLayoutChanged() {
		recalcPages();
	}

	@Override
	protected void updateLayout() {
		onLayoutReady();
	}

	/**
	 * True while the document is not ready to show pages.
	 */
	@Override
	public boolean isBusy() {
		return !pageCache.isReady();
	}

	/**
	 * True while a text selection is shown on the page.
	 */
	@Override
	public boolean isPageTurning() {
		return !pageCache.textSelection.isEmpty();
	}

	/**
	 * Field initialisers run before the constructor body, so pageIndex is fixed at creation and
	 * zoomState is a separate ZoomState filled from the view's one.
	 */
	public class Position {
		public final ZoomState zoomState = new ZoomState();
		public final int pageIndex = PluginView.this.curPage;

		/**
		 * The view width minus both page offsets, times the saved scale, over the page width: 800
		 * usable pixels, scale 1.5 and a page width of 600 give 2.0.
		 */
		public float getRelativeScale() {
			PageBase page = getPageCache(PluginView.this).getPage(pageIndex);
			return (PluginView.this.getWidth() - page.getLeftOffset() - page.getRightOffset())
					* zoomState.scale / page.getPageWidth();
		}

		private Position() {
			zoomState.copyFrom(PluginView.this.zoomState);
		}
	}
}
