package org.zenvovel.md;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws content supplied by a callback through an MdTintDrawable.
 */
public final class MdIconDrawer {
    private final MdTintDrawable tintDrawable;

    /** drawer is the callback that draws the original content. */
    public MdIconDrawer(View view, CanvasDrawer drawer) {
        final int textDefaultColor = MdThemeUtils.resolveColorAttr(view.getContext(), android.R.attr.textColorPrimary);
        // Light primary text (red channel above 127) is taken to mean a dark theme, e.g. white
        // text gives true.
        final boolean isDarkTheme = Color.red(textDefaultColor) > 127;

        this.tintDrawable = new MdTintDrawable(
                new Drawable() {
                    @Override
                    public void draw(Canvas canvas) {
                        drawer.draw(canvas);
                    }

                    @Override
                    public void setAlpha(int alpha) {
                    }

                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {
                    }

                    @Override
                    public int getOpacity() {
                        return PixelFormat.TRANSLUCENT;
                    }
                },
                isDarkTheme
        );
    }

    static ColorStateList createSwitchTint(Context context) {
        // The enabled state uses white or black depending on the theme's text color,
        // other states use the disabled color attribute.
        final int textDefaultColor = MdThemeUtils.resolveColorAttr(context, android.R.attr.textColorPrimary);
        final boolean isDarkTheme = Color.red(textDefaultColor) > 127;
        // The empty state set matches any state, so it must stay last; ColorStateList uses the
        // first matching entry.
        final int[] colorTransparentState = new int[]{};
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                colorTransparentState,
        };
        final int[] colors = new int[]{
                isDarkTheme ? Color.WHITE : Color.BLACK,
                MdThemeUtils.resolveColorAttr(context, MdThemeAttrs.themeAttrI),
        };
        return new ColorStateList(states, colors);
    }

    /** Draws the content into the canvas within the given size. */
    public void drawSized(Canvas canvas, int width, int height) {
        // Bounds are set on every draw so the output follows the current size.
        tintDrawable.setBounds(0, 0, width, height);
        tintDrawable.draw(canvas);
    }

    public interface CanvasDrawer {
        void draw(Canvas canvas);
    }
}
