/*
 * Seek bar that behaves as the AppCompat one unless monochrome mode is on. In that mode its
 * progress and thumb get a two-color tint list and its track a single color, and each draw runs
 * the stock drawing through MdIconDrawer, which renders it through MdTintDrawable as black or
 * white pixels only.
 */
package org.zenvovel.md;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import config.DefaultValues;
import androidx.appcompat.R;

public final class MdSeekBar extends AppCompatSeekBar {
    private MdIconDrawer drawer;

    public MdSeekBar(Context context, AttributeSet attributeSet) {
        // Passes AppCompat's seekBarStyle attribute as the default style, the constructor used
        // when inflating from XML.
        this(context, attributeSet, R.attr.seekBarStyle);
    }

    public MdSeekBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        if (DefaultValues.isMonochrome()) {
            final ColorStateList tint = MdIconDrawer.createSwitchTint(getContext());
            final ColorStateList bgTint = ColorStateList.valueOf(MdThemeUtils.resolveColorAttr(getContext(), MdThemeAttrs.themeAttrI));
            setProgressTintList(tint);
            setThumbTintList(tint);
            setProgressBackgroundTintList(bgTint);
            setSecondaryProgressTintList(bgTint);
        }
    }

    private void drawSuper(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the drawer makes the next draw build a new one, which reads the theme's primary
        // text color again.
        drawer = null;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (!DefaultValues.isMonochrome()) {
            super.onDraw(canvas);
            return;
        }
        if (drawer == null) {
            // drawSuper lets the drawer run the stock seek bar drawing into the canvas it hands
            // in, so MdTintDrawable can reduce that output to black or white.
            drawer = new MdIconDrawer(this, canvas1 -> drawSuper(canvas1));
        }
        drawer.drawSized(canvas, getWidth(), getHeight());
    }
}
