/*
 * Joins the gesture and scale listener callbacks with one abstract hook for raw touch events.
 */
package org.zenvovel.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class GestureHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	protected abstract void handleTouch(MotionEvent motionEvent);
}
