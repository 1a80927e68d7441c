/*
 * Paints a switch track from a cached ARGB bitmap: a rounded track in the background color, with
 * an ink outline ring and an ink thumb disc at its left end. Ink is the state's foreground
 * composited over the background, and it is recomputed in onStateChange. A change to ink or theme
 * drops the bitmap, and a change in bounds size rebuilds it on the next draw. The nested constant
 * state captures size, colors and radius so that clones can be made.
 */
package org.zenvovel.material;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Keep
public final class SwitchOffDrawable extends Drawable {
	private final Paint paint = new Paint(0);
	private int intrinsicWidth;
	private int intrinsicHeight;
	private ColorStateList foreground = ColorStateList.valueOf(0xff000000);
	private int background = 0xffffffff;
	/**
	 * Thumb radius in units of the 24x12 design box; rasterize multiplies it by the fit scale.
	 */
	private float thumbRadius;
	// state
	private Bitmap bitmap;
	/**
	 * Outline and thumb color: the foreground for the current state composited over background. It
	 * stays opaque black until onStateChange runs.
	 */
	private int ink = 0xff000000;

	/**
	 * Snapshot of size, colors, radius and changing configurations; each getConstantState call
	 * builds a new one.
	 */
	private static final class SwitchOffConstantState extends ConstantState {
		private final int intrinsicWidth;
		private final int intrinsicHeight;
		private final ColorStateList foreground;
		private final int background;
		private final float thumbRadius;
		private final int changingConfigurations;

		SwitchOffConstantState(SwitchOffDrawable parent) {
			intrinsicWidth = readIntrinsicWidth(parent);
			intrinsicHeight = readIntrinsicHeight(parent);
			foreground = getForeground(parent);
			background = getBackground(parent);
			thumbRadius = readThumbRadius(parent);
			changingConfigurations = parent.getChangingConfigurations();
		}

		@Override
		public boolean canApplyTheme() {
			return true;
		}

		@Override
		public int getChangingConfigurations() {
			return changingConfigurations;
		}

		@Override
		public Drawable newDrawable() {
			return newDrawable(null);
		}

		@Override
		public Drawable newDrawable(Resources res) {
			SwitchOffDrawable clone = new SwitchOffDrawable();
			// With resources, the size is re-read from dimensions, so a clone for another density
			// gets matching pixel sizes; without them, the captured pixel sizes are reused.
			if (res != null) {
				applyIntrinsicSize(clone, res);
			} else {
				setIntrinsicWidth(clone, intrinsicWidth);
				setIntrinsicHeight(clone, intrinsicHeight);
			}
			setForeground(clone, foreground);
			setBackground(clone, background);
			setThumbRadius(clone, thumbRadius);
			clone.setChangingConfigurations(changingConfigurations);
			// Derives ink from the copied colors; otherwise the clone keeps black ink until
			// onStateChange or applyTheme runs.
			clone.onStateChange(clone.getState());
			return clone;
		}

		@Override
		public Drawable newDrawable(Resources res, Resources.Theme theme) {
			final Drawable result = newDrawable(res);
			if (theme != null) {
				result.applyTheme(theme);
			}
			return result;
		}
	}

	static int getBackground(SwitchOffDrawable instance) { return instance.background; }

	static ColorStateList getForeground(SwitchOffDrawable instance) { return instance.foreground; }

	static int readIntrinsicHeight(SwitchOffDrawable instance) { return instance.intrinsicHeight; }

	static int readIntrinsicWidth(SwitchOffDrawable instance) { return instance.intrinsicWidth; }

	static float readThumbRadius(SwitchOffDrawable instance) { return instance.thumbRadius; }

	static void setBackground(SwitchOffDrawable instance, int value) { instance.background = value; }

	static void setForeground(SwitchOffDrawable instance, ColorStateList value) {
		instance.foreground = value;
	}

	static void setIntrinsicHeight(SwitchOffDrawable instance, int value) {
		instance.intrinsicHeight = value;
	}

	static void setIntrinsicWidth(SwitchOffDrawable instance, int value) {
		instance.intrinsicWidth = value;
	}

	static void setThumbRadius(SwitchOffDrawable instance, float value) {
		instance.thumbRadius = value;
	}

	static void applyIntrinsicSize(@NonNull SwitchOffDrawable instance, @NonNull Resources res) {
		instance.setIntrinsicSize(res);
	}

	/**
	 * Fits the 24x12 box by the smaller scale, centers a 20x10 track and colors each pixel by
	 * distance tests. Example: 48x30 bounds give scale min(2, 2.5)=2, so w=40, h=20, left=4,
	 * top=5; then rl=14, rr=34, cy=15, rr2=10, rr1=10-max(1, round(20/14)=1)=9, and the thumb
	 * radius is 2*thumbRadius.
	 */
	private @NonNull Bitmap rasterize(int maskWidth, int maskHeight) {
		// a 24x12 box is fitted into the bounds; the track takes 20x10 of it
		float scale = Math.min((float)maskWidth / 24f,
					(float)maskHeight / 12f);

		int w = Math.round(scale * 20f);
		int h = Math.round(scale * 10f);

		int left = (maskWidth - w) / 2;
		int top = (maskHeight - h) / 2;
		int right = left + w;
		int bottom = top + h;

		float rl = (float)h / 2f + left;
		float rr = (float)(w - h) + rl;
		float cy = (float)h / 2f + top;
		float rr2 = (float)h / 2f;
		// Ring thickness is h/14 rounded but at least one pixel, clamped at zero so a tiny track
		// never gets a negative inner radius.
		float rr1 = Math.max(0f, rr2 - Math.max(1, Math.round((float)h / 14f)));
		float tr2 = scale * thumbRadius;

		int[] bits = new int[maskWidth * maskHeight];

		for (int y = top; y < bottom; y++) {
			float cpy = (float)y + .5f;
			float vdy = cpy - cy;

			for (int x = left; x < right; x++) {
				float rcx = (float)x + .5f;
				// Clamping x into [rl, rr] measures the distance to the segment between the two
				// end-cap centers, which gives the track its stadium shape; rd is that distance
				// squared.
				float rvdx = rcx - Math.max(rl, Math.min(rcx, rr));
				float rd = rvdx * rvdx + vdy * vdy;

				int argb;
				if (rd >= rr2 * rr2) {
					// outside the track: transparent
					argb = 0;
				} else {
					float tvdx = rcx - rl;
					float td = tvdx * tvdx + vdy * vdy;
					// Pixels inside the thumb circle around the left cap center, or within the
					// outer ring of width rr2-rr1, take ink; the rest of the track shows the
					// background.
					if (td < tr2 * tr2 || rd >= rr1 * rr1) {
						argb = ink;
					} else {
						argb = background;
					}
				}
				bits[y * maskWidth + x] = argb;
			}
		}

		return Bitmap.createBitmap(bits, maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
	}

	private void setIntrinsicSize(@NonNull Resources res) {
		intrinsicWidth = res.getDimensionPixelSize(DimenRes.switchWidth);

		intrinsicHeight = res.getDimensionPixelSize(DimenRes.switchHeight);
	}

	// Drawable

	@Override
	public void applyTheme(@NonNull Resources.Theme theme) {
		super.applyTheme(theme);
		final Resources res = theme.getResources();

		foreground = androidx.core.content.res.ResourcesCompat.getColorStateList(res, ColorRes.switchForeground, theme);
		// Only the default color of the background list is kept, so the background does not vary
		// with state.
		background = androidx.core.content.res.ResourcesCompat.getColorStateList(res, ColorRes.switchBackground, theme).getDefaultColor();

		TypedArray a = theme.obtainStyledAttributes(new int[] { ThemeAttrs.switchThumbRadius });
		try {
			thumbRadius = a.getFloat(0, thumbRadius);
		} finally {
			a.recycle();
		}

		// Recomputes ink from the new colors. The bitmap is then dropped regardless, since
		// background or thumbRadius may have changed even when ink did not.
		onStateChange(getState());

		bitmap = null;
		invalidateSelf();
	}

	@Override
	public boolean canApplyTheme() {
		return true;
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | ActivityInfo.CONFIG_DENSITY
				| ActivityInfo.CONFIG_UI_MODE;
	}

	@Override
	public ConstantState getConstantState() {
		return new SwitchOffConstantState(this);
	}

	@Override
	public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs,
			Resources.Theme theme)
			throws IOException, XmlPullParserException {
		super.inflate(res, parser, attrs, theme);

		setIntrinsicSize(res);

		thumbRadius = androidx.core.content.res.ResourcesCompat.getFloat(res, DimenRes.switchThumbRadius);

		if (theme != null) {
			applyTheme(theme);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (bounds.isEmpty()) {
			return;
		}

		// Rebuilt when cleared or when the bounds size differs from the cache; a move that keeps
		// the size reuses the bitmap.
		if (bitmap == null || bitmap.getWidth() != bounds.width()
				|| bitmap.getHeight() != bounds.height()) {
			bitmap = rasterize(bounds.width(), bounds.height());
		}

		canvas.drawBitmap(bitmap, null, bounds, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getAlpha() {
		return paint.getAlpha();
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isStateful() {
		return foreground.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		// Composites the state foreground over background. An unchanged result returns false,
		// meaning nothing visible changed and no redraw is needed.
		int v = androidx.core.graphics.ColorUtils.compositeColors(foreground.getColorForState(stateSet,
				foreground.getDefaultColor()), background);
		if (v == ink) {
			return false;
		}

		ink = v;
		bitmap = null;
		invalidateSelf();
		return true;
	}
}
