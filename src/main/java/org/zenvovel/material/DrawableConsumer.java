/*
 * Bridges a DisabledStateDrawable to a Canvas callback, so the superclass draw runs inside
 * DrawableHelper's clipping layer.
 */
package org.zenvovel.material;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class DrawableConsumer implements Consumer<Canvas> {
	public final DisabledStateDrawable drawable;
	public DrawableConsumer(DisabledStateDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public final void accept(Canvas canvas) {
		DisabledStateDrawable.invokeDrawBaseFor(drawable, canvas);
	}

}
