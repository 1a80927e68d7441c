/*
 * Shows a book as turnable pages. The main text goes in primaryView, and a second page view opens
 * when a label points into a different model. Opening runs under pageLock and this object's
 * monitor: it loads the text model, reads the position index into bookModel, places the main view
 * and applies bookmark highlights. Page turns, scrolling, selection-driven auto-scroll and search
 * moves all act on activeView, and most of them end by redrawing and reporting the main view's
 * position through selectRange. While a restored SavedState is pending, the view is in snapshot
 * mode: it draws a stored screenshot, drops page jumps and hands the same state back when saved.
 */
package app.reader.ui;

import textmodel.BookmarkPoint;
import pages.PageBase;
import pages.PageSnapshot;
import text.PositionSource;
import position.TextPosition;
import model.FixedPosition;

import app.position.BookModel;
import app.position.BookmarkRequests;
import app.position.ComicPageMap;
import position.PageKey;

import toc.TocTree;
import toc.TextModel;

import preview.TextPreview;
import style.StyleLoader;
import style.StyleOptions;
import hyphenation.LanguageSettings;

import app.fonts.CanvasRecorder;
import app.fonts.FontManager;
import app.fonts.PageRenderer;
import app.fonts.PagesInfo;
import app.fonts.RecordingRenderer;
import app.fonts.Side;

import app.reader.display.ColorProfile;
import app.reader.display.ReaderDisplaySettings;
import footer.ReaderFooter;

import app.progress.ProgressOverlay;

import app.textposition.BookPosition;
import app.textposition.CustomDataPosition;
import app.textposition.ElementPosition;
import app.textposition.MapDataPosition;

import util.ColorUtils;
import util.DisplayDensity;
import util.PageSide;
import util.PositionComparator;
import common.TaskScheduler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.text.BookLoadingInProgressException;
import org.zenvovel.text.TextDatabase;
import org.zenvovel.text.TextDatabase.BookText;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.text.view.Highlight;
import org.zenvovel.text.view.TextCursor;
import org.zenvovel.text.view.PageDescriber;
import org.zenvovel.text.view.PageMessages;
import org.zenvovel.text.view.ParagraphCursorCache;
import org.zenvovel.text.view.SelectionMove;
import org.zenvovel.text.view.HitTarget;
import org.zenvovel.text.view.TextPageView;
import org.zenvovel.text.view.SelectionInfo;
import org.zenvovel.widget.AnimationProvider;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.Footer;
import org.zenvovel.widget.PageBitmapCache;
import org.zenvovel.widget.PageView;

public abstract class ReaderView extends PageView {
	/**
	 * Preloading of adjacent pages and animated page turns both run on this single background
	 * thread, so they run one at a time in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Each still draw gives it the current page's image rect, and it may draw the page itself.
	 * While it reports zoomed, page turns skip the animation.
	 */
	public final ImageZoomController zoomController = new ImageZoomController(this);

	/**
	 * Volatile because it is written while opening and read from the UI thread and the executor
	 * through getOpenedBookState. It is null when no book is open.
	 */
	private volatile BookmarkStore openBookData;
	/**
	 * The position index of the open book. It is null while a book is opening or when none is
	 * open, and every helper that resolves or compares bookmarks returns a fallback on null.
	 */
	private volatile BookModel bookModel;
	/**
	 * Set when the width or scroll mode changes during snapshot mode. clearSnapshot then clears
	 * the page caches once.
	 */
	private boolean needsReload;
	private final TextDatabase textLoader;
	/**
	 * Recorders captured while pages of primaryView are drawn, keyed by page side. switchPage
	 * shifts the entries so each recorder stays with its page, and every access locks this map.
	 */
	private final Map pageHighlights = new HashMap(); // PageSide -> CanvasRecorder
	/**
	 * onDraw draws it only when its size equals the view's current size.
	 */
	private Bitmap cachedSnapshot;
	private ProgressOverlay footerTask;
	/**
	 * Registered with FontManager only while attached, so a font change causes a redraw.
	 */
	private final Runnable updateTask = this::invalidateView;

	/**
	 * The pixel remainder of a partial scroll. getPageRenderer passes it to the page key and
	 * drawing as a shift, and adjacent pages are not preloaded while it is set.
	 */
	private volatile Integer scrollOffset; // null, if not scrolling
	/**
	 * Non-null means snapshot mode. It is set only by a deferred restore and cleared by
	 * clearSnapshot.
	 */
	private volatile SavedState pendingState;
	/**
	 * The single scheduled auto page turn used while a selection cursor is dragged near an edge.
	 * It is replaced or cancelled under stateLock.
	 */
	private volatile DelayedPageTurn pendingScroll;
	private boolean lastLayoutFlag;
	/**
	 * Starts at -1, so the first draw normally finds a different font generation and clears the
	 * page caches.
	 */
	private long lastSettingsStamp = -1;
	/**
	 * Held for the whole of opening a book. runIfNotBusy only tries it, so page jumps that arrive
	 * meanwhile are dropped rather than queued.
	 */
	private final ReentrantLock pageLock = new ReentrantLock();
	public final TextPageView primaryView = new TextPageView(this);
	final TextPageView secondaryView = new TextPageView(this);
	public volatile TextPageView activeView = primaryView;
	/**
	 * Holds null before loading, the TextModel, or a plain Object when the book has none. It is
	 * reset on every open.
	 */
	private volatile Object cachedTextModel;
	private final Object stateLock = new Object();
	/**
	 * Set by gotoTextPosition so that restorePendingJump can return to the page left behind,
	 * within two minutes.
	 */
	private volatile RecentPosition pendingJump;
	/**
	 * ElementTapHandler entries, asked in insertion order.
	 */
	private final List highlighters = new ArrayList();

	/**
	 * Called once for every book that is opened.
	 */
	protected abstract BookmarkStore createBookmarkStore(final Book book);

	/**
	 * When true, onRestoreInstanceState only keeps the state and enters snapshot mode. setBook
	 * then finishes the restore.
	 */
	protected abstract boolean isRestoreDeferred();

	/**
	 * Shows the menu of the current text selection (copy, share, ...) over it.
	 */
	protected abstract void refreshSelectionMenu();

	/**
	 * The size of a selection cursor as the overlay draws it: a bar of a quarter inch with a
	 * round grip at one end.
	 */
	public final Size getSelectionCursor() {
		final int dpi = DisplayDensity.of(getContext()).dpi();
		// Integer division: at 320 dpi the width is 320/120 = 2, times 12 plus 1 = 25, and the
		// height is 320/4 + 1 = 81.
		return new Size(dpi / 120 * 12 + 1, dpi / 4 + 1);
	}

	public ReaderView( Context context,  AttributeSet attrs) {
		super(context, attrs);
		textLoader = new TextDatabase(context);
		setupInteraction();
	}

	/**
	 * Selects the view that getSlotPosition reads: main is primaryView, secondary is
	 * secondaryView, and active is whichever view is currently active.
	 */
	public enum PageSlot {main, secondary, active}

	@Override
	public final Book getBook() {
		final BookmarkStore data = getOpenedBookState();
		return data != null ? data.book : null;
	}

	/**
	 * Runs on the executor after each still draw. morePages is the result of drawFooter; when it
	 * is false, the page info is rebuilt and a redraw is requested. Neighbouring pages are
	 * rendered into the cache only when there is no partial scroll, because a scrolled page's keys
	 * carry the shift.
	 */
	private void preloadAdjacentPages( final boolean morePages) {
		final TextPageView view = activeView;
		if (!morePages) {
			view.getPageInfo(true);
			invalidateView();
		}
		if (scrollOffset == null) {
			preparePageTurn(view, PageSide.next);
			preparePageTurn(view, PageSide.previous);
		}
	}

	private void preloadAdjacentPagesAsync( final boolean morePages) {
		executor.execute(
			() -> preloadAdjacentPages(morePages)
		);
	}

	private PageBase buildPageContent( final TextCursor cursor, int limit, final boolean compact) {
		// Comic page maps carry no text, so their pages become an empty snapshot instead of a text
		// preview.
		final boolean isImageOnly = bookModel != null && bookModel.positionIndex instanceof ComicPageMap;
		PageBase page_content = isImageOnly ? new PageSnapshot(cursor, cursor, "") : TextPreview.build(cursor, limit);
		// In compact mode a blank page gets a message. The cast runs only when isImageOnly is
		// false, so page_content is then a TextPreview: truncated previews and comics get
		// IMAGE_ONLY, and other blank pages get BLANK.
		if (compact && page_content.getText().trim().isEmpty()) {
			final String message = getContext().getString(
				isImageOnly || ((TextPreview)page_content).truncated ? PageMessages.IMAGE_ONLY : PageMessages.BLANK
			);
			page_content = new PageSnapshot(cursor, cursor, message);
		}
		return page_content;
	}

	/**
	 * Posted back from renderSnapshotAsync. The screenshot is dropped if another state replaced
	 * the pending one meanwhile, or if the view was detached, so a late render never shows over a
	 * different restore.
	 */
	private void storeSnapshot(final SavedState saved, final Bitmap screenshot) {
		if (pendingState == saved && isAttachedToWindow()) {
			cachedSnapshot = screenshot;
			invalidateView();
		}
	}

	/**
	 * Callback for requestBookmarks. Bookmarks that do not resolve, or that point into a model
	 * other than this view's, are skipped. A style id with no matching entry passes a null style
	 * to BookPageRange.create.
	 */
	private void applyBookmarkHighlights(final BookText model, final HashMap<Integer, HighlightingStyle> styles, final TextPageView view, final BookmarkStore storage, final List<Bookmark> markers) {
		for (final Bookmark mark : markers) {
			final BookmarkRequests.NavigationTarget target = resolveBookmarkTarget(mark);
			if (target == null || !PositionComparator.sameBook(model.bookId, target.getEntry())) {continue;}
			final HighlightingStyle style = styles.get(mark.getStyleId());
			final BookPageRange range = BookPageRange.create(mark, style, view, bookModel, storage, getDefaultStyle(), ReaderDisplaySettings.instanceFor(getContext()));
			if (range != null) {view.addHighlight(range);}
		}
		invalidateView();
	}

	private void drawCurrentPage( final Canvas target) {
		final PageBitmapCache.PageSource thePage = getPageRenderer(PageSide.current);
		final Bitmap buffer = bitmapCache.getBitmap(thePage);
		// Nothing is cached for the current page yet, so the background and the recorded
		// highlights are drawn in its place.
		if (buffer == null) {
			drawEmptyBackground(target);
			return;
		}
		// The image rect is passed only when there is no partial scroll. During a scroll it is
		// null, so zoom does not apply to the shifted page.
		zoomController.setPage(scrollOffset == null ? activeView.getImageRect() : null);
		if (!zoomController.draw(target, buffer)) {
			target.drawBitmap(buffer, 0, 0, paint);
			thePage.drawContent(target);
		}
		final boolean filled = drawFooter(target, null);
		// Two hops: the post runs after this draw, and the executor then does the preloading off
		// the UI thread.
		post(() -> preloadAdjacentPagesAsync(filled));
	}

	/**
	 * Builds start and end targets from the bookmark's model id and lets bookModel produce the
	 * bookmark. It returns null before a book is open, which every caller checks.
	 */
	private Bookmark resolveBookmark(final Bookmark mark) {
		return bookModel != null ? bookModel.createBookmark(mark, new BookmarkRequests.NavigationTarget(mark.modelId, mark.getStart()),
			new BookmarkRequests.NavigationTarget(mark.modelId, mark.getEnd()))
			: null;
	}

	/**
	 * After the turn, the main view's new position is reported. Recorders exist only for
	 * primaryView. Turning to next moves current to previous and next to current, and drops next,
	 * which is recorded again when it is drawn. The new current recorder is then saved under the
	 * book id for drawBookToCanvas to replay.
	 */
	private synchronized void switchPage( final PageSide side) {
		activeView.turnPage(side);
		final BookmarkStore data = getOpenedBookState();
		if (data != null) {data.selectRange(getSlotPosition(PageSlot.main));}
		if (isPrimaryActive()) {
			final CanvasRecorder highlights;
			synchronized (pageHighlights) {
				switch (side) {
					case next:
						pageHighlights.put(PageSide.previous, pageHighlights.get(PageSide.current));
						pageHighlights.put(PageSide.current, pageHighlights.get(PageSide.next));
						pageHighlights.remove(PageSide.next);
						break;
					case previous:
						pageHighlights.put(PageSide.next, pageHighlights.get(PageSide.current));
						pageHighlights.put(PageSide.current, pageHighlights.get(PageSide.previous));
						pageHighlights.remove(PageSide.previous);
						break;
					default:
						break;
				}
				highlights = (CanvasRecorder) pageHighlights.get(PageSide.current);
			}
			if (data != null && highlights != null) {highlights.save(getContext(), data.book.getId());}
		}
	}

	/**
	 * Lays out the page for the side, sizes the cache to the main area and asks for its bitmap, so
	 * the page is rendered through the renderer's createKey when the cache does not hold it.
	 */
	private void preparePageTurn( final TextPageView view, final PageSide side) {
		view.refreshPageFor(side);
		bitmapCache.setSize(getWidth(), getMainAreaHeight());
		bitmapCache.getBitmap(getPageRenderer(side));
	}

	private void renderSnapshotAsync(final Book book, final SavedState saved) {
		try {
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Before layout the view may be zero by zero, so the display size is used instead.
			final int width = getWidth() > 0 ? getWidth() : metrics.widthPixels;
			final int height = getHeight() > 0 ? getHeight() : metrics.heightPixels;
			final Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			final Canvas surface = new Canvas(screenshot);
			drawBookToCanvas(surface, book, width, height);
			// Drawing happens on the calling thread, and only handing over the bitmap is posted to
			// the UI thread.
			post(() -> storeSnapshot(saved, screenshot));
		} catch (final OutOfMemoryError ignored) {
		}
	}

	private TextPosition getPagePosition(final TextPageView view) {
		final TextCursor start = view.getStartCursor();
		// Null when the view has no cursor or its page is empty.
		return start == null || start.isEmpty() ? null : start.getPosition();
	}

	private void drawBookToCanvas(final Canvas canvas, final Book book, final int width, final int height) {
		final PageRenderer renderer = new PageRenderer(getContext(), new PageRenderer.RenderSize(width, height, width, height, 0, 0), 0);
		final ColorProfile style = getDefaultStyle();
		renderer.drawBackground(canvas, style);
		if (book != null) {
			final DRMInfo info = DRMInfo.info(book, null);
			// The recorded page is replayed only when no DRM info exists or the book is readable.
			if (info == null || info.isBookReadable) {
				renderer.setTextColor(style.textColor.getLong());
				CanvasRecorder.replay(getContext(), book.getId(), canvas, renderer);
			}
		}
	}

	/**
	 * A null label returns to primaryView and reports true. A label whose model is found shows
	 * that model in secondaryView and reports true. An unknown label empties secondaryView, falls
	 * back to primaryView and reports false.
	 */
	private boolean openBookmarkPosition( final String locationLabel) {
		clearMessage();
		if (locationLabel != null) {
			final BookText model = textLoader.findModel(locationLabel);
			secondaryView.setModel(model, null);
			if (model != null) {
				setBookmarkHighlightings(secondaryView);
				activeView = secondaryView;
				return true;
			}
			activeView = primaryView;
			return false;
		}
		activeView = primaryView;
		return true;
	}

	private void openBookLocked(final BookmarkStore openData, final PositionSource position, final boolean usePosition) throws BookException {
		// Holding pageLock during the open makes runIfNotBusy skip page jumps until the book is
		// placed.
		pageLock.lock();
		try {
			openBookInternal(openData, position, usePosition);
		} finally {
			pageLock.unlock();
		}
	}

	private synchronized void openBookInternal(final BookmarkStore openData, final PositionSource position, final boolean restoreLocation) throws BookException {
		clearMessage();
		this.openBookData = openData;
		bookModel = null;
		invalidateView();
		if (openData != null) {
			// The book must be stored before readModel, which takes no book argument.
			textLoader.storeBook(openData.book);
			while (true) {
				final BookText model;
				try {
					// While the text database is still loading, this loops with a 50 ms sleep
					// until a model or null comes back. The calling thread blocks meanwhile.
					model = textLoader.readModel(null);
				} catch (final BookLoadingInProgressException l) {
					try {
						Thread.sleep(50);
					} catch (final Throwable ex) {}
					continue;
				}
				// With no model, the open is undone before throwing, so getOpenedBookState returns
				// null afterwards.
				if (model == null) {
					this.openBookData = null;
					primaryView.setModel(null, null);
					throw new BookOpeningException(new BookOpeningError(-1, null));
				}
				bookModel = textLoader.readPositionIndex(openData.book);
				// restoreLocation chooses the store's saved bookmark range over the given
				// position; a null target places the model with no fixed position.
				final PositionSource target = restoreLocation ? openData.getBookmarkRange(bookModel) : position;
				LanguageSettings.instanceFor(getContext()).applyLanguage(openData.book.getLanguage());
				primaryView.setModel(model, target != null ? new FixedPosition(target) : null);
				setBookmarkHighlightings(primaryView);
				preparePageTurn(primaryView, PageSide.current);
				// Runs after the page is prepared, so getSlotPosition sees the placed start
				// cursor.
				openData.addHighlight(bookModel, getSlotPosition(PageSlot.main));
				break;
			}
		} else {
			textLoader.storeBook(null);
			primaryView.setModel(null, null);
		}
		// Every open, whether it succeeds or not, ends in primaryView with secondaryView empty and
		// the text model cache reset.
		openBookmarkPosition(null);
		secondaryView.setModel(null, null);
		cachedTextModel = null;
		invalidateView();
	}

	/**
	 * Cancelling with the scheduler stops a queued turn from firing after it is cleared. Calls
	 * from updatePendingScroll re-enter stateLock, which a Java monitor allows.
	 */
	private void clearPendingScroll() {
		synchronized (stateLock) {
			if (pendingScroll != null) {
				pendingScroll.cancelTask();
				pendingScroll = null;
			}
		}
	}

	/**
	 * Keeps at most one DelayedPageTurn. A task bound to another view, or running in the other
	 * direction, is cancelled first. When the direction is unchanged only the origin moves, so the
	 * 400 ms delay already running is kept. none cancels the task.
	 */
	private void updatePendingScroll(final Point point, final SelectionMove direction) {
		synchronized (stateLock) {
			if (pendingScroll != null && pendingScroll.view != activeView) {clearPendingScroll();}
			switch (direction) {
				case forward:
					if (pendingScroll != null && !pendingScroll.forward) {clearPendingScroll();}
					if (pendingScroll == null) {
						pendingScroll = new DelayedPageTurn(true, point);
					} else {pendingScroll.origin.set(point.x, point.y);}
					break;
				case back:
					if (pendingScroll != null && pendingScroll.forward) {clearPendingScroll();}
					if (pendingScroll == null) {
						pendingScroll = new DelayedPageTurn(false, point);
					} else {pendingScroll.origin.set(point.x, point.y);}
					break;
				case none:
					clearPendingScroll();
					break;
			}
		}
	}

	private void setupInteraction() {
		setFocusableInTouchMode(true);
		setClickable(true);
		setLongClickable(true);
	}

	/**
	 * Old BookPageRange highlights are removed before the bookmarks are requested, so repeated
	 * calls do not stack highlights. Styles are indexed by styleId for the callback, which may run
	 * after this method returns.
	 */
	private void setBookmarkHighlightings( final TextPageView view) {
		final BookmarkStore data = getOpenedBookState();
		final BookText model = view.getTextModel();
		if (data != null && model != null) {
			view.removeHighlights(BookPageRange.class);
			final HashMap<Integer, HighlightingStyle> styles = new HashMap<>();
			for (final HighlightingStyle s : (List<HighlightingStyle>) data.getHighlights()) {styles.put(s.styleId, s);}
			data.requestBookmarks(
				m -> applyBookmarkHighlights(model, styles, view, data, m)
			);
		}
	}

	/**
	 * Only the main view's page is recorded; a position in secondaryView is never stored here.
	 */
	private void storeCurrentPosition() {
		final BookmarkStore data = getOpenedBookState();
		if (data == null || !isPrimaryActive()) {return;}
		storeBookmarkAndPrune(data, createBookmarkAt(30, false));
	}

	/**
	 * Example: the store holds A, B, C and D, and the new mark overlaps B. B is removed, the mark
	 * is saved, the list is sorted by timestamp, and every entry from index 3 on is removed,
	 * leaving three. Without bookModel no overlap is found.
	 */
	private void storeBookmarkAndPrune( final BookmarkStore data, final Bookmark mark) {
		if (mark == null) {return;}
		for (final Bookmark b : (List<Bookmark>) data.getBookmarks()) {
			if (bookModel != null && bookModel.overlaps(mark, b)) {data.removeBookmark(b);}
		}
		data.saveBookmark(mark);
		final List<Bookmark> bookmarks = new ArrayList<>(data.getBookmarks());
		Collections.sort(bookmarks, new Bookmark.ByTimestampComparator());
		for (int i = 3; i < bookmarks.size(); ++i) {data.removeBookmark(bookmarks.get(i));}
	}

	private void refreshIfCurrentBook( final BookmarkStore data, final Bookmark mark) {
		// Skips the refresh if another book was opened since the update was queued.
		if (getOpenedBookState() == data) {refreshHighlightings();}
	}

	private void storeBookmarkForPage( final TextCursor start) {
		final BookmarkStore data = getOpenedBookState();
		if (data == null || start == null || start.isEmpty()) {return;}
		final PageBase content = buildPageContent(start, 30, false);
		// A null model id marks a page of the main text.
		storeBookmarkAndPrune(data, resolveBookmark(new Bookmark(data.book, null, content, data.count(), false)));
	}

	private void deferBookmarkUpdate( final BookmarkStore data, final Bookmark mark) {
		// Dropped in snapshot mode or while pageLock is held, not retried.
		runIfNotBusy(
			() -> refreshIfCurrentBook(data, mark)
		);
	}

	private void goToPage( final int page) {
		final BookmarkStore data = getOpenedBookState();
		final PagesInfo info = getScroller();
		// Pages count from 1. With 10 pages, the values 0, 11 and the current page are all
		// ignored.
		if (data == null || info == null || page < 1 || page > info.total || page == info.current) {return;}
		// The departure page is captured before moving. If goToPageIndex leaves the position
		// unchanged, nothing is recorded.
		final Bookmark mark = createBookmarkAt(30, false);
		final PositionSource position = getSlotPosition(PageSlot.active);
		if (mark == null || position == null) {return;}
		goToPageIndex(page);
		if (position.equals(getSlotPosition(PageSlot.active))) {return;}
		storeBookmarkAndPrune(data, mark);
		postDelayedTask(
			() -> deferBookmarkUpdate(data, mark)
		);
	}

	private void finishPageTurn(){
		onPageClosed();
	}

	/**
	 * Runs on the executor. The page finishes turning before the animation starts, and the close
	 * callback is posted back to the UI thread.
	 */
	private void animatePageTurn( final PageSide direction) {
		switchPage(direction);
		getAnimationProvider().start();
		invalidateView();
		post(this::finishPageTurn);
	}

	public TocTree getCurrentTextElement(){
		// Looks up the element at the paragraph index that getDimmingValue reports. It returns
		// null when there is no text model or no start cursor.
		final TextModel m = getTextPosition();
		if (m == null) return null;
		final Integer paragraph = getDimmingValue();
		return paragraph == null ? null : m.getElement(paragraph);
	}

	public Bookmark createFullBookmark() {
		final BookmarkStore data = getOpenedBookState();
		// Uses a longer preview of 80 in compact form, and is saved without the pruning that
		// recent positions get.
		final Bookmark mark = createBookmarkAt(80, true);
		if (data != null && mark != null) {
			data.saveBookmark(mark);
			refreshHighlightings();
		}
		return mark;
	}

	public final void gotoPosition(PositionSource position){
		if (position != null) {
			activeView.moveToCursor(new FixedPosition(position));
			invalidateView();
			BookmarkStore data = getOpenedBookState();
			if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
		}
	}

	public final Highlight getHyperlinkAt(Point point){
		return activeView.findHighlightAtPoint(point.x, point.y);
	}

	@Deprecated
	public String getSelectedText(){
		SelectionInfo range = activeView.getSelectionInfo();
		return range != null ? range.getText() : null;
	}

	public final int findTextPosition(String query){
		return activeView.search(query);
	}

	public final void moveHighlightForward(){
		if (activeView.gotoNextSearchResult()){
			BookmarkStore data = getOpenedBookState();
			if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
			invalidateView();
		}
	}

	public final void moveHighlightBackward(){
		if (activeView.gotoPreviousSearchResult()){
			BookmarkStore data = getOpenedBookState();
			if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
			invalidateView();
		}
	}

	/**
	 * extra_words is passed on as the preview limit. The model id comes from the active view, so a
	 * bookmark taken in secondaryView points into its model. It returns null without a book or on
	 * an empty page.
	 */
	public Bookmark createBookmarkAt(int extra_words, boolean compact){
		BookmarkStore data = getOpenedBookState();
		TextPageView view = activeView;
		TextCursor start = view.getStartCursor();
		if (data == null || start == null || start.isEmpty()) return null;
		return resolveBookmark(new Bookmark(data.book, view.getTextModel().bookId, buildPageContent(start, extra_words, compact), data.count(), compact));
	}

	public final HitTarget getWordAt(Point point){
		return activeView.findElementAtPoint(point.x, point.y);
	}

	public Bookmark createBookmarkFromSelection(SelectionInfo range){
		BookmarkStore data = getOpenedBookState();
		if (data == null || range == null) return null;
		// Saved directly, without removing overlaps or pruning.
		Bookmark mark = resolveBookmark(new Bookmark(data.book, activeView.getTextModel().bookId, range, data.count(), true));
		if (mark != null) data.saveBookmark(mark);
		return mark;
	}

	/**
	 * Leaves snapshot mode. If the size changed while the snapshot was shown, the page caches are
	 * cleared now.
	 */
	public final void clearSnapshot(){
		if (pendingState==null) return;
		if (needsReload) clearPageCaches();
		needsReload = false;
		pendingState = null;
		cachedSnapshot = null;
		invalidateView();
	}

	/**
	 * Returns 0 when the bookmark does not resolve or its model is not the one loaded. Targets
	 * without an entry are looked up in primaryView, others in secondaryView.
	 */
	public int getBookmarkPageIndex( final Bookmark mark){
		final BookmarkRequests.NavigationTarget target = resolveBookmarkTarget(mark);
		if (target == null) { return 0; }
		final TextPageView view = target.getEntry() == null ? primaryView : secondaryView;
		if (view.getTextModel() == null || !PositionComparator.sameBook(view.getTextModel().bookId, target.getEntry())) {
			return 0;
		}
		return view.getPageNumberAt(target.getIndex().paragraphIndex, true);
	}

	public BookmarkRequests.NavigationTarget resolveBookmarkTarget(final Bookmark mark) {
		return bookModel != null ? bookModel.targetOf(mark) : null;
	}

	/**
	 * Turns a pixel drag into whole-line scrolls when the view has more text in that direction.
	 * For a positive offset, each line scrolled subtracts that line's top. With line tops of 20
	 * and an offset of 50, the offset goes 30, 10, -10, and -10 is stored. A negative offset
	 * beyond the previous one scrolls back while it still exceeds the line top. The remainder
	 * becomes scrollOffset and is returned.
	 */
	public int scrollByOffset( int offset){
		final TextPageView view = activeView;
		if (view.hasMoreText(offset < 0)) {
			final int prevScroll = scrollOffset != null ? scrollOffset : 0;
			// An offset equal to the stored one needs no scrolling or redraw.
			if (offset != prevScroll) {
				final int step = 2;
				if (offset > 0) {
					while (offset > 0) {
						view.startScroll(false, step, 1);
						final int v = view.getLineTopInPage();
						if (v <= 0) {break;}
						offset -= v;
					}
				} else if (offset < prevScroll) {
					int v = view.getLineTopInPage();
					while (v > 0 && offset < -v) {
						view.startScroll(true, step, 1);
						offset += v;
						v = view.getLineTopInPage();
					}
				}
				scrollOffset = offset;
				invalidateView();
			}
		}
		return offset;
	}

	/**
	 * Returns null when the label or its model is unknown. A preview limited to 140 is kept if
	 * complete; otherwise one limited to 100 is returned.
	 */
	public TextPreview getTextPreview( String label){
		final BookmarkPoint position = textLoader.readLabel(label);
		if (position == null) {return null;}
		final BookText model = textLoader.findModel(position.model);
		if (model == null) {return null;}
		final TextCursor cursor = new TextCursor(new ParagraphCursorCache(model, Collections.emptyList()).get(position.paragraph));
		final TextPreview preview = TextPreview.build(cursor, 140);
		if (preview.complete) {return preview;}
		return TextPreview.build(cursor, 100);
	}

	public int getTextOffsetAt( int x){
		return activeView.getPageNumberAt(x, true);
	}

	public void requestPageTurn( final PageSide direction){
		// Current and blocked directions are ignored. While zoomed, the turn runs at once through
		// onPageSelected, and the animation provider is not told.
		if (direction == PageSide.current || !canTurnPage(direction)) {return;}
		if (zoomController.isZoomed()) {
			onPageSelected(direction);
			return;
		}
		getAnimationProvider().setPage(direction);
	}

	@Override
	public void draw( Canvas canvas){
		if (isInEditMode()) {return;}
		super.draw(canvas);
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// Paired with removal in onDetachedFromWindow, so FontManager does not keep calling a
		// detached view.
		FontManager.getInstance(getContext()).addListener(updateTask);
		invalidateView();
	}

	@Override
	protected void onDetachedFromWindow(){
		FontManager.getInstance(getContext()).removeListener(updateTask);
		cachedSnapshot = null;
		zoomController.reset();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw( Canvas canvas){
		// In snapshot mode the background colour is used, or opaque grey when it is not valid, and
		// the screenshot is drawn only if it matches the view size.
		if (isSnapshotMode()) {
			final long bg = getDefaultStyle().backgroundColor.getLong();
			canvas.drawColor(ColorUtils.isValidColor(bg) ? ColorUtils.toColor(bg) : 0xFF888888);
			if (cachedSnapshot!=null && cachedSnapshot.getWidth()==getWidth() && cachedSnapshot.getHeight()==getHeight()) {
				canvas.drawBitmap(cachedSnapshot,0,0,paint);
			}
			return;
		}
		final long gen = FontManager.getInstance(getContext()).getGeneration();
		// A new font generation makes every cached page and layout stale, so both are cleared
		// before drawing.
		if (lastSettingsStamp!=gen) {
			clearPageCaches();
			invalidatePageViews();
			lastSettingsStamp = gen;
		}
		bitmapCache.setSize(getWidth(), getMainAreaHeight());
		AnimationProvider provider = getAnimationProvider();
		// While an animation moves, the provider draws the pages. Otherwise the still page is
		// drawn and the page is reported closed.
		if (provider.getMovement() != AnimationProvider.Movement.noMovement) {
			drawPage(canvas);
			drawFooter(canvas, provider);
		}else{
			drawCurrentPage(canvas);
			onPageClosed();
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event){
		// In snapshot mode touches go only to gesture handling, and hovers are consumed.
		return isSnapshotMode()?handleGestureEvent(event):super.onTouchEvent(event);
	}

	@Override
	public boolean onHoverEvent( MotionEvent event){
		return isSnapshotMode() || super.onHoverEvent(event);
	}

	@Override
	protected void onRestoreInstanceState( Parcelable state){
		if (isInEditMode()) {return;}
		final SavedState saved = (SavedState)state;
		super.onRestoreInstanceState(saved.getSuperState());
		// The book is not opened yet; keeping the state switches the view into snapshot mode until
		// setBook and clearSnapshot.
		if (isRestoreDeferred()) {
			pendingState = saved;
			return;
		}
		// On BookException the restore ends silently, and the failed open has already left no book
		// set.
		try {
			openBook(saved.getBook(), saved.position);
			if (saved.mainView) {
				openBookmarkPosition(null);
			} else {
				openBookmarkPosition(saved.location);
				// Moves secondaryView only once openBookmarkPosition has placed the saved model in
				// it.
				secondaryView.moveToCursor(saved.cursorPosition);
			}
			invalidateView();
		}catch(BookException ignored){}
	}

	@Override
	protected Parcelable onSaveInstanceState(){
		if (isInEditMode()) {return null;}
		final Parcelable parentState = super.onSaveInstanceState();
		// In snapshot mode the pending state is returned as it is, so a second save does not
		// capture the still-unopened view.
		return pendingState!=null ? pendingState : new SavedState(parentState, this);
	}

	public final boolean isPrimaryActive(){
		return activeView == primaryView;
	}

	@Override
	protected void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight){
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		final boolean horizontal = isHorizontalScrollMode();
		// Only a width change or a switch of scroll mode makes the caches stale; a height-only
		// change does not. In snapshot mode the clearing waits for clearSnapshot.
		if (oldWidth!=newWidth || lastLayoutFlag!=horizontal) {
			if (isSnapshotMode()) {needsReload = true;}
			else {clearPageCaches();}
		}
		lastLayoutFlag = horizontal;
	}

	/**
	 * Scheduled 400 ms after it is built and bound to the view active at that moment. When it
	 * runs, it scrolls one step if possible, then asks the selection where the origin now falls.
	 * It passes the answer to updatePendingScroll, which keeps it, replaces it with a task in the
	 * other direction, or cancels it.
	 */
	private class DelayedPageTurn implements Runnable {
		private final TextPageView view = activeView;
		private final boolean forward;
		private final Point origin;

		private DelayedPageTurn( boolean forward, Point origin){
			this.forward = forward;
			// Copied so that later changes to the caller's Point do not move the origin.
			this.origin = new Point(origin);
			TaskScheduler.getInstance().schedule(this, 400);
		}

		@Override
		public void run(){
			if (!view.canScroll(forward ? PageSide.next : PageSide.previous)) {return;}
			view.startScroll(forward, 2, 1);
			view.clearHighlight();
			final SelectionMove result = view.getSelectionMove(origin.x, origin.y);
			updatePendingScroll(origin, result);
			invalidateView();
		}

		private void cancelTask(){
			TaskScheduler.getInstance().cancel(this);
		}
	}

	@Override
	protected void drawEmptyBackground(final Canvas canvas) {
		// Replays the recorded highlights of the last current page in place of a page that is not
		// rendered yet.
		drawBookToCanvas(canvas, getBook(), getWidth(), getHeight());
	}

	@Override
	public final PagesInfo getScroller() {
		return activeView.getPageInfo(false);
	}

	@Override
	public final PagesInfo createScroller() {
		return activeView.getPageInfo(true);
	}

	@Override
	public boolean isScrollable() {
		return activeView.canScroll(PageSide.next);
	}

	@Override
	public boolean canTurnPage() {
		final DRMInfo info = DRMInfo.info(getBook(), null);
		// Turning is refused only when DRM info exists and reports zero characters left to copy.
		return info == null || info.charsLeftToCopy != 0;
	}

	@Override
	public final TextModel getTextPosition() {
		if (getOpenedBookState() == null) return null;
		// Loaded once per opened book. The marker object separates a book without a TOC from one
		// not loaded yet, so a missing TOC is not requested again.
		if (cachedTextModel == null) {
			cachedTextModel = textLoader.loadToc();
			// a plain Object marks a book without a text model
			if (cachedTextModel == null) { cachedTextModel = new Object(); }
		}
		final Object model = cachedTextModel;
		return model instanceof TextModel ? (TextModel) model : null;
	}

	@Override
	public HashMap getHighlights(final TextModel model) {
		final HashMap pageNumbers = new HashMap();
		// Entries without a page, or with -1, are skipped; each remaining page value maps to
		// primaryView's page number for it.
		for (Iterator iter = model.elements.iterator(); iter.hasNext();) {
			final TocTree e = (TocTree) iter.next();
			if (e.page != null && e.page != -1) {
				pageNumbers.put(e.page, primaryView.getPageNumberAt(e.page, true));
			}
		}
		return pageNumbers;
	}

	@Override
	public Integer getDimmingValue() {
		final TextCursor start = primaryView.getStartCursor();
		if (start==null) {return null;}
		// A page starting at the end of paragraph 4 reports 5, so the paragraph already read is
		// not counted as current.
		return start.getParagraphIndex() + (start.isAtParagraphEnd() ? 1 : 0);
	}

	@Override
	public final void setPageIndex(final int index) {
		// Jumps requested in snapshot mode or during an open are dropped.
		runIfNotBusy(
			() -> goToPage(index)
		);
	}

	/**
	 * Ends a drag scroll. If one more line forward brings the page closer to a line start, that
	 * line is scrolled. With scrollOffset -15 and a line top of 20, |20 - 15| = 5 < 15, so it
	 * advances. The offset is then cleared and the main view's position reported.
	 */
	public void finishScrollAnimation() {
		if (scrollOffset != null) {
			final TextPageView view = activeView;
			final int currentOffset = view.getLineTopInPage();
			if (currentOffset > 0 && view.canScroll(PageSide.next) && Math.abs(currentOffset + scrollOffset) < Math.abs(scrollOffset)) {
				view.startScroll(true, 2, 1);
			}
			view.clearHighlight();
			scrollOffset = null;
			invalidateView();
			final BookmarkStore data = getOpenedBookState();
			if (data != null) {data.selectRange(getSlotPosition(PageSlot.main));}
		}
	}

	/**
	 * Called at the start of every open, so no selection, search result or scheduled turn carries
	 * over to the next book.
	 */
	public void clearMessage() {
		hideHint();
		clearPendingScroll();
		endSelectionMode();
		dismissSelection();
	}

	public final boolean isSnapshotMode(){
		return pendingState != null;
	}

	public final boolean isAnimated(){
		return getAnimationType() != AnimationType.none && isMovementEnabled();
	}

	/**
	 * Walks TOC entries that have pages, in order. The first entry beyond the location's paragraph
	 * that has visible elements between the two becomes next. Before that, pivot is the last entry
	 * passed and previous the one before it. With entries at 2, 10 and 30 and the location in
	 * paragraph 12, the result is 2, 10, 30. An entry beyond the location with nothing visible
	 * between them becomes pivot.
	 */
	public TextModel.SurroundingElements getSurroundingElements(final PositionSource location){
		if (location == null) { return null; }
		final TextModel tree = getTextPosition();
		if (tree == null || tree.elements.isEmpty()) { return null; }
		TocTree previous = null;
		TocTree pivot = null;
		TocTree next = null;
		for (Iterator iter = tree.elements.iterator(); iter.hasNext();) {
			final TocTree e = (TocTree) iter.next();
			if (e.page==null || e.page == -1) { continue; }
			if (e.page > location.getParagraphIndex() && isBetweenPositions(location, new TextPosition(e.page, 0, 0))) {
				next = e;
				break;
			}
			previous = pivot;
			pivot = e;
		}
		return new TextModel.SurroundingElements(previous, pivot, next);
	}

	public boolean isMovementEnabled(){
		return getAnimationProvider().getMovement() != AnimationProvider.Movement.noMovement;
	}

	public StyleLoader loadBaseStyle(){
		return StyleLoader.load(getContext(), "Base");
	}

	@Override
	public Footer getFooter(){
		final ProgressOverlay task = footerTask;
		// A ReaderFooter exists only for the footer profile, and an existing one is reused. Any
		// other profile drops the footer and its refresh task.
		switch (getColorProfile()) {
			case footer:
				if (!(task instanceof ReaderFooter)) {
					final ProgressOverlay updated = new ReaderFooter(this);
					setFooterUpdateTask(updated.refreshTask);
					footerTask = updated;
				}
				break;
			default:
				if (task != null) {
					setFooterUpdateTask(null);
					footerTask = null;
				}
		}
		return footerTask;
	}

	public final boolean canTurnPage(final PageSide direction) {
		return activeView.canScroll(direction);
	}

	public boolean restorePendingJump(){
		final RecentPosition recent;
		try {
			// Returning from secondaryView to the main text counts as handled.
			if (resetToMainView()) {
				invalidateView();
				return true;
			}
			recent = pendingJump;
			// The jump can be undone only within 120000 ms, which is two minutes, and only while
			// the main view still starts at the jump target.
			if (recent == null || recent.timestamp + 120000 < System.currentTimeMillis()) {return false;}
			if (!recent.position.equals(primaryView.getStartCursor())) {return false;}
			final BookmarkStore data = getOpenedBookState();
			if (data==null) {return false;}
			final List<Bookmark> marks = data.getBookmarks();
			if (marks.isEmpty()) {return false;}
			// setCurrentPosition stored the departure page before the jump. The store's first
			// bookmark is opened and removed, so the same return cannot repeat.
			final Bookmark mark = marks.get(0);
			data.removeBookmark(mark);
			openBookmarkEntry(mark, true);
		} finally {
			// Cleared on every path, including errors, so an undo is offered once at most.
			pendingJump = null;
		}
		return true;
	}

	public void invalidatePageViews(){
		primaryView.invalidate();
		secondaryView.invalidate();
	}

	/**
	 * Works only while a selection cursor side is held. The cursor moves to the point, and the
	 * move may schedule an auto page turn.
	 */
	public boolean startTextSelection(Point p){
		Side side = activeView.getCursorSide();
		if (side != null) {
			SelectionMove action = activeView.moveSelectionCursorTo(side, p.x, p.y);
			updatePendingScroll(p, action);
			invalidateView();
			return true;
		}
		return false;
	}

	public void cancelManualMovement(){
		AnimationProvider provider = getAnimationProvider();
		if (provider.getMovement() == AnimationProvider.Movement.manualMovement) {
			provider.stop();
			invalidateView();
		}
	}

	/**
	 * The grab radius is a quarter of the display density and is passed squared. At density 2 that
	 * is 0.5, giving 0.25.
	 */
	public boolean selectAtPoint(Point p){
		final float size = DisplayDensity.of(getContext()).getDensity() / 4;
		Side side = activeView.getSide(p.x, p.y, size * size);
		if (side == null) return false;
		onPageReady();
		SelectionMove action = activeView.moveSelectionCursorTo(side, p.x, p.y);
		updatePendingScroll(p, action);
		invalidateView();
		return true;
	}

	/**
	 * The first BookPosition handler that accepts the hit handles it, and the rest are not asked.
	 */
	public boolean notifyBookmarkActivated(Bookmark bookmark){
		if (bookmark == null) return false;
		BookPosition hit = new BookPosition(bookmark);
		for (ElementTapHandler h : (List<ElementTapHandler>) getHighlightersOfType(BookPosition.class)) {
			if (h.accepts(hit)) {
				h.onHit(hit, null);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPageSelected(final PageSide direction){
		// Queued on the executor, so consecutive turns run in order without blocking the UI
		// thread.
		executor.execute(
			() -> animatePageTurn(direction)
		);
	}

	public final boolean dismissSelection(){
		onPageHidden();
		if (activeView.clearSearchResults()) {
			invalidateView();
			return true;
		}
		return false;
	}

	public boolean dispatchTapToHighlighters(HitTarget hit){
		if (hit == null || hit.range == null) return false;
		// Stops at the first handler that returns true.
		for (ElementTapHandler h : (List<ElementTapHandler>) highlighters) {
			if (h.handle(hit)) return true;
		}
		return false;
	}

	public final boolean endSelectionMode(){
		clearPendingScroll();
		onPageReady();
		if (activeView.clearSelection()) {
			invalidateView();
			return true;
		}
		return false;
	}

	public boolean clearWordSelection(){
		if (activeView.getCursorSide() == null) {
			return false;
		}
		clearPendingScroll();
		activeView.clearSelection();
		invalidateView();
		// The selection menu is shown again only if words are still selected after clearing.
		if (getCountOfSelectedWords() > 0) {
			refreshSelectionMenu();
		}
		return true;
	}

	/**
	 * Matches each handler's type field by equals, so a handler registered for a subclass is not
	 * returned for its superclass.
	 */
	public List getHighlightersOfType(Class... types){
		List asList = Arrays.asList(types);
		ArrayList eventHandlers = new ArrayList();
		for (ElementTapHandler h : (List<ElementTapHandler>) highlighters) {
			if (asList.contains(h.type)) eventHandlers.add(h);
		}
		return eventHandlers;
	}

	public final void addHighlighter(ElementTapHandler handler){
		highlighters.add(handler);
	}

	/**
	 * Also drops the recorded highlights, which belong to the pages that were just reset.
	 */
	public void clearPageCaches(){
		primaryView.reset();
		secondaryView.reset();
		synchronized (pageHighlights) {
			pageHighlights.clear();
		}
	}

	public void moveAnimationTo(Point p){
		AnimationProvider provider = getAnimationProvider();
		provider.onMove(p.x, p.y);
	}

	/**
	 * When the book matches the pending state by id, the screenshot is rendered from the last
	 * recorded page first. The book then opens at the saved position, and the saved label view is
	 * restored. For any other book, the store's saved bookmark range decides the position. The
	 * pending state stays until clearSnapshot.
	 */
	public void setBook(Book book) throws BookException{
		SavedState saved = pendingState;
		AbstractBook restoringBook = saved != null ? saved.getBook() : null;
		boolean sameBook = book != null && restoringBook != null && book.getId() == restoringBook.getId();
		if (sameBook) {
			renderSnapshotAsync(book, saved);
		}
		openBookLocked(book != null ? createBookmarkStore(book) : null, sameBook ? saved.position : null, !sameBook);
		// The cursor is moved only when the saved label still resolves to a model.
		if (sameBook && !saved.mainView && openBookmarkPosition(saved.location)) {
			secondaryView.moveToCursor(saved.cursorPosition);
			preparePageTurn(secondaryView, PageSide.current);
		}
	}

	public void openBook(final Book book, final PositionSource position) throws BookException {
		openBookLocked(book != null ? createBookmarkStore(book) : null, position, false);
	}

	public void handleTouchScroll(Point p){
		AnimationProvider animation = getAnimationProvider();
		// A drag toward a side that cannot be turned stops the animation instead of moving it.
		if (!canTurnPage(animation.getPageAt(p.x, p.y))) {
			animation.stop();
			return;
		}
		animation.onDrag(p.x, p.y);
	}

	public void startManualMovement(Point p){
		AnimationProvider animation = getAnimationProvider();
		if (canTurnPage(animation.getPageAt(p.x, p.y))) {
			animation.onTouchDown(p.x, p.y);
			invalidateView();
		}
	}

	public BookmarkRequests.NavigationTarget getCurrentNavigationTarget(){
		TextPageView current = activeView;
		TextPosition position = getPagePosition(current);
		if (position != null) {
			// The model id comes from the active view, so the target points into the text being
			// shown.
			return new BookmarkRequests.NavigationTarget(current.getTextModel().bookId, position);
		}
		return null;
	}

	public final BookmarkStore getOpenedBookState(){
		return openBookData;
	}

	public TextPosition getSlotPosition(PageSlot slot) {
		switch (slot) {
			case main:
				return getPagePosition(primaryView);
			case secondary:
				return getPagePosition(secondaryView);
			case active:
			default:
				return getPagePosition(activeView);
		}
	}

	public final boolean resetToMainView(){
		if (isPrimaryActive()) {return false;}
		openBookmarkPosition(null);
		return true;
	}

	/**
	 * A label in the main text moves primaryView. When the move started in the main view, the
	 * destination is remembered so restorePendingJump can return. A label in another model opens
	 * secondaryView at its paragraph, or returns false when the model is unknown.
	 */
	public boolean gotoTextPosition(final String position){
		final BookmarkPoint point = textLoader.readLabel(position);
		if (point==null) {return false;}
		pendingJump = null;
		if (point.model==null) {
			final TextPosition destination = new TextPosition(point.paragraph, 0, 0);
			final boolean wasPrimary = isPrimaryActive();
			final boolean moved = setCurrentPosition(destination);
			if (moved && wasPrimary) {pendingJump = new RecentPosition(destination);}
			return moved;
		}
		if (openBookmarkPosition(point.model)) {
			secondaryView.gotoPosition(point.paragraph, 0, 0);
			invalidateView();
			return true;
		}
		return false;
	}

	public final void runIfNotBusy( Runnable runnable){
		// Does not wait: the runnable is skipped in snapshot mode or while another thread holds
		// pageLock. The thread already holding it still runs the runnable, since the lock is
		// reentrant.
		if (isSnapshotMode() || !pageLock.tryLock()) {return;}
		try {
			runnable.run();
		}finally {
			pageLock.unlock();
		}
	}

	public final void updateSelectionCursor(){
		if (activeView.gotoPreviousSearchResult()) {
			BookmarkStore data = getOpenedBookState();
			if (data != null) {data.selectRange(getSlotPosition(PageSlot.main));}
			invalidateView();
		}
	}

	public final boolean isPageTurning(){
		return activeView.hasCursor();
	}

	public final boolean hasPendingCursor(){
		return activeView.hasSearchResults();
	}

	public final boolean hasTextSelection(){
		return activeView.hasTextSelection();
	}

	public SelectionInfo getSelectionInfo(){
		return activeView.getSelectionInfo();
	}

	public boolean selectWordAtPoint(Point point){
		if (activeView.getCursorSide() != null) {
			return false;
		}
		// Refused while a cursor side is held. After a word is selected, the nearest cursor side
		// is moved to the point, which may schedule an auto page turn.
		if (activeView.selectWordAt(point.x, point.y)) {
			onPageReady();
			final Side side = activeView.getClosestSide(point.x, point.y);
			if (side != null) {
				updatePendingScroll(point, activeView.moveSelectionCursorTo(side, point.x, point.y));
			}
			invalidateView();
			return true;
		}
		return false;
	}

	public void clearToggleHighlights() {
		if (activeView.removeHighlights(ToggleHighlight.class)) {
			invalidateView();
		}
	}

	@Override
	public PageBitmapCache.PageSource getPageRenderer(final PageSide side) {
		final TextPageView view = activeView;
		final Integer offset = scrollOffset;
		final int shift = offset != null ? offset : 0;
		final long fontGeneration = FontManager.getInstance(getContext()).getGeneration();
		return new PageBitmapCache.PageSource() {
			// the font generation is part of the key, so font changes invalidate cached pages
			private String withFontStamp(String key) {
				if (key != null) {
					// Example: a key K at generation 7 becomes K:fonts:7, so pages drawn with
					// older fonts never match.
					return key + ":fonts:" + fontGeneration;
				}
				return null;
			}

			@Override
			public String getKey() {
				return withFontStamp(view.getPageKey(side, shift));
			}

			@Override
			public String createKey(Bitmap bitmap) {
				// A partial scroll draws with the content-area renderer, and a still page with the
				// page-area renderer.
				final PageRenderer renderer = offset == null ? createPageArea() : createContentArea();
				final String key = view.drawPage(new Canvas(bitmap), side, renderer, shift);
				// Recorders are kept only for primaryView and only for recording renderers that
				// produced a key. The recorder of the current page is also saved under the book id
				// for later replay.
				if (view == primaryView && key != null && renderer instanceof RecordingRenderer) {
					final RecordingRenderer recording = (RecordingRenderer) renderer;
					synchronized (pageHighlights) {
						pageHighlights.put(side, recording.recorder);
					}
					final BookmarkStore data = getOpenedBookState();
					if (data != null && side == PageSide.current) {
						recording.recorder.save(getContext(), data.book.getId());
					}
				}
				return withFontStamp(key);
			}

			@Override
			public void drawContent(Canvas canvas) {
				view.drawPageElements(canvas, side);
			}
		};
	}

	public String getContentDescription() {
		// Returns empty text in snapshot mode, and on any error while describing the page.
		if (isSnapshotMode()) { return ""; }
		try {
			final TextPageView view = activeView;
			final PageDescriber description = new PageDescriber(view);
			description.describe(view.getStartCursor(), view.getEndCursor());
			return description.getDescription();
		} catch (final Throwable x) {}
		return "";
	}

	public boolean isBetweenPositions(PositionSource start, PositionSource end){
		return primaryView.hasVisibleElementsBetween(new FixedPosition(start), new FixedPosition(end));
	}

	public boolean gotoBookmarkPosition(PositionSource range){
		TextCursor start = activeView.openCursorAt(new FixedPosition(range));
		if (start == null) return false;
		// Records a bookmark for the target page only in the main view, and only when the page
		// actually changes.
		if (isPrimaryActive() && !start.equals(primaryView.getStartCursor())){
			storeBookmarkForPage(start);
		}
		BookmarkStore data = getOpenedBookState();
		if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
		invalidateView();
		return true;
	}

	public int comparePositions(Bookmark first, Bookmark second){
		// Without a position index, bookmarks fall back to their own ordering.
		return bookModel != null ? bookModel.compareBookmarks(first, second) : first.compareTo(second);
	}

	public Bookmark findBookmarkAtPosition() {
		PositionSource position = activeView.getSelectionStart();
		final BookPageRange range = (BookPageRange) activeView.findHighlightOfType(position != null ? new FixedPosition(position) : null, BookPageRange.class);
		return range != null ? range.book : null;
	}

	public boolean setCurrentPosition(PositionSource position){
		// Returns false when the main view already starts there. Otherwise the current page is
		// recorded, the main view moves, and any label view is left.
		if (isPrimaryActive() && position.equals(primaryView.getStartCursor())) return false;
		storeCurrentPosition();
		primaryView.moveToCursor(new FixedPosition(position));
		resetToMainView();
		invalidateView();
		BookmarkStore data = getOpenedBookState();
		if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
		return true;
	}

	@Override
	public boolean isFooterVisible() {
		clearPendingScroll();
		// Releases a held selection cursor. Only if one was held does it cancel pending
		// scrolling's effect on redraw and show the selection menu again.
		if (!activeView.releaseCursor()) { return false; }
		invalidateView();
		refreshSelectionMenu();
		return true;
	}

	public final void goToPageIndex(final int index){
		activeView.gotoPage(index);
		invalidateView();
		final BookmarkStore data = getOpenedBookState();
		if (data != null) {data.selectRange(getSlotPosition(PageSlot.main));}
	}

	public StyleOptions getBaseStyleOptions(){
		return loadBaseStyle().options;
	}

	public void refreshHighlightings(){
		setBookmarkHighlightings(primaryView);
		setBookmarkHighlightings(secondaryView);
		invalidateView();
	}

	public void removeBookmark(Bookmark bookmark){
		BookmarkStore data = getOpenedBookState();
		if (data == null || bookmark == null) return;
		data.removeBookmark(bookmark);
		refreshHighlightings();
	}

	public void openBookmark(Bookmark bookmark){
		openBookmarkEntry(bookmark, true);
	}

	@Override
	public void setCursorPosition(Point point) {
		// Any old toggle highlight is removed, and the element at the point is highlighted if it
		// is one of the three position types. A redraw happens only when something changed.
		boolean removed = activeView.removeHighlights(ToggleHighlight.class);
		final HitTarget hit = activeView.findElementWithFilter(
			point.x, point.y, HitTarget.forTypes(ElementPosition.class, MapDataPosition.class, CustomDataPosition.class)
		);
		if (hit != null) {
			activeView.addHighlight(new ToggleHighlight(activeView, hit.range));
			invalidateView();
		}else if (removed) {
			invalidateView();
		}
	}

	/**
	 * A target in the main text records the current page and returns to primaryView. A label
	 * target opens secondaryView and stops if the label is unknown. With applyHighlight, the view
	 * moves to the target; without it, the bookmark is only highlighted and the page stays.
	 */
	public void openBookmarkEntry(Bookmark bookmark, boolean applyHighlight){
		BookmarkRequests.NavigationTarget target = resolveBookmarkTarget(bookmark);
		if (target == null) return;
		String location = target.getEntry();
		if (location == null) {
			storeCurrentPosition();
			resetToMainView();
		} else if (!openBookmarkPosition(location)) {
			return;
		}
		if (applyHighlight) {
			activeView.moveToCursor(new FixedPosition(target.getIndex()));
		} else {
			BookPageRange highlight = BookPageRange.create(bookmark, null, activeView, bookModel, getOpenedBookState(), getDefaultStyle(), ReaderDisplaySettings.instanceFor(getContext()));
			if (highlight != null) activeView.showHighlight(highlight);
		}
		invalidateView();
		BookmarkStore data = getOpenedBookState();
		if (data != null) data.selectRange(getSlotPosition(PageSlot.main));
	}

	public final BookModel getBookModel() {
		return bookModel;
	}

	public boolean jumpToBookmark(Bookmark bookmark) {
		return applyNavigation(resolveBookmarkTarget(bookmark));
	}

	/**
	 * Needs a target with a page key and a current page to record. An existing bookmark with the
	 * same key is removed first, so the target is not kept twice. The departure page is then
	 * recorded with pruning before the view moves.
	 */
	public boolean applyNavigation(BookmarkRequests.NavigationTarget target) {
		final BookModel model = bookModel;
		if (target != null && model != null) {
			final PageKey key = model.keyOf(target);
			if (key == null) {
				return false;
			}
			final BookmarkStore data = getOpenedBookState();
			final Bookmark current = createBookmarkAt(30, false);
			if (data != null && current != null) {
				final String location = target.getEntry();
				// For a label target, a model that cannot be opened stops the jump before anything
				// is recorded.
				if (location != null && !openBookmarkPosition(location)) {
					return false;
				}
				for (final Bookmark b : (List<Bookmark>) data.getBookmarks()) {
					if (key.equals(model.keyOf(model.targetOf(b)))) {
						data.removeBookmark(b);
						break;
					}
				}
				storeBookmarkAndPrune(data, current);
				if (location == null) {
					resetToMainView();
				}
				activeView.moveToCursor(new FixedPosition(target.getIndex()));
				invalidateView();
				data.selectRange(getSlotPosition(PageSlot.main));
				return true;
			}
		}
		return false;
	}

	public int getCountOfSelectedWords(){
		SelectionInfo selection = activeView.getSelectionInfo();
		if (selection == null) return 0;
		SelectionCounter counter = new SelectionCounter(activeView);
		// Words are counted between the selection's start and end in the active view; without a
		// selection the count is 0.
		counter.setRange(selection.start, selection.end);
		return counter.count();
	}

	/**
	 * The view's saved state: the open book (as JSON), the page position of the main text, whether
	 * the main text was shown and, when a label's model was shown instead, that model's id and
	 * page position.
	 */
	static final class SavedState extends BaseSavedState {
		private final String book;
		final TextPosition position;
		final boolean mainView;
		final String location;
		final FixedPosition cursorPosition;

		SavedState(final Parcelable superState, final ReaderView view) {
			super(superState);
			final Book opened = view.getBook();
			// The book is kept as serialized text because the Parcel stores only strings and ints
			// here.
			book = opened != null ? BookSerializer.serialize(opened) : null;
			position = view.getSlotPosition(PageSlot.main);
			mainView = view.isPrimaryActive();
			final BookText model = mainView ? null : view.secondaryView.getTextModel();
			location = model != null ? model.bookId : null;
			final TextPosition secondary = mainView ? null : view.getSlotPosition(PageSlot.secondary);
			cursorPosition = secondary != null ? new FixedPosition(secondary) : null;
		}

		private SavedState(final Parcel in) {
			super(in);
			book = in.readString();
			// The flag and the three ints are read in the order writePosition writes them:
			// paragraph, element, then char. Java evaluates arguments left to right.
			position = in.readInt() != 0 ? new TextPosition(in.readInt(), in.readInt(), in.readInt()) : null;
			mainView = in.readInt() != 0;
			location = in.readString();
			cursorPosition = in.readInt() != 0 ? new FixedPosition(in.readInt(), in.readInt(), in.readInt()) : null;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeString(book);
			writePosition(out, position);
			out.writeInt(mainView ? 1 : 0);
			out.writeString(location);
			writePosition(out, cursorPosition);
		}

		/**
		 * A 1 or 0 flag comes first, so a null position takes one int and a set one takes four.
		 */
		private static void writePosition(final Parcel out, final PositionSource position) {
			out.writeInt(position != null ? 1 : 0);
			if (position != null) {
				out.writeInt(position.getParagraphIndex());
				out.writeInt(position.getElementIndex());
				out.writeInt(position.getCharIndex());
			}
		}

		/**
		 * Null when no book was open.
		 */
		Book getBook() {
			return book != null ? BookSerializer.deserialize(book) : null;
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Stamped at creation, so restorePendingJump can test its two-minute window.
	 */
	private static final class RecentPosition {
		final PositionSource position;
		final long timestamp;

		RecentPosition(final PositionSource position) {
			this.position = position;
			timestamp = System.currentTimeMillis();
		}
	}
}
