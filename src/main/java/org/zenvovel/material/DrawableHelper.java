/*
 * Helpers that draw content masked by a shared paint when it is disabled. drawIfEnabled decides
 * from a view's state. drawClipped draws the callback into an offscreen layer and then covers the
 * rectangle with clipPaint. The paint is built once and shared by all callers.
 */
package org.zenvovel.material;

import util.ColorUtils;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.StateSet;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

abstract class DrawableHelper {
	private static final int[] ENABLED_STATE_SET = { android.R.attr.state_enabled };

	private static final Paint clipPaint = createClipPaint();

	private static Paint createClipPaint() {
		final Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setShader(createCheckerShader(0xff000000));
		// DST_IN keeps layer pixels in proportion to the shader's alpha, so where the shader is
		// transparent the drawn content is erased.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		return paint;
	}

	static boolean isEnabledState(int[] stateSet) {
		return StateSet.stateSetMatches(ENABLED_STATE_SET, stateSet);
	}

	static void drawIfEnabled(@NonNull View view, @NonNull Canvas canvas,
			@NonNull Consumer<Canvas> drawCallback) {
		// A view that duplicates its parent's state can be enabled itself yet carry a disabled
		// drawable state, so both conditions are checked.
		if (!view.isEnabled() ||
				view.isDuplicateParentStateEnabled() && !isEnabledState(view.getDrawableState())) {
			drawClipped(canvas, 0, 0, view.getWidth(), view.getHeight(), drawCallback);
			return;
		}

		drawCallback.accept(canvas);
	}

	static void drawClipped(@NonNull Canvas canvas, int left, int top, int right, int bottom,
			@NonNull Consumer<Canvas> drawCallback) {
		// The layer isolates the callback's pixels, so the DST_IN rectangle masks only them and
		// not what the canvas held before.
		final int saveCount = canvas.saveLayer(left, top, right, bottom, null);

		drawCallback.accept(canvas);

		canvas.drawRect(left, top, right, bottom, clipPaint);

		canvas.restoreToCount(saveCount);
	}

	static @NonNull BitmapShader createCheckerShader(int color) {
		return ColorUtils.createCheckerShader(color, Color.TRANSPARENT);
	}
}
