/*
 * A seek bar tinted through SeekBarTrackDrawable when it is built. While night mode is on, it
 * draws through a DrawDelegate that is created on first use and hands back to the superclass
 * drawing. Detaching drops the delegate, so the next night-mode draw builds a new one.
 */
package org.zenvovel.md;

import common.NightMode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public final class TintedSeekBar extends androidx.appcompat.widget.v_2 {
    private DrawDelegate drawer;

    public TintedSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, e.a_2.H);
    }

    public TintedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SeekBarTrackDrawable.tintSeekBar(this);
    }

    /**
     * DrawDelegate calls back here because it cannot reach super.onDraw itself; calling onDraw
     * instead would loop through the delegate again.
     */
    private void drawSuper(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        drawer = null;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (!NightMode.isEnabled()) {
            super.onDraw(canvas);
            return;
        }
        if (drawer == null) {
            drawer = new DrawDelegate(this, this::drawSuper);
        }
        drawer.draw(canvas, getWidth(), getHeight());
    }
}
