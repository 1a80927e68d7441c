package org.zenvovel.library.bookshelf.view;

import config.DefaultValues;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.zenvovel.eink.EinkPixels;
import org.zenvovel.md.ViewTinting;

/**
 * In monochrome rendering the image is drawn offscreen and its pixels are turned black and white
 * by EinkPixels. The result is cached until the next invalidation.
 */
public class CoverImageView extends AppCompatImageView implements ViewTinting.NoTintView {
	private final Paint paint = new Paint();

	private Bitmap cachedBitmap;
	private boolean dirty = true;
	private int[] pixels;

	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void invalidate() {
		// Any invalidation forces the cached pixels to be rebuilt on the next draw.
		dirty = true;
		super.invalidate();
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		dirty = true;
		super.invalidateDrawable(drawable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the buffers; the next monochrome draw recreates them.
		cachedBitmap = null;
		pixels = null;
		dirty = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!DefaultValues.isMonochrome() || getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) {
			super.onDraw(canvas);
			return;
		}

		if (cachedBitmap == null
			|| cachedBitmap.getWidth() != getWidth()
			|| cachedBitmap.getHeight() != getHeight()) {
			cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			cachedBitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
			// Holds one int per pixel, so a 100×150 view needs 15000.
			pixels = new int[getWidth() * getHeight()];
			dirty = true;
		}

		// the image is rendered offscreen once and its pixels are filtered before drawing
		if (dirty) {
			// Cleared first so transparent areas don't keep the previous frame.
			cachedBitmap.eraseColor(Color.TRANSPARENT);
			super.onDraw(new Canvas(cachedBitmap));
			cachedBitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
			EinkPixels.quantize(pixels, getWidth(), 0, 0);
			cachedBitmap.setPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
			dirty = false;
		}

		// The bitmap is the same size as the view and drawn at 0,0, so no scaling filter is
		// needed.
		paint.setFilterBitmap(false);
		canvas.drawBitmap(cachedBitmap, 0, 0, paint);
	}
}
