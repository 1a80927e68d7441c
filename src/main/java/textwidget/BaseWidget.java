package textwidget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import actions.Handler;
import app.reader.ui.BookmarkStore;
import app.reader.ui.ElementTapHandler;
import app.reader.ui.ReaderView;
import app.ui.popup.PopupHelper;
import app.textposition.MapDataPosition;
import model.AudioSources;
import model.BookmarkRequest;
import model.Message;

import org.zenvovel.book.Bookmark;
import org.zenvovel.text.view.HitTarget;
import panels.LibraryViewActions;
import util.ViewFinder;

import android.app.Activity;

import app.actions.ReaderActivityBase;

import org.zenvovel.text.view.PageInfo;
import org.zenvovel.text.view.SelectionInfo;

/**
 * The reader view with the parts the text widget adds: handlers of the messages sent to the
 * widget besides the tap handlers of page areas, the selection popup's place, and the bottom
 * navigation panel that takes the keys while it is open.
 */
public abstract class BaseWidget extends ReaderView {
	private final List<Handler> handlers = new ArrayList<>();

	protected BaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void addHandler(Handler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public final void addHandler(ElementTapHandler handler) {
		addHighlighter(handler);
	}

	/**
	 * A tapped area that no tap handler takes is sent on as a message: a media box with its
	 * sources map asks for reading aloud from them.
	 */
	@Override
	public boolean dispatchTapToHighlighters(HitTarget hit) {
		if (super.dispatchTapToHighlighters(hit)) {
			return true;
		}
		if (hit != null && hit.range instanceof MapDataPosition) {
			return post(new AudioSources(((MapDataPosition) hit.range).data), null);
		}
		return false;
	}

	/**
	 * A bookmark that no tap handler takes is sent on as a request for its menu.
	 */
	@Override
	public boolean notifyBookmarkActivated(Bookmark bookmark) {
		return super.notifyBookmarkActivated(bookmark) || bookmark != null && post(new BookmarkRequest(bookmark), null);
	}

	/**
	 * Hands the message to the first handler that takes it; returns whether one did.
	 */
	public boolean post(Message message, Message.Envelope envelope) {
		final List<Handler> copy;
		synchronized (handlers) {
			copy = new ArrayList<>(handlers);
		}
		for (Handler handler : copy) {
			if (handler.handle(message, envelope)) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean closeOpenPanel();

	public abstract boolean isEinkMode();

	public abstract boolean isDarkThemeEnabled();

	/**
	 * Whether the bottom navigation panel is open over the page.
	 */
	public boolean isPanelOpen() {
		return LibraryViewActions.isShown(this);
	}

	public void invalidateLater() {
		postInvalidate();
	}

	/**
	 * Closes the bottom navigation panel, so it does not cover the selection and its popup.
	 */
	protected void resetReadingState() {
		LibraryViewActions.setShown(this, false);
	}

	/**
	 * Where the current selection lies on the screen, or null without a selection.
	 */
	public PageInfo getCurrentPageInfo() {
		final SelectionInfo selection = getSelectionInfo();
		return selection != null ? new PageInfo(selection, isHorizontalScrollMode(), getWidth()) : null;
	}

	@Override
	public boolean isAnimating() {
		return isAnimated();
	}

	/**
	 * Busy while a book is being opened (the saved screenshot is shown) or a page turns.
	 */
	@Override
	public boolean isBusy() {
		return isSnapshotMode() || isPageTurning();
	}

	/**
	 * The shown page changed: its position becomes the book's reading position.
	 */
	@Override
	public void onPageChanged() {
		final BookmarkStore store = getOpenedBookState();
		if (store != null) {
			store.selectRange(getSlotPosition(PageSlot.main));
		}
	}

	/**
	 * Drops the rendered pages and draws them again, after the settings or the size changed.
	 */
	@Override
	public void redrawPage() {
		clearPageCaches();
		invalidateView();
	}

	@Override
	protected void updateLayout() {
		requestLayout();
		invalidateView();
	}

	/**
	 * The selection is being changed or ended: its popup goes away until it is shown again.
	 */
	@Override
	protected void onPageReady() {
		PopupHelper.hidePopup(this);
	}

	/**
	 * Whether the host activity shows its bars and panels over the page.
	 */
	public boolean isChromeVisible() {
		final Activity activity = ViewFinder.findActivity(this);
		return activity instanceof ReaderActivityBase && ((ReaderActivityBase) activity).isChromeVisible();
	}

	/**
	 * Hides the selection popup.
	 */
	public void dismissPopup() {
		PopupHelper.hidePopup(this);
	}

	/**
	 * A book finished opening: the saved screenshot gives way to the pages.
	 */
	public void onBookReady() {
		clearSnapshot();
	}

	/**
	 * The style sheet changed: the shown page is laid out again with the new styles.
	 */
	public void rebuildStyles() {
		activeView.resetAndRefresh();
	}

	/**
	 * Lets go of the dragged selection cursor and shows the selection menu again; false when no
	 * cursor was held.
	 */
	public boolean releaseSelectionCursor() {
		if (!activeView.releaseCursor()) {
			return false;
		}
		invalidateView();
		refreshSelectionMenu();
		return true;
	}
}
