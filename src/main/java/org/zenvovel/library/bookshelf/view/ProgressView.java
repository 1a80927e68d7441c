/*
 * Draws a bar filled from the left edge across the progress fraction of the view's width. In night
 * mode the bar colour is a grey chosen from the primary text colour, drawn through an MdIconDrawer
 * that is created on first use and dropped on detach. In day mode the colour comes from the theme
 * attribute ThemeAttrs.attr_7f040082.
 */
package org.zenvovel.library.bookshelf.view;

import util.NightMode;
import util.Progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.zenvovel.md.MdIconDrawer;
import org.zenvovel.material.ThemeAttrs;
import org.zenvovel.material.ThemeUtils;

public class ProgressView extends View {
	private MdIconDrawer drawer;
	private final Paint paint = new Paint();
	/**
	 * Fraction of the width to fill, computed as current/total without clamping; for example, 3 of
	 * 12 gives 0.25.
	 */
	private float progress;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gives the drawer a path into View.draw that does not re-enter this override.
	 */
	private void drawSuper(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!NightMode.isNightMode()) {
			super.draw(canvas);
			return;
		}

		if (drawer == null) {
			drawer = new MdIconDrawer(this, this::drawSuper);
		}
		drawer.drawSized(canvas, getWidth(), getHeight());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		drawer = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (NightMode.isNightMode()) {
			final int color = ThemeUtils.resolveColor(getContext(), android.R.attr.textColorPrimary);
			// A light text colour (red above 127) gets the lighter grey, and a dark one gets the
			// darker grey.
			paint.setColor(Color.red(color) > 127 ? 0xffa6a6a6 : 0xff595959);
		} else {
			paint.setColor(ThemeUtils.resolveColor(getContext(), ThemeAttrs.attr_7f040082));
		}
		canvas.drawRect(0, 0, progress * getWidth(), getHeight(), paint);
	}

	/** The reading progress of a book; null gives an empty bar. */
	public void setProgress(app.util.Range range) {
		// A null range leads to the null Progress branch, so the bar empties.
		setProgress(range != null ? Progress.of(range.numerator, range.denominator) : null);
	}

	public void setProgress(Progress progress) {
		this.progress = progress != null ? progress.current * 1.0f / progress.total : 0f;
		this.invalidate();
	}
}
