/*
 * Restyles a SeekBar so its background track is a full-length, color-filtered instance of the
 * progress layer, drawn through DrawableHelper.drawClipped. tintSeekBar falls back to the
 * appcompat track resource when the current drawable lacks a usable progress or background layer.
 * It then settles the progress tint and replaces the background and secondary progress layers. The
 * track drawable ignores later state and level changes, so it keeps the look it was built with.
 */
package org.zenvovel.material;

import util.NightMode;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

public final class SeekBarTrackDrawable extends g.c_2 {
	private static final int[] ENABLED_STATE_SET = { android.R.attr.state_enabled };

	private final java.util.function.Consumer<Canvas> drawCallback = new SeekBarTrackConsumer(this);

	private SeekBarTrackDrawable(@NonNull Drawable drawable, int progressColor) {
		super(drawable.mutate());
		// The enabled state and level 10000, the top of the drawable level range, are fixed so a
		// level-driven layer always draws its full extent.
		drawable.setState(ENABLED_STATE_SET);
		drawable.setLevel(10000);
		drawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
	}

	public static void invokeDrawBaseFor(SeekBarTrackDrawable drawable, Canvas canvas) {
		drawable.drawBase(canvas);
	}

	public static void tintSeekBar(@NonNull SeekBar seekBar) {
		Drawable drawable = seekBar.getProgressDrawable();

		Drawable oldProgress = null;
		if (drawable instanceof LayerDrawable) {
			oldProgress = ((LayerDrawable)drawable)
				.findDrawableByLayerId(android.R.id.progress);
		}
		// check just in case
		if (oldProgress == null || oldProgress.getConstantState() == null ||
				((LayerDrawable)drawable).findDrawableByLayerId(android.R.id.background)
					== null) {
			// The fallback is needed because the steps below clone the progress layer from its
			// constant state and replace the background layer by id.
			drawable = f.a_2.b(seekBar.getContext(), androidx.appcompat.R.drawable.abc_seekbar_track_material);
			seekBar.setProgressDrawable(drawable);
		}

		final LayerDrawable layers = (LayerDrawable) drawable.mutate();

		final Drawable progress = layers.findDrawableByLayerId(android.R.id.progress);

		ColorStateList progressTint = seekBar.getProgressTintList();
		// In night mode the night palette overrides any existing tint and also tints the thumb.
		// Otherwise an existing tint is kept, and only a missing one defaults to
		// colorControlActivated.
		if (NightMode.isEnabled()) {
			progressTint = NightModeColors.progressTint(seekBar.getContext());
			seekBar.setThumbTintList(progressTint);
		} else if (progressTint == null) {
			progressTint = ColorStateList.valueOf(
				ThemeUtils.getColor(seekBar.getContext(), android.R.attr.colorControlActivated));
		}
		seekBar.setProgressTintList(progressTint);

		progress.setState(seekBar.getDrawableState());

		final int progressColor = ViewTintHelper.colorOf(progressTint);

		// A separate instance built from the constant state receives the fixed state, level and
		// color filter in the constructor.
		Drawable unscaledProgress = progress.getConstantState().newDrawable(seekBar.getResources(),
			seekBar.getContext().getTheme());

		layers.setDrawableByLayerId(
			android.R.id.background, new SeekBarTrackDrawable(unscaledProgress, progressColor));

		// A transparent secondary layer keeps the secondary progress from showing over the
		// restyled track.
		layers.setDrawableByLayerId(
			android.R.id.secondaryProgress, new ColorDrawable(Color.TRANSPARENT));

		seekBar.invalidate();
	}

	private void drawBase(@NonNull Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		final Rect bounds = getBounds();
		DrawableHelper.drawClipped(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, drawCallback);
	}

	@Override
	public boolean setState(@NonNull int[] stateSet) {
		return false;
	}

	@Override
	protected boolean onLevelChange(int level) {
		return false;
	}
}
