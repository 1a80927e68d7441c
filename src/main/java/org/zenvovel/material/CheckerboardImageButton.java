/*
 * Image button whose drawing is handed to DrawableHelper.drawIfEnabled together with a
 * CheckerboardButtonConsumer. The public static drawSuperOnDraw lets that consumer reach the base
 * ImageView onDraw, which this class overrides. At construction, a stateful image tint is
 * flattened to one colour.
 */
package org.zenvovel.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import java.util.function.Consumer;

public final class CheckerboardImageButton extends AppCompatImageButton {
	private final Consumer<Canvas> checkerboardCallback = new CheckerboardButtonConsumer(this);

	public CheckerboardImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ColorStateList stateful = ImageViewCompat.getImageTintList(this);
		if (stateful != null && stateful.isStateful()) {
			// Takes the enabled-state colour, or the default colour when no state matches, so the
			// tint no longer changes when the button is disabled.
			final int checkedColor = stateful.getColorForState(ImageButton.ENABLED_STATE_SET, stateful.getDefaultColor());
			ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(checkedColor));
		}
	}

	public static void drawSuperOnDraw(CheckerboardImageButton thiz, Canvas canvas) {
		thiz.onDrawSuper(canvas);
	}

	private void onDrawSuper(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DrawableHelper.drawIfEnabled(this, canvas, checkerboardCallback);
	}
}
