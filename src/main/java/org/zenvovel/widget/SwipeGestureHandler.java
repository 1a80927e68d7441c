/*
 * Turns a one-finger vertical drag that starts at the left or right edge of a view into a level
 * from 0 to 100, read and written through Callback. onTouchEvent needs every event of a gesture: a
 * down records the start, a move past the slop begins adjusting, and an up, a cancel or an invalid
 * event ends it.
 */
package org.zenvovel.widget;

import android.view.MotionEvent;

final class SwipeGestureHandler {
    interface Callback {
        boolean canAdjust(boolean rightSide);

        int getLevel(boolean rightSide);

        void setLevel(boolean rightSide, int value);

        void onSwipeEnd();
    }

    private final Callback callback;

    private boolean tracking, adjusting, inEdge, rightSide;
    private float startX, startY;
    private int startLevel, viewHeight;

    SwipeGestureHandler(Callback callback) {
        this.callback = callback;
    }

    void reset() {
        if (adjusting) {
            callback.onSwipeEnd();
        }
        adjusting = false;
        inEdge = false;
        tracking = false;
    }

    boolean isTracking() { return tracking; }

    void onTouchEvent(MotionEvent event, int width, int height, int touchSlop) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            tracking = true;
            startX = event.getX();
            startY = event.getY();
            viewHeight = height;
            // With width 1000, a start at x 950 is the right side; inEdge then keeps left starts
            // only below x 100.
            rightSide = startX >= width * 0.9f;
            // only gestures starting in the left or right tenth of the view adjust a level
            inEdge = width > 0 && height > 0 && startX >= 0 && startX < width && startY >= 0 && startY < height && (startX < width * 0.1f || rightSide);
        }

        if (!tracking) return;

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            reset();
            return;
        }

        // A second pointer, a non-finger tool or a refusing callback clears inEdge, which ends the
        // gesture.
        int toolType = event.getToolType(0);
        boolean valid = event.getPointerCount() == 1
                && (toolType == MotionEvent.TOOL_TYPE_UNKNOWN || toolType == MotionEvent.TOOL_TYPE_FINGER)
                && inEdge && callback.canAdjust(rightSide);

        if (!valid) {
            if (adjusting) {
                callback.onSwipeEnd();
            }
            adjusting = false;
            inEdge = false;
            return;
        }

        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }

        if (!adjusting) {
            // Sideways drift over two-thirds of the slop abandons the gesture; with slop 24 the
            // limit is 16 pixels.
            if (Math.abs(event.getX() - startX) > touchSlop / 1.5f) {
                inEdge = false;
                return;
            }
            if (Math.abs(event.getY() - startY) < touchSlop) {
                return;
            }
            startLevel = callback.getLevel(rightSide);
            adjusting = true;
        }

        // Dragging up raises the level. With height 2000, start level 40 and a 500 pixel drag up,
        // the right side gives 65 and the left side 57 (70 × 500 / 2000, truncated).
        int range = rightSide ? 100 : startLevel + 30;
        int delta = (int) (range * (startY - event.getY()) / viewHeight);
        int newLevel = Math.max(0, Math.min(100, startLevel + delta));
        callback.setLevel(rightSide, newLevel);
    }
}
