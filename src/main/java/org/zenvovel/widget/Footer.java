/*
 * Abstract footer strip that reports its height, handles touch and hover, draws through a
 * renderer, adds an overlay and can be dismissed.
 */
package org.zenvovel.widget;

import app.fonts.PageRenderer;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Footer {
	public abstract int getHeight();
	public abstract boolean onTouch(MotionEvent motionEvent);
	public abstract boolean onHover(MotionEvent motionEvent);
	public abstract boolean drawIn(Canvas canvas, PageRenderer drawContext);
	public abstract void dismiss();
	public abstract void drawOverlay(Canvas canvas);
}
