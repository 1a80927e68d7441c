package touch;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.zenvovel.widget.GestureHandler;

import textwidget.BaseWidget;

/**
 * What the gesture handlers of a text widget (TapHandler, TouchHandler) share: the widget, and the
 * drag that turns its page by hand (dragPage, then finishDrag or cancelDrag).
 */
public abstract class WidgetGestureHandler extends GestureHandler {
	protected final BaseWidget widget;
	private volatile boolean scrolling;

	protected WidgetGestureHandler(BaseWidget widget) {
		this.widget = widget;
	}

	protected static Point toPoint(MotionEvent event) {
		return new Point(Math.round(event.getX()), Math.round(event.getY()));
	}

	public BaseWidget getWidget() {
		return widget;
	}

	/**
	 * Whether a drag is turning the page.
	 */
	protected final boolean isScrolling() {
		return scrolling;
	}

	/**
	 * Forgets the drag without moving the page.
	 */
	protected final void resetScrolling() {
		scrolling = false;
	}

	/**
	 * The finger drags the page to point; the first move of a drag starts the manual movement
	 * where the finger went down (down; point when that is unknown).
	 */
	protected final void dragPage(MotionEvent down, Point point) {
		if (!scrolling) {
			scrolling = true;
			widget.startManualMovement(down != null ? toPoint(down) : point);
		}
		widget.handleTouchScroll(point);
	}

	/**
	 * The finger is lifted at point: a dragged page animates on from there.
	 */
	protected final void finishDrag(Point point) {
		if (scrolling) {
			widget.moveAnimationTo(point);
		}
		scrolling = false;
	}

	/**
	 * The gesture is cancelled: a dragged page goes back.
	 */
	protected final void cancelDrag() {
		if (scrolling) {
			widget.cancelManualMovement();
		}
		scrolling = false;
	}

	/**
	 * The text view is not zoomed with two fingers.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
