package touch;

import android.graphics.Point;
import android.view.MotionEvent;

import org.zenvovel.widget.PageView;

import textwidget.BaseWidget;

/**
 * Turns the touch events of a text widget into calls on the subclass: a quick tap (onTap), a
 * double tap (onDoubleTap), and a long press, which a subclass may take as a selection start
 * (onSingleTap) and which otherwise selects the word under the finger (onLongTap). Where long
 * presses are off, a long press is a hold (onHoldTap). A drag over a selection cursor moves it; a
 * vertical drag from the left or right edge sets the brightness or warmth; any other drag turns the
 * page. The display is held from the start of a gesture until its end.
 */
public abstract class TouchHandler extends WidgetGestureHandler {
	private volatile boolean active;
	private volatile boolean selecting;

	protected TouchHandler(BaseWidget widget) {
		super(widget);
	}

	public PageView getWidgetView() {
		return widget;
	}

	/**
	 * Whether a gesture is in progress.
	 */
	protected final boolean isActive() {
		return active;
	}

	protected final int getPageCount() {
		return widget.getScroller().total;
	}

	protected void onAttach() {
	}

	protected void releaseDisplay() {
	}

	protected abstract void onPause();

	protected abstract void onResume();

	protected abstract boolean canHandleTouch();

	protected abstract boolean isReadAloudActive();

	protected abstract boolean isLongPressEnabled();

	protected abstract boolean onSingleTap(Point point);

	protected abstract boolean onHoldTap(Point point);

	/**
	 * A tap on a tappable area (a link, an image, a media box...) goes to its handler.
	 */
	protected boolean onTap(Point point) {
		return widget.dispatchTapToHighlighters(widget.activeView.findElementAtPoint(point.x, point.y));
	}

	protected boolean onDoubleTap(Point point) {
		return false;
	}

	protected boolean onLongTap(Point point) {
		return widget.selectWordAtPoint(point);
	}

	protected boolean canScrollPage() {
		return widget.isScrollable();
	}

	private void endGesture() {
		active = false;
		selecting = false;
		resetScrolling();
		releaseDisplay();
	}

	@Override
	protected void handleTouch(MotionEvent event) {
		final Point point = toPoint(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (selecting) {
					widget.startTextSelection(point);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (selecting) {
					// The cursor is let go and the selection menu shown.
					widget.releaseSelectionCursor();
				} else {
					finishDrag(point);
				}
				endGesture();
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				endGesture();
				break;
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		active = true;
		resetScrolling();
		onAttach();
		// A press on a cursor of the selection grabs it.
		selecting = widget.selectAtPoint(toPoint(event));
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (selecting) {
			return false;
		}
		return onTap(toPoint(event));
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return !selecting && onDoubleTap(toPoint(event));
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (selecting || isScrolling()) {
			return;
		}
		final Point point = toPoint(event);
		if (!isLongPressEnabled()) {
			onHoldTap(point);
		} else if (!onSingleTap(point)) {
			onLongTap(point);
		}
		// A selection started by the press is extended by dragging its cursor.
		selecting = widget.activeView.hasCursor();
	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
		final Point point = toPoint(event);
		if (selecting) {
			return widget.startTextSelection(point);
		}
		if (!isScrolling() && down != null && isEdgeSwipe(down, event)) {
			// A vertical drag from the left or right edge goes to the page view's brightness and
			// warmth swipe, which then takes the rest of the gesture.
			endGesture();
			widget.handleGestureEvent(down);
			widget.handleGestureEvent(event);
			return true;
		}
		if (!canScrollPage()) {
			return false;
		}
		dragPage(down, point);
		return true;
	}

	/**
	 * A drag that starts in the left or right tenth of the view and moves more up or down than
	 * sideways.
	 */
	private boolean isEdgeSwipe(MotionEvent down, MotionEvent event) {
		final int width = widget.getWidth();
		final float x = down.getX();
		return width > 0 && (x < width * 0.1f || x >= width * 0.9f)
			&& Math.abs(event.getY() - down.getY()) > Math.abs(event.getX() - down.getX());
	}
}
