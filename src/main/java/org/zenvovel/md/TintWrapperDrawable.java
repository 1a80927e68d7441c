package org.zenvovel.md;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/** A WrapperDrawable that passes the view's tint list on to the wrapped drawable. */
final class TintWrapperDrawable extends WrapperDrawable {
    TintWrapperDrawable(Drawable original, boolean lightTint) {
        super(original, lightTint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        original.setTintList(tint);
        refreshState();
    }
}
