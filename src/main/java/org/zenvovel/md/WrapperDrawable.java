package org.zenvovel.md;

import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

/**
 * Night-mode wrapper that ViewTinting puts around a view's drawable: the drawable is drawn
 * monochrome through MdTintDrawable (light or dark after the view's tint), with the view's alpha
 * applied to it.
 */
class WrapperDrawable extends DrawableWrapper {
    private final MdTintDrawable tinted;
    final Drawable original;

    WrapperDrawable(Drawable original, boolean lightTint) {
        this(new MdTintDrawable(original, lightTint), original);
    }

    private WrapperDrawable(MdTintDrawable tinted, Drawable original) {
        super(tinted);
        this.tinted = tinted;
        this.original = original;
    }

    void setLightTint(boolean lightTint) {
        tinted.setDark(lightTint);
    }

    void setAlphaFactor(float alpha) {
        tinted.setAlphaScale(alpha);
    }

    void refreshState() {
        setState(getState());
        invalidateSelf();
    }
}
