/*
 * Bridges a SeekBarTrackDrawable to a Canvas callback, so its superclass draw runs inside
 * DrawableHelper's clipping layer.
 */
package org.zenvovel.material;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class SeekBarTrackConsumer implements Consumer<Canvas> {
	public final SeekBarTrackDrawable drawable;
	public SeekBarTrackConsumer(SeekBarTrackDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public final void accept(Canvas canvas) {
		SeekBarTrackDrawable.invokeDrawBaseFor(drawable, canvas);
	}

}
