/*
 * Turns touch input on a PageView into page actions, leaving what each action does to subclasses
 * through the abstract hooks. The gesture callbacks (onDown, onLongPress, onScroll and the tap
 * callbacks) and handleTouch share one set of per-gesture fields: onDown resets them and decides
 * whether the gesture is ignored or may drag, onLongPress can also start a tracked gesture, and
 * handleTouch ends it on move, up or cancel. Press feedback is tracked in pressShown and removed
 * through cancelPress, which redraws the page.
 */
package app.touch;

import androidx.core.graphics.Insets;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.zenvovel.widget.GestureHandler;
import org.zenvovel.widget.PageView;

public abstract class TouchGestureHandler extends GestureHandler {
    /**
     * Per-gesture state is volatile so a write in one callback is visible to reads in another;
     * startPoint holds the down or long-press point that moves are measured from, and
     * ignoreGesture makes later events of the gesture be skipped.
     */
    private volatile boolean pressShown;
    private volatile boolean startInRegion;
    private volatile Point startPoint;
    private volatile boolean slopExceeded;
    private volatile boolean canDrag;
    private volatile boolean ignoreGesture;
    private volatile int pointerCount;
    private volatile boolean stylusActive;
    private final PageView view;

    protected TouchGestureHandler(PageView view) {
        this.pressShown = false;
        this.startInRegion = false;
        this.startPoint = null;
        this.slopExceeded = false;
        this.canDrag = false;
        this.ignoreGesture = false;
        this.pointerCount = 0;
        this.stylusActive = false;
        this.view = view;
    }

    /**
     * Return values of the handle hooks are ignored here, except handleLongPress, whose result
     * sets startInRegion, and handleScroll, whose result onScroll returns.
     */
    protected abstract boolean handleDoubleTap(Point point);

    protected abstract boolean handleDrag(Point point);

    protected abstract boolean handleLongPress(Point point);

    protected abstract boolean handleRegionRelease(Point point);

    protected abstract boolean handleRelease(Point point);

    protected abstract boolean handleScroll(Point point);

    protected abstract boolean handleTap(Point point);

    protected abstract boolean isDragEnabled();

    protected abstract boolean isPressRegion(Point point);

    protected abstract boolean isSecondaryPress(Point point);

    protected abstract boolean isStylusGestureEnabled();

    protected abstract boolean isTapEnabled();

    protected abstract boolean isTouchAllowed(Point point);

    protected abstract boolean onCancel();

    private static Point toPoint(MotionEvent motionEvent) {
        // Coordinates are rounded to the nearest pixel, so x 10.5 and y 20.4 give (11, 20).
        return new Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
    }

    public PageView getView() {
        return this.view;
    }

    private void cancelPress() {
        // Redrawing after clearing the flag is what removes the press feedback from the page.
        this.pressShown = false;
        getView().redrawPage();
    }

    @Override
    protected void handleTouch(MotionEvent motionEvent) {
        // The count is taken before the ignore check, so getPointerCount stays current even for
        // ignored events.
        this.pointerCount = motionEvent.getPointerCount();
        if (this.ignoreGesture) {
            // Action 1 is ACTION_UP and 3 is ACTION_CANCEL; an ignored gesture stays ignored until
            // one of these, which then clears the flag and the press state.
            if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                this.ignoreGesture = false;
                cancelPress();
                this.pointerCount = 0;
            }
        } else {
            Point point = toPoint(motionEvent);
            switch (motionEvent.getAction()) {
                case 1:
                    // A start point means a drag or long press began: a start in the press region
                    // ends with a region release, a shown press without movement becomes a tap,
                    // and anything else is a plain release.
                    if (this.startPoint != null) {
                        this.startPoint = null;
                        if (this.startInRegion) {
                            handleRegionRelease(point);
                        } else if (this.pressShown) {
                            handleTap(point);
                        } else {
                            handleRelease(point);
                        }
                    } else {
                        handleRelease(point);
                    }
                    // All gesture state is reset after the up, so the next gesture starts clean.
                    this.canDrag = false;
                    this.startInRegion = false;
                    cancelPress();
                    this.pointerCount = 0;
                    return;
                // Action 2 is ACTION_MOVE; moves without a start point do nothing here.
                case 2:
                    Point start = this.startPoint;
                    if (start != null) {
                        if (!this.slopExceeded) {
                            int scaledTouchSlop = ViewConfiguration.get(getView().getContext()).getScaledTouchSlop();
                            // With a slop of 8 px, a start at (100, 100) and a move to (105, 109)
                            // gives a y distance of 9, so slop is exceeded; once it is, later
                            // moves skip this test.
                            if (Math.abs(point.x - start.x) > scaledTouchSlop || Math.abs(point.y - start.y) > scaledTouchSlop) {
                                this.slopExceeded = true;
                            } else {
                                return;
                            }
                        }
                        // Moving removes the press feedback; a start in the press region drags,
                        // otherwise the page scrolls.
                        cancelPress();
                        if (this.startInRegion) {
                            handleDrag(point);
                        } else {
                            handleScroll(point);
                        }
                        return;
                    }
                    return;
                case 3:
                    // Cancel resets the same state as up and tells the subclass through onCancel
                    // instead of a release hook.
                    this.startPoint = null;
                    this.canDrag = false;
                    this.startInRegion = false;
                    cancelPress();
                    onCancel();
                    this.pointerCount = 0;
                    return;
                default:
                    return;
            }
        }
    }

    protected final int getPointerCount() {
        return this.pointerCount;
    }

    protected final boolean isStylus() {
        return this.stylusActive;
    }

    /**
     * Returning false keeps pressShown tracking but stops onShowPress from moving the cursor.
     */
    protected boolean canShowPress() {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // The double tap is reported as consumed even when taps are disabled.
        if (isTapEnabled()) {
            handleDoubleTap(toPoint(motionEvent));
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Every down resets the state left by the previous gesture.
        this.pointerCount = motionEvent.getPointerCount();
        this.canDrag = false;
        this.startPoint = null;
        this.startInRegion = false;
        this.ignoreGesture = false;
        // tool type 2 is a stylus, 4 an eraser
        int toolType = motionEvent.getToolType(0);
        this.stylusActive = toolType == 2 || toolType == 4;
        // When stylus gestures are enabled, a stylus or eraser gesture is consumed but ignored by
        // this handler.
        if (this.stylusActive && isStylusGestureEnabled()) {
            this.ignoreGesture = true;
            return true;
        }
        Point point = toPoint(motionEvent);
        Insets insets = getView().systemGestureInsets;
        // Touches inside the system gesture insets are not consumed: with a height of 2000 and a
        // bottom inset of 48, any y above 1952 returns false.
        if (insets != null && (point.y < insets.top || point.y > getView().getHeight() - insets.bottom)) {
            return false;
        }
        // eraser, or stylus with its primary button (32) pressed
        if ((toolType == 4 || (toolType == 2 && motionEvent.isButtonPressed(32))) && isSecondaryPress(point)) {
            this.ignoreGesture = true;
            return true;
        }
        // A start point is recorded only when touch is allowed and dragging is enabled, and
        // isPressRegion then decides whether later moves drag or scroll; the return value tells
        // the caller whether the touch was taken.
        boolean isTouchAllowed = isTouchAllowed(point);
        this.canDrag = isTouchAllowed && isDragEnabled();
        if (this.canDrag) {
            this.startPoint = point;
            this.startInRegion = isPressRegion(point);
            this.slopExceeded = false;
        }
        return isTouchAllowed;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // A long press starts a tracked gesture only if none is ignored and onDown did not already
        // start a drag.
        if (!this.ignoreGesture && !this.canDrag) {
            this.startPoint = toPoint(motionEvent);
            this.startInRegion = handleLongPress(this.startPoint);
            this.slopExceeded = false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        // The second event holds the current position; the press is cancelled before the ignore
        // check, so the feedback is cleared either way.
        this.pointerCount = motionEvent2.getPointerCount();
        cancelPress();
        if (this.ignoreGesture) {
            return true;
        }
        return handleScroll(toPoint(motionEvent2));
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        if (!this.ignoreGesture) {
            // A shown press is what later lets an up in handleTouch become a tap.
            this.pressShown = true;
            if (canShowPress()) {
                getView().setCursorPosition(toPoint(motionEvent));
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (isTapEnabled()) {
            handleTap(toPoint(motionEvent));
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        cancelPress();
        if (this.ignoreGesture) {
            this.ignoreGesture = false;
            return true;
        } else if (this.canDrag) {
            Point point = toPoint(motionEvent);
            this.canDrag = false;
            this.startPoint = null;
            if (this.startInRegion) {
                handleRegionRelease(point);
            } else {
                handleTap(point);
            }
            this.startInRegion = false;
            return true;
        } else {
            if (!isTapEnabled()) {
                handleTap(toPoint(motionEvent));
            }
            return true;
        }
    }
}
