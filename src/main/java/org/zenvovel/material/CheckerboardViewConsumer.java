/*
 * Adapts a CheckerboardImageView to a Canvas callback. Its accept passes each canvas to
 * CheckerboardImageView.drawSuperOnDraw for the held view.
 */
package org.zenvovel.material;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class CheckerboardViewConsumer implements Consumer<Canvas> {
	public final CheckerboardImageView view;
	public CheckerboardViewConsumer(CheckerboardImageView view) {
		this.view = view;
	}

	@Override
	public final void accept(Canvas canvas) {
		CheckerboardImageView.drawSuperOnDraw(view, canvas);
	}

}
