/*
 * Adapts a CheckerboardImageButton to a Canvas callback. Its accept passes each canvas to
 * CheckerboardImageButton.drawSuperOnDraw for the held view.
 */
package org.zenvovel.material;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class CheckerboardButtonConsumer implements Consumer<Canvas> {
	public final CheckerboardImageButton view;
	public CheckerboardButtonConsumer(CheckerboardImageButton view) {
		this.view = view;
	}

	@Override
	public final void accept(Canvas canvas) {
		CheckerboardImageButton.drawSuperOnDraw(view, canvas);
	}

}
