/*
 * Flashes a full-screen overlay over an activity's window: one frame in a color that contrasts
 * with the theme background, then one in the opposite color, after which the overlay removes
 * itself. ensureOverlay adds at most one overlay to the decor view. onDraw drives the sequence by
 * posting each next step. The overlay also removes itself after two seconds, or when its activity
 * pauses or is destroyed, through application lifecycle callbacks that are registered only while
 * it is attached.
 */
package org.zenvovel.eink;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

abstract class ProgressListener {
	/**
	 * Returns false when the activity is finishing or destroyed or its decor view is not an
	 * attached FrameLayout; returns true when an overlay already exists or one was added.
	 */
	static boolean ensureOverlay(Activity activity) {
		if (activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}

		final View decor = activity.getWindow().getDecorView();
		if (!(decor instanceof FrameLayout) || !decor.isAttachedToWindow()) {
			return false;
		}

		final FrameLayout root = (FrameLayout) decor;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof FlashOverlayView) {
				return true;
			}
		}

		root.addView(new FlashOverlayView(activity), new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	static final class FlashOverlayView extends View
		implements Application.ActivityLifecycleCallbacks {

		private final Activity activity;

		/**
		 * Color of the first frame: black on a light theme, white on a dark one.
		 */
		private final int backgroundColor;

		/**
		 * Counts completed steps: 0 draws the first color, 1 draws the opposite one, and reaching
		 * 2 removes the view.
		 */
		private int tapCount;

		/**
		 * Keeps onDraw from queuing a second step while one is already posted, since the view can
		 * be redrawn for other reasons.
		 */
		private boolean redrawPending;

		FlashOverlayView(Activity activity) {
			super(activity);
			this.activity = activity;

			final TypedArray attrs = activity.obtainStyledAttributes(
				new int[]{android.R.attr.colorBackground});
			int backgroundColor = Color.WHITE;
			try {
				backgroundColor = attrs.getColor(0, backgroundColor);
			} finally {
				attrs.recycle();
			}
			final int brightness =
				Color.red(backgroundColor)
				+ Color.green(backgroundColor)
				+ Color.blue(backgroundColor);
			// Brightness is the sum of the RGB channels; e.g. a background of (200, 200, 200) sums
			// to 600, which is at least 384, so the first frame is black.
			this.backgroundColor = brightness >= 128 * 3 ? Color.BLACK : Color.WHITE;

			// A clickable view consumes touches, so taps during the flash do not reach the content
			// beneath.
			setClickable(true);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		private void removeSelf() {
			if (getParent() instanceof ViewGroup) {
				((ViewGroup) getParent()).removeView(this);
			}
		}

		private void advance() {
			redrawPending = false;
			tapCount++;
			if (tapCount == 2) {
				removeSelf();
			} else {
				invalidate();
			}
		}

		private final Runnable stepRunnable = this::advance;

		private final Runnable removeRunnable = this::removeSelf;

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == this.activity) {
				removeSelf();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity == this.activity) {
				removeSelf();
			}
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			activity.getApplication().registerActivityLifecycleCallbacks(this);
			// The overlay is removed after 2000 ms even if the draw steps have not finished.
			postDelayed(removeRunnable, 2000);
		}

		@Override
		protected void onDetachedFromWindow() {
			// Pending steps are cancelled and the callbacks unregistered, so a detached view
			// neither runs later nor stays registered with the application.
			removeCallbacks(stepRunnable);
			removeCallbacks(removeRunnable);
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int color;
			if (tapCount == 0) {
				color = backgroundColor;
			} else {
				color = backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK;
			}
			canvas.drawColor(color);

			if (!redrawPending) {
				redrawPending = true;
				postDelayed(stepRunnable, tapCount == 0 ? 300 : 200);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
