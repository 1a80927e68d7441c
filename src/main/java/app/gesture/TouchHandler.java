/*
 * Turns gesture-detector callbacks and raw touch events on a PageView into tap, single-tap,
 * long-tap, double-tap, scroll and drag calls that subclasses implement. onDown starts each
 * gesture: it resets the shared flags, lets a stylus or eraser take the gesture, rejects presses
 * inside the system gesture insets, and may start tracking a press. onLongPress can also start
 * tracking a press later in the gesture. handleTouch and the tap callbacks then read the flags to
 * choose which subclass method to call, and reset them when the gesture ends. setByPage captures a
 * base value that scrollToFraction later offsets.
 */
package app.gesture;

import androidx.core.graphics.Insets;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.zenvovel.widget.GestureHandler;
import org.zenvovel.widget.PageView;
import org.jetbrains.annotations.NotNull;

public abstract class TouchHandler extends GestureHandler {

    @NotNull private final PageView view;

    /**
     * Set by onShowPress; on ACTION_UP it makes a tracked press end in onSingleTapAt rather than
     * onTapAt.
     */
    private volatile boolean pressShown = false;
    /**
     * While true, moves past the slop call dragAt instead of scrollAt, and release calls
     * onLongTapAt.
     */
    private volatile boolean longPressActive = false;
    /**
     * Non-null only while a press is tracked; it is the origin for the touch-slop check.
     */
    private volatile Point pressPoint = null;
    /**
     * Once true, later moves in the same press skip the slop check.
     */
    private volatile boolean pastSlop = false;
    /**
     * True when onDown accepted the press and the subclass has a press action; this stops
     * onLongPress from replacing the press state.
     */
    private volatile boolean pressHandled = false;
    /**
     * While true, handleTouch and most callbacks ignore the gesture until ACTION_UP, ACTION_CANCEL
     * or onSingleTapUp clears it.
     */
    private volatile boolean gestureConsumed = false;
    private volatile int pointerCount = 0;
    private volatile boolean stylusInput = false;
    /**
     * Chooses whether scrollToFraction sets warmth (true) or brightness (false).
     */
    private boolean byPage;
    private int baseOffset;

    @NotNull
    public PageView getView() {
        return view;
    }

    protected TouchHandler(@NotNull PageView view) {
        this.view = view;
    }

    /**
     * Coordinates are rounded to the nearest pixel, so an x of 10.5 becomes 11 and 10.4 becomes
     * 10.
     */
    private static Point toPoint(@NotNull MotionEvent event) {
        return new Point(Math.round(event.getX()), Math.round(event.getY()));
    }

    /**
     * Redraws the page so any press feedback drawn for the cursor is removed.
     */
    private void clearPressState() {
        pressShown = false;
        getView().redrawPage();
    }

    @Override
    protected void handleTouch(@NotNull MotionEvent event) {
        pointerCount = event.getPointerCount();

        // When the stylus owns the gesture, only the end event matters here: it clears the flag
        // and feedback and sends no tap.
        if (gestureConsumed) {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                gestureConsumed = false;
                clearPressState();
                pointerCount = 0;
            }
            return;
        }
        final Point point = toPoint(event);

        // getAction is compared whole, not masked, so secondary-pointer down and up events match
        // no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (pressPoint != null) {
                    pressPoint = null;
                    // A long press takes precedence over shown press feedback; with neither, the
                    // release is a plain tap.
                    if (longPressActive) {
                        onLongTapAt(point);
                    } else if (pressShown) {
                        onSingleTapAt(point);
                    } else {
                        onTapAt(point);
                    }
                } else {
                    onTapAt(point);
                }
                pressHandled = false;
                longPressActive = false;
                clearPressState();
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressPoint != null) {
                    // Small jitter is ignored: with a slop of 16, a move from (100,100) to
                    // (110,117) passes because dy is 17, while (110,110) breaks out and keeps the
                    // feedback.
                    if (!pastSlop) {
                        final int slop = ViewConfiguration.get(getView().getContext()).getScaledTouchSlop();
                        if (Math.abs(point.x - pressPoint.x) > slop || Math.abs(point.y - pressPoint.y) > slop) {
                            pastSlop = true;
                        } else {
                            break;
                        }
                    }
                    clearPressState();
                    if (longPressActive) {
                        dragAt(point);
                    } else {
                        scrollAt(point);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressPoint = null;
                pressHandled = false;
                longPressActive = false;
                clearPressState();
                // Subclasses are told to abandon any scroll or drag in progress after local state
                // is reset.
                cancelGesture();
                pointerCount = 0;
                break;
        }
    }

    abstract protected boolean canHandleTap();

    abstract protected boolean isStylusAction();

    abstract protected boolean onPressAt(@NotNull Point p);

    protected boolean canShowPressFeedback() {
        return true;
    }

    abstract protected boolean hasPressAction();

    abstract protected boolean isLongPressZone(@NotNull Point p);

    abstract protected boolean isLongPressArea(@NotNull Point p);

    abstract protected boolean onTapAt(@NotNull Point p);

    abstract protected boolean onSingleTapAt(@NotNull Point p);

    abstract protected boolean onLongTapAt(@NotNull Point p);

    abstract protected boolean doubleTapAt(@NotNull Point p);

    abstract protected boolean scrollAt(@NotNull Point p);

    abstract protected boolean dragAt(@NotNull Point p);

    abstract protected boolean cancelGesture();

    abstract protected boolean isButtonAction(@NotNull Point p);

    @Override
    public boolean onDoubleTap(@NotNull MotionEvent event) {
        // The double tap is always reported as consumed, even when the subclass cannot handle
        // taps.
        if (canHandleTap()) {
            doubleTapAt(toPoint(event));
        }
        return true;
    }

    @Override
    public boolean onDown(@NotNull MotionEvent event) {
        pointerCount = event.getPointerCount();
        pressHandled = false;
        pressPoint = null;
        longPressActive = false;
        gestureConsumed = false;

        // --- Stylus Logic ---
        int toolType = event.getToolType(0);
        stylusInput = (toolType == MotionEvent.TOOL_TYPE_STYLUS
                || toolType == MotionEvent.TOOL_TYPE_ERASER);

        // If the subclass claims stylus input, the whole gesture is consumed before any point
        // checks.
        if (stylusInput && isStylusAction()) {
            gestureConsumed = true; // Tell handleTouch to ignore this
            return true;
        }

        final Point p = toPoint(event);

        // --- Gesture Exclusion Logic ---
        Insets insets = getView().systemGestureInsets;
        if (insets != null) {
            // Presses inside the top or bottom system gesture inset are declined: with height 2000
            // and a bottom inset of 48, any y above 1952 returns false.
            if (p.y < insets.top || p.y > getView().getHeight() - insets.bottom) {
                return false;
            }
        }

        // eraser, or stylus with its side button pressed
        if ((toolType == MotionEvent.TOOL_TYPE_ERASER
                || (toolType == MotionEvent.TOOL_TYPE_STYLUS
                        && event.isButtonPressed(MotionEvent.BUTTON_STYLUS_PRIMARY)))
                && isButtonAction(p)) {

            gestureConsumed = true;
            return true;
        }

        final boolean result = onPressAt(p);
        // The return value reports only whether onPressAt accepted the point; tracking also
        // requires hasPressAction.
        pressHandled = result && hasPressAction();
        if (pressHandled) {
            pressPoint = p;
            // Long-press mode can start at once from the zone test, without waiting for the
            // long-press timeout.
            longPressActive = isLongPressZone(p);
            pastSlop = false;
        }
        return result;
    }

    @Override
    public void onLongPress(@NotNull MotionEvent event) {
        // A long press starts tracking only when no press is tracked yet, and it uses the area
        // test rather than the zone test.
        if (!gestureConsumed && !pressHandled) {
            pressPoint = toPoint(event);
            longPressActive = isLongPressArea(pressPoint);
            pastSlop = false;
        }
    }

    @Override
    public boolean onScroll(@NotNull MotionEvent event, @NotNull MotionEvent event1, float v, float v1) {
        pointerCount = event1.getPointerCount();
        // Feedback is cleared even for consumed gestures; the scroll uses the current event's
        // point, not the down point.
        clearPressState();
        if (gestureConsumed) return true;
        return scrollAt(toPoint(event1));
    }

    @Override
    public void onShowPress(@NotNull MotionEvent event) {
        if (!gestureConsumed) {
            pressShown = true;
            // The flag is set even when the subclass suppresses the cursor feedback.
            if (canShowPressFeedback()) {
                getView().setCursorPosition(toPoint(event));
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(@NotNull MotionEvent event) {
        // This only acts when taps are handled through confirmation, matching the branch at the
        // end of onSingleTapUp.
        if (canHandleTap()) {
            onSingleTapAt(toPoint(event));
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(@NotNull MotionEvent event) {
        clearPressState();
        if (gestureConsumed) {
            gestureConsumed = false;
            return true;
        }
        // A tracked press is resolved here and pressPoint is cleared, so the tracked-press branch
        // of handleTouch will not report it again.
        if (pressHandled) {
            final Point p = toPoint(event);
            pressHandled = false;
            pressPoint = null;
            if (longPressActive) {
                onLongTapAt(p);
            } else {
                onSingleTapAt(p);
            }
            longPressActive = false;
        } else {
            // When canHandleTap is false, the single tap is sent right away instead of waiting for
            // onSingleTapConfirmed.
            if (!canHandleTap()) {
                onSingleTapAt(toPoint(event));
            }
        }
        return true;
    }

    protected final int getPointerCount() {
        return pointerCount;
    }

    protected final boolean isStylus() {
        return stylusInput;
    }

    protected final void setByPage(boolean byPage) {
        this.byPage = byPage;
        // The base is read once here; later scrollToFraction calls offset from it until setByPage
        // is called again.
        baseOffset = byPage ? getView().getScreenWarmth() : getView().getScreenBrightness();
    }

    protected final void scrollToFraction(int index, int count) {
        // Returns early when count is zero or less, which also prevents division by zero.
        if (count <= 0) {
            return;
        }
        // The multiplication happens before the integer division: with byPage false, base 50 gives
        // range 80, and index 3 of 4 sets 50 + 240 / 4 = 110. With byPage true, base 20 and index
        // 1 of 3 sets 20 + 100 / 3 = 53.
        final int range = byPage ? 100 : baseOffset + 30;
        if (byPage) {
            getView().setScreenWarmth(baseOffset + range * index / count, true);
        } else {
            getView().setScreenBrightness(baseOffset + range * index / count, true);
        }
    }
}
