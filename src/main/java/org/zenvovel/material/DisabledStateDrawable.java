/*
 * Draws normally while its state set matches enabled. In any other state it draws through
 * DrawableHelper.drawClipped, which masks the output with the shared clip paint. DrawableConsumer
 * lets that helper call back into the superclass draw.
 */
package org.zenvovel.material;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public final class DisabledStateDrawable extends g.c_2 {
	private final java.util.function.Consumer<Canvas> drawCallback = new DrawableConsumer(this);

	public DisabledStateDrawable(@NonNull Drawable drawable) {
		super(drawable.mutate());

		setBounds(drawable.getBounds());
	}

	/**
	 * Static entry point for DrawableConsumer, which cannot reach the private drawBase.
	 */
	public static void invokeDrawBaseFor(DisabledStateDrawable drawable, Canvas canvas) {
		drawable.drawBase(canvas);
	}

	private void drawBase(@NonNull Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (DrawableHelper.isEnabledState(getState())) {
			super.draw(canvas);
			return;
		}

		final Rect bounds = getBounds();
		DrawableHelper.drawClipped(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, drawCallback);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public boolean setState(@NonNull int[] stateSet) {
		// Only a flip between enabled and not-enabled changes what draw renders, so only that
		// forces an invalidate. Adding pressed while staying enabled does not.
		final boolean invalidate = DrawableHelper.isEnabledState(getState())
				!= DrawableHelper.isEnabledState(stateSet);

		// important that super is invoked unconditionally in order to dispatch state
		final boolean changedInner = super.setState(stateSet);

		if (invalidate) {
			invalidateSelf();
		}

		return invalidate || changedInner;
	}
}
