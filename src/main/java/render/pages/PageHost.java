package render.pages;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.graphics.PointF;

import app.selection.TextSelection;
import entity.TextElement;
import geometry.Link;
import layout.PageLayout;
import settings.ContentConfigStore;
import settings.StringSetting;
import zoom.ZoomState;
import render.PageSize;
import toc.TextModel;
import toc.TocTree;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.filesystem.RegularFile;

/**
 * The open document of a plugin view (PDF, DjVu) and its page cache: page sizes, laid-out pages
 * (one page, or two side by side when the view shows spreads), words, lines and the book's
 * bookmarks. Document rectangles are in page pixels with the y axis up; scaleRect turns them into
 * view pixels with the y axis down.
 */
public final class PageHost {
	public final PluginView view;
	public final Book book;
	private final CachedDocument document;

	/**
	 * Runs the layout tasks of the pages, one at a time; a queued task can be removed.
	 */
	public final ThreadPoolExecutor executor =
		new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public final LayoutSettings layoutSettings = new LayoutSettings();
	public final Layouts layouts = new Layouts();
	/**
	 * The text selection; its end is the point that moves while the user drags.
	 */
	public final TextSelection textSelection = new TextSelection();

	private volatile boolean opened;
	private int pageCount;
	private int viewWidth;
	private int viewHeight;
	private final Map<Integer, PageBase> pages = new HashMap<Integer, PageBase>();
	private final Map<Integer, PageSize> sizes = Collections.synchronizedMap(new HashMap<Integer, PageSize>());
	private final Map<Integer, List<TextElement>> words = Collections.synchronizedMap(new HashMap<Integer, List<TextElement>>());
	private volatile List<Bookmark> bookmarks = Collections.emptyList();
	private TextModel textModel;

	/**
	 * Whether pages are fitted inside the view's margins.
	 */
	public static final class LayoutSettings {
		private volatile boolean marginsEnabled = true;

		public boolean isMarginsEnabled() {
			return marginsEnabled;
		}

		public void setMarginsEnabled(boolean enabled) {
			marginsEnabled = enabled;
		}
	}

	/**
	 * The crop margins of the book's pages (the same for every page), kept per book in the
	 * settings.
	 */
	public final class Layouts {
		private StringSetting option() {
			return ContentConfigStore.getInstance(view.getContext())
				.newStringSetting("Crop", book != null ? String.valueOf(book.getId()) : "", "0,0,0,0");
		}

		private volatile PageLayout current;

		public PageLayout getLayout(int index) {
			PageLayout layout = current;
			if (layout == null) {
				layout = PageLayout.parse(option().getString());
				current = layout;
			}
			return layout;
		}

		/**
		 * Crops every page with layout; the pages are laid out anew.
		 */
		public void setLayout(PageLayout layout) {
			option().setString(layout.toString());
			current = layout;
			reset();
		}
	}

	/**
	 * An empty model (no document) is made with a null book and document.
	 */
	public PageHost(PluginView view, Book book, CachedDocument document) {
		this.view = view;
		this.book = book;
		this.document = document;
	}

	public void open(RegularFile file, String password) throws CompoundDocumentException {
		if (document == null) {
			throw new CompoundDocumentException("No document");
		}
		document.open(book, file, password);
		pageCount = document.pageCount();
		opened = true;
	}

	/**
	 * Opens the book's document from the first of its files that exists on the device, with the
	 * password (null for none).
	 */
	public void applyOptions(String password) throws CompoundDocumentException {
		if (book == null) {
			throw new CompoundDocumentException("No book");
		}
		for (org.zenvovel.filesystem.UriFile file : book.files(view.getContext())) {
			if (file instanceof RegularFile && ((RegularFile) file).exists()) {
				open((RegularFile) file, password);
				return;
			}
		}
		throw new CompoundDocumentException("No file for " + book.getTitle());
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Opened and laid out: pages can be drawn only once the view has a size.
	 */
	public boolean isReady() {
		return opened && viewWidth > 0 && viewHeight > 0 && pageCount > 0;
	}

	public int getPageCount() {
		return opened ? pageCount : 0;
	}

	public boolean isNightMode() {
		return view.getStyle().isDarkBackground();
	}

	/**
	 * Zoomed tiles are kept unless the device reports low memory.
	 */
	public boolean isCachingEnabled() {
		final ActivityManager manager =
			(ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		return manager == null || !manager.isLowRamDevice();
	}

	/**
	 * Two pages side by side, as the two-column setting asks for the current view shape.
	 */
	public boolean showsSpreads() {
		return view.isHorizontalScrollMode();
	}

	/**
	 * In a spread the step is two pages, but page 1 still goes back to page 0.
	 */
	public int getPreviousPageIndex(int page) {
		return page > 0 ? Math.max(0, page - (showsSpreads() ? 2 : 1)) : -1;
	}

	public int getNextPageIndex(int page) {
		return page + (showsSpreads() ? 2 : 1);
	}

	public boolean isNextPageAvailable(int page) {
		return opened && getNextPageIndex(page) < pageCount;
	}

	/**
	 * The page shown from index on; pages are laid out for the current view size.
	 */
	public PageBase getPage(int index) {
		synchronized (pages) {
			PageBase page = pages.get(index);
			if (page == null) {
				page = showsSpreads() && index + 1 < pageCount
					? new SpreadPage(this, index)
					: new SinglePage(this, index);
				pages.put(index, page);
			}
			return page;
		}
	}

	public void setViewSize(int width, int height) {
		if (width != viewWidth || height != viewHeight) {
			viewWidth = width;
			viewHeight = height;
			reset();
		}
	}

	/**
	 * Keeps the pages around the current one and lets the document drop the others.
	 */
	public void setCurrentPage(int page) {
		final List<Integer> keep = new ArrayList<Integer>();
		for (int i = getPreviousPageIndex(page); i <= getNextPageIndex(page) + 1; ++i) {
			if (i >= 0 && i < pageCount) {
				keep.add(i);
			}
		}
		synchronized (pages) {
			for (Integer index : new ArrayList<Integer>(pages.keySet())) {
				if (!keep.contains(index)) {
					pages.remove(index).cancel();
				}
			}
		}
		if (document != null) {
			document.uncacheAllExcept(keep);
		}
	}

	/**
	 * Drops the laid-out pages, for example after the view size or the settings changed.
	 */
	public void reset() {
		synchronized (pages) {
			for (PageBase page : pages.values()) {
				page.cancel();
			}
			pages.clear();
		}
	}

	public void clearCache() {
		reset();
		words.clear();
		if (document != null) {
			document.clearCache();
		}
	}

	public void recycle() {
		reset();
		executor.shutdownNow();
		opened = false;
		if (document != null) {
			document.close();
		}
	}

	/**
	 * Draws the page at index over the whole bitmap; false when it is out of range or the
	 * drawing failed.
	 */
	public boolean renderPage(Bitmap bitmap, int index) {
		return index >= 0 && index < getPageCount() && getPage(index).renderToBitmap(bitmap);
	}

	public PageSize getPageSize(int index) {
		if (document == null || !opened) {
			return null;
		}
		PageSize size = sizes.get(index);
		if (size == null) {
			size = document.pageSize(index);
			if (size != null) {
				sizes.put(index, size);
			}
		}
		return size;
	}

	/**
	 * The size if it was read already; never asks the document.
	 */
	public PageSize getCachedPageSize(int index) {
		return sizes.get(index);
	}

	/**
	 * The width of the page once cropped, in page pixels.
	 */
	public float getPageWidthAt(int index) {
		final PageSize size = getPageSize(index);
		return size != null ? layouts.getLayout(index).widthFor(size.width) : 1.0f;
	}

	public float getPageHeightAt(int index) {
		final PageSize size = getPageSize(index);
		return size != null ? layouts.getLayout(index).heightFor(size.height) : 1.0f;
	}

	/**
	 * The part of the page that is drawn (inside the crop margins), in page pixels.
	 */
	public Rect getPageSource(int index) {
		final Rect full = getFullPage(index);
		final PageLayout layout = layouts.getLayout(index);
		return new Rect(
			full.width() * layout.cropLeft / 100,
			full.height() * layout.cropTop / 100,
			full.width() - full.width() * layout.cropRight / 100,
			full.height() - full.height() * layout.cropBottom / 100
		);
	}

	private Rect getFullPage(int index) {
		final PageSize size = getPageSize(index);
		return size != null
			? new Rect(0, 0, Math.round(size.width), Math.round(size.height))
			: new Rect(0, 0, 1, 1);
	}

	/**
	 * Renders the source part of the page (the whole uncropped page when null) into bounds of the
	 * bitmap (all of it when null). Pages of the view are drawn in high quality, thumbnails (no
	 * source) plainly.
	 */
	public void drawPageBitmap(Bitmap bitmap, int index, Rect source, Rect bounds) {
		if (document == null || !opened) {
			return;
		}
		document.render(
			bitmap,
			index,
			source != null ? source : getFullPage(index),
			bounds != null ? bounds : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
			source != null
		);
	}

	/**
	 * A document rectangle (y up) of the page at index as view pixels (y down) of the cropped page
	 * at the given scale.
	 */
	public RectF scaleRect(RectF rect, float scale, int index) {
		final Rect full = getFullPage(index);
		final Rect source = getPageSource(index);
		return new RectF(
			(rect.left - source.left) * scale,
			(full.height() - Math.max(rect.top, rect.bottom) - source.top) * scale,
			(rect.right - source.left) * scale,
			(full.height() - Math.min(rect.top, rect.bottom) - source.top) * scale
		);
	}

	/**
	 * The words of the page, as the document reports them.
	 */
	public List<TextElement> getTextElements(int index) {
		if (document == null || !opened || index < 0 || index >= pageCount) {
			return Collections.emptyList();
		}
		List<TextElement> list = words.get(index);
		if (list == null) {
			list = document.wordEntities(index);
			words.put(index, list);
		}
		return list;
	}

	/**
	 * The words of the page as hit-test regions (in document coordinates).
	 */
	public List<geometry.TextElement> getRegionRowsAt(int index) {
		final List<TextElement> elements = getTextElements(index);
		final List<geometry.TextElement> regions = new ArrayList<geometry.TextElement>(elements.size());
		for (TextElement element : elements) {
			regions.add(new geometry.TextElement(element.rects, 0, element.pageIndex,
				element.end - element.start, element.index, element.start));
		}
		return regions;
	}

	/**
	 * The text lines of the page: runs of consecutive words whose vertical extents overlap, each
	 * as the rectangle around its words (in document coordinates).
	 */
	public List<Link> getLayoutRowsAt(int index) {
		final List<Link> rows = new ArrayList<Link>();
		RectF line = null;
		for (TextElement element : getTextElements(index)) {
			for (RectF rect : element.rects) {
				final float top = Math.max(rect.top, rect.bottom);
				final float bottom = Math.min(rect.top, rect.bottom);
				if (line != null && bottom < line.top && top > line.bottom) {
					line.set(Math.min(line.left, rect.left), Math.max(line.top, top),
						Math.max(line.right, rect.right), Math.min(line.bottom, bottom));
				} else {
					if (line != null) {
						rows.add(new Link(Collections.singletonList(line)));
					}
					line = new RectF(rect.left, top, rect.right, bottom);
				}
			}
		}
		if (line != null) {
			rows.add(new Link(Collections.singletonList(line)));
		}
		return rows;
	}

	/**
	 * The links of the page (to other pages or to addresses), in document coordinates.
	 */
	public List<entity.Link> getLinksAt(int index) {
		if (document == null || !opened || index < 0 || index >= pageCount) {
			return Collections.emptyList();
		}
		return (List<entity.Link>) document.linkEntities(index);
	}

	public boolean pageHasText(int index, String text) {
		return document != null && opened && document.matches(index, text);
	}

	/**
	 * Each hit of the query on the page as the rectangles of its lines (document coordinates).
	 */
	public List<List<RectF>> findTextAt(int index, String query) {
		if (document == null || !opened) {
			return Collections.emptyList();
		}
		return (List<List<RectF>>) document.search(index, query);
	}

	/**
	 * View-pixel rectangles of the words of the page that overlap the characters start..end.
	 */
	public List<RectF> getTextRects(int index, int start, int end) {
		final List<RectF> rects = new ArrayList<RectF>();
		final float scale = getPage(index).getScale();
		for (TextElement element : getTextElements(index)) {
			if (element.end > start && element.start < end) {
				for (RectF rect : element.rects) {
					rects.add(scaleRect(rect, scale, index));
				}
			}
		}
		return rects;
	}

	/**
	 * The first characters of the page text, for a bookmark made at the page start.
	 */
	public String getPageStartText(int index) {
		if (document == null || !opened) {
			return "";
		}
		final String text = document.text(index, 0, Math.min(document.charsCount(index), 128));
		return text != null ? text.trim() : "";
	}

	public TocTree getTocTree() {
		return document != null && opened ? document.tocTree() : null;
	}

	/**
	 * The table of contents as the reader's TOC model, read from the document once; null when the
	 * document has none.
	 */
	public synchronized TextModel getTextModel() {
		if (textModel == null) {
			final TocTree tree = getTocTree();
			if (tree != null && tree.hasChildren()) {
				textModel = new TextModel(tree);
			}
		}
		return textModel;
	}

	public List<Bookmark> getBookmarks() {
		return new ArrayList<Bookmark>(bookmarks);
	}

	/**
	 * Replaces the bookmarks shown on the pages; their highlight areas are rebuilt.
	 */
	public void setBookmarks(List<Bookmark> list) {
		bookmarks = new ArrayList<Bookmark>(list);
		synchronized (pages) {
			for (PageBase page : pages.values()) {
				page.invalidateRegions();
			}
		}
	}

	/**
	 * The document's own form of a new bookmark (it may add its selection data).
	 */
	public Bookmark prepareBookmark(Bookmark bookmark) {
		return document != null ? document.captureBookmark(bookmark) : bookmark;
	}

	public Bookmark resolveBookmark(Bookmark bookmark) {
		return document != null ? document.resolveBookmark(bookmark) : bookmark;
	}

	/**
	 * Drops what was laid out for the page so that it is drawn anew; false when it is out of
	 * range.
	 */
	public boolean refreshPage(int index) {
		if (index < 0 || index >= getPageCount()) {
			return false;
		}
		words.remove(index);
		synchronized (pages) {
			final PageBase page = pages.remove(index);
			if (page != null) {
				page.cancel();
			}
		}
		return true;
	}

	public BitmapCache createBitmapCache(int pageHeight, BitmapTask.Listener listener) {
		return new BitmapCache(this, pageHeight, listener);
	}

	/**
	 * The word of the document behind a hit-test region of a page, or null.
	 */
	public TextElement findWord(geometry.TextElement region) {
		if (region == null) {
			return null;
		}
		for (TextElement element : getTextElements(region.paragraphIndex)) {
			if (element.start == region.charOffset) {
				return element;
			}
		}
		return null;
	}

	private TextElement findWord(TextSelection.Position position) {
		if (position == null) {
			return null;
		}
		for (TextElement element : getTextElements(position.page)) {
			if (element.start == position.start && element.end == position.end) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The words from start to end (positions of a text selection), joined by spaces; null when
	 * there is no document.
	 */
	public String getText(TextSelection.Position start, TextSelection.Position end) {
		if (document == null || !opened) {
			return null;
		}
		final StringBuilder text = new StringBuilder();
		for (int page = Math.max(0, start.page); page <= end.page && page < pageCount; page++) {
			for (TextElement element : getTextElements(page)) {
				// a selection position holds the start and end of its word in the page text
				final boolean afterStart = page > start.page || element.start >= start.start;
				final boolean beforeEnd = page < end.page || element.start <= end.start;
				if (afterStart && beforeEnd) {
					if (text.length() > 0) {
						text.append(' ');
					}
					text.append(element.text);
				}
			}
		}
		return text.toString();
	}

	/**
	 * Collects the selected words of the pages shown from page on, with the points of the
	 * selection handles.
	 */
	public void updateTextMarks(int page) {
		final List<TextElement> elements = new ArrayList<TextElement>(getTextElements(page));
		if (showsSpreads() && page + 1 < getPageCount()) {
			elements.addAll(getTextElements(page + 1));
		}
		textSelection.collectElements(elements);
	}

	/**
	 * The selected rectangles on the page, in view pixels of that page.
	 */
	public List<RectF> getSelectionRects(int page) {
		final List<RectF> rects = new ArrayList<RectF>();
		if (page < 0 || page >= getPageCount()) {
			return rects;
		}
		final float scale = getPage(page).getScale();
		for (Object rect : textSelection.getElementsOnPage(page)) {
			rects.add(scaleRect((RectF) rect, scale, page));
		}
		return rects;
	}

	private PointF toPagePixels(PointF point, int page) {
		final RectF rect = scaleRect(new RectF(point.x, point.y, point.x, point.y), getPage(page).getScale(), page);
		return new PointF(rect.left, rect.top);
	}

	/**
	 * Where the start handle is drawn on the page, in view pixels of that page.
	 */
	public PointF getSelectionStart(int page) {
		return toPagePixels(textSelection.startPoint, page);
	}

	public PointF getSelectionEnd(int page) {
		return toPagePixels(textSelection.endPoint, page);
	}

	/**
	 * True when the selection ends on the page after the shown one, in a two-page spread.
	 */
	public boolean spansTwoPages(int page) {
		return showsSpreads() && page + 1 < getPageCount()
			&& !textSelection.getElementsOnPage(page + 1).isEmpty();
	}

	/**
	 * Moves the dragged end of the selection to the word; false when nothing changed.
	 */
	public boolean selectAt(TextElement word) {
		return textSelection.isEmpty() ? textSelection.setSingle(word) : textSelection.setEnd(word);
	}

	/**
	 * Takes hold of a selection handle near the screen point x, y: the held handle becomes the
	 * end of the selection, which selectAt then moves. False when no handle is near.
	 */
	public boolean grabHandle(int page, int x, int y, ZoomState zoom) {
		if (textSelection.isEmpty() || page < 0 || page >= getPageCount()) {
			return false;
		}
		updateTextMarks(page);
		final PageBase shown = getPage(page);
		final float slop = android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop() * 2;
		if (textSelection.hasEnd() && isNear(zoom.toScreenPoint(getSelectionEnd(page), shown), x, y, slop)) {
			return true;
		}
		if (textSelection.hasStart() && isNear(zoom.toScreenPoint(getSelectionStart(page), shown), x, y, slop)) {
			final TextElement start = findWord(textSelection.getStart());
			final TextElement end = findWord(textSelection.getEnd());
			if (start != null && end != null) {
				textSelection.setBounds(end, start);
				updateTextMarks(page);
				return true;
			}
		}
		return false;
	}

	private static boolean isNear(android.graphics.Point point, int x, int y, float slop) {
		final float dx = point.x - x;
		final float dy = point.y - y;
		return dx * dx + dy * dy <= slop * slop;
	}
}
