package tap;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.zenvovel.widget.PageView;

import textwidget.BaseWidget;

import touch.WidgetGestureHandler;

/**
 * Taps of a text widget, told apart for the subclass: a long press (handleTap), the release of a
 * tap (onTapRelease), a confirmed single tap (onExternalAction), a double tap (onLongTapImage, then
 * onDoubleTap). Taps that follow each other quickly are counted (getTapCount). A drag turns the page
 * while isPageTurnAllowed says so. The base hooks take a tap only while taps are off.
 */
public abstract class TapHandler extends WidgetGestureHandler {
	private volatile boolean attached;
	private int tapCount;
	private long lastTapTime;

	protected TapHandler(BaseWidget widget) {
		super(widget);
	}

	public abstract PageView asWidget();

	protected void onAttach() {
		attached = true;
	}

	protected void onDetach() {
		attached = false;
	}

	protected abstract void onPause();

	protected abstract void onResume();

	protected abstract boolean isEnabled();

	protected abstract boolean isSupported();

	protected abstract boolean shouldSkipTap();

	protected abstract boolean handleTap(Point point);

	protected abstract boolean onTapRelease(Point point);

	/**
	 * Touch reaches the widget only while it is shown and enabled.
	 */
	protected final boolean isTouchEnabled() {
		return widget.isEnabled() && widget.isShown();
	}

	/**
	 * How many taps followed each other within the double-tap time, this one included.
	 */
	protected final int getTapCount() {
		return tapCount;
	}

	protected boolean isPageTurnAllowed() {
		return widget.isScrollable();
	}

	protected boolean onDoubleTap(Point point) {
		return !isEnabled();
	}

	protected boolean onLongTapImage(Point point) {
		return !isEnabled();
	}

	/**
	 * A tap is taken here while the one-time question of the view is shown.
	 */
	protected boolean onExternalAction(Point point) {
		return isSupported();
	}

	@Override
	protected void handleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				finishDrag(toPoint(event));
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		if (!attached) {
			onAttach();
		}
		resetScrolling();
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		final long now = event.getEventTime();
		tapCount = now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout() ? tapCount + 1 : 1;
		lastTapTime = now;
		return onTapRelease(toPoint(event));
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return onExternalAction(toPoint(event));
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		final Point point = toPoint(event);
		return onLongTapImage(point) || onDoubleTap(point);
	}

	@Override
	public void onLongPress(MotionEvent event) {
		if (!isScrolling() && !shouldSkipTap()) {
			handleTap(toPoint(event));
		}
	}

	@Override
	public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
		if (shouldSkipTap() || !isPageTurnAllowed()) {
			return false;
		}
		dragPage(down, toPoint(event));
		return true;
	}
}
