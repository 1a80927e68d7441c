/*
 * Image view that passes its onDraw to DrawableHelper.drawIfEnabled with a
 * CheckerboardViewConsumer. That consumer reaches the base drawing only through the static
 * drawSuperOnDraw.
 */
package org.zenvovel.material;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.function.Consumer;

public final class CheckerboardImageView extends AppCompatImageView {
	private final Consumer<Canvas> checkerboardCallback = new CheckerboardViewConsumer(this);

	public CheckerboardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void drawSuperOnDraw(CheckerboardImageView thiz, Canvas canvas) {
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
