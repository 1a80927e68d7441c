/*
 * Routes SwipeRefreshLayout's refresh state to a separate indicator view, found by
 * ViewIds.refreshIndicator. On each touch-down while idle, the direct children other than the
 * indicator's parent become opaque, so the pull spinner shows during the gesture. Once a refresh
 * starts, either through the wrapped listener or through setRefreshing(true), they turn
 * transparent and the indicator appears. The layout must contain that indicator, because
 * onFinishInflate reads its parent.
 */
package org.zenvovel.library.bookshelf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.zenvovel.library.bookshelf.ViewIds;

public final class LibraryRefreshLayout extends SwipeRefreshLayout {
	/**
	 * Parent of the indicator; it is skipped by the alpha changes so the content never fades.
	 */
	private View container;
	private View indicator;

	public LibraryRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void refreshAndNotify(OnRefreshListener listener) {
		showIndicator();
		listener.onRefresh();
	}

	private void showIndicator() {
		setPullIndicatorAlpha(0f);
		indicator.setVisibility(View.VISIBLE);
	}

	private void setPullIndicatorAlpha(float alpha) {
		for (int i = 0; i < getChildCount(); ++i) {
			final View child = getChildAt(i);
			if (child != container) {
				child.setAlpha(alpha);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Only a fresh gesture while idle restores the spinner's opacity.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !isRefreshing()) {
			setPullIndicatorAlpha(1f);
		}

		return super.dispatchTouchEvent(e);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		indicator = findViewById(ViewIds.refreshIndicator);
		container = (View)indicator.getParent();
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		if (listener == null) {
			super.setOnRefreshListener(null);
		} else {
			// Wraps the listener so that the indicator is shown before the caller's refresh code
			// runs.
			super.setOnRefreshListener(() -> refreshAndNotify(listener));
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		super.setRefreshing(refreshing);
		// The base refresh state is still updated before inflation finishes; only the indicator
		// step is skipped.
		if (indicator == null) {
			return;
		}

		if (refreshing) {
			showIndicator();
		} else {
			indicator.setVisibility(View.GONE);
		}
	}
}
