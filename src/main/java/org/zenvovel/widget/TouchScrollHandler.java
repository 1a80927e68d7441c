package org.zenvovel.widget;

import android.view.MotionEvent;

/**
 * Turns a vertical drag that starts in the left or right tenth of the view
 * into a value between 0 and 100 that is reported to the host.
 */
final class TouchScrollHandler {
    /**
     * Receives the values computed by the handler and decides whether
     * the drag may be used at all.
     */
    interface ScrollHost {
        boolean canScroll(boolean forward);
        int computeStartValue(boolean forward);
        void applyValue(boolean fromTouch, int value);
        void stopScroll();
    }

    private final ScrollHost host;

    private boolean tracking;     // an ACTION_DOWN is in flight; sequence active
    private boolean pending;      // the gesture began inside an eligible zone
    private boolean scrolling;    // the drag passed the slop, values are being applied

    private float startX;
    private float startY;
    private int startValue;
    private int viewHeight;
    private boolean startsAtEdge;

    TouchScrollHandler(ScrollHost host) {
        this.host = host;
    }

    private static final int VIRTUAL_SPAN = 100; // upper bound of the reported value

    private void updateValue(float y) {
        // The drag scale is the full 0..100 span for a right-edge start and startValue + 30 for a
        // left-edge start. Dragging up raises the value.
        int virtualMax = startsAtEdge ? VIRTUAL_SPAN : startValue + 30;
        // Dragging the whole view height moves by virtualMax. For example, at the right edge with
        // height 1000, a 250 px upward drag gives dp = 25. viewHeight is above zero here, because
        // scrolling needs pending, and pending needs h > 0.
        int dp = (int)(virtualMax * (startY - y) / viewHeight);
        // The result is clamped to 0..100 whatever the drag length.
        host.applyValue(startsAtEdge, Math.max(0, Math.min(VIRTUAL_SPAN, startValue + dp)));
    }

    void reset() {
        if (scrolling) host.stopScroll();
        scrolling = false;
        pending = false;
        tracking = false;
    }

    boolean isTracking() {
        return tracking;
    }

    /**
     * Perform touch scrolling behaviour.
     *
     * @param ev event that should be handled
     */
    void onTouchEvent(MotionEvent ev, int w, int h, int touchSlop) {
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            tracking = true;
            startX = ev.getX();
            startY = ev.getY();
            viewHeight = h;
            startsAtEdge = startX >= w * 0.9f;
            // The gesture qualifies only inside the view and within its left tenth (x < 0.1·w) or
            // right tenth (x >= 0.9·w).
            pending = ((w > 0) && (h > 0)) &&
                    ev.getX() >= 0 &&
                    ev.getX() < w &&
                    ev.getY() >= 0 &&
                    ev.getY() < h
                    && !(ev.getX() >= w * 0.1f && !startsAtEdge);
        }
        if (!tracking) return;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // On release the final value is applied only if the slop was passed and the host still
            // allows scrolling.
            if ((action == MotionEvent.ACTION_UP) && scrolling && host.canScroll(startsAtEdge))
                updateValue(ev.getY());
            reset();
            return;
        }
        // every other event of the sequence, the down event included, must keep a single finger
        var toolType = ev.getToolType(0);
        var squeezed = ev.getPointerCount() == 1;
        // A second pointer, a non-finger tool or a refused host ends the gesture. pending stays
        // false until the next ACTION_DOWN.
        if (!squeezed || !(toolType == MotionEvent.TOOL_TYPE_FINGER || toolType == MotionEvent.TOOL_TYPE_UNKNOWN) || !pending || !host.canScroll(startsAtEdge)) {
            if (scrolling) host.stopScroll();
            scrolling = false;
            pending = false;
            return;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (!scrolling) {
                var xd = Math.abs(ev.getX() - startX);
                // Sideways travel above two thirds of the slop abandons the gesture before any
                // scrolling starts.
                if (xd > touchSlop / 1.5f) {
                    pending = false;
                    return;
                }
                var yd = Math.abs(ev.getY() - startY);
                if (yd < touchSlop)
                    return;
                // The host's start value is captured once, at the moment the drag first passes the
                // slop.
                startValue = host.computeStartValue(startsAtEdge);
                scrolling = true;
            }
            updateValue(ev.getY());
        }
    }
}
