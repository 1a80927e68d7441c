/*
 * Resolves theme attributes of a Context into a color, a drawable or a pixel dimension.
 */
package org.zenvovel.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class MdThemeUtils {
    /**
     * Returns 0, fully transparent black, when the theme does not define the attribute; the
     * TypedArray is recycled in finally even if getColor throws.
     */
    public static int resolveColorAttr(Context context, int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static Drawable resolveDrawableAttr(Context context, int attr) {
        try {
            final TypedValue value = new TypedValue();
            // resolveRefs true follows attribute references to a resource id; an unset attribute
            // gives null, and so does any failure while loading, since every Throwable is caught.
            if (!context.getTheme().resolveAttribute(attr, value, true)) {
                return null;
            }
            return AppCompatResources.getDrawable(context, value.resourceId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static int resolveDimensionAttr(Context context, int attr) {
        final TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // Rounded to whole pixels by getDimensionPixelSize, or 0 when the attribute is missing.
        final int value = array.getDimensionPixelSize(0, 0);
        array.recycle();
        return value;
    }
}
