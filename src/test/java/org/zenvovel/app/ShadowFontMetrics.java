package org.zenvovel.app;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Text measured as a device's font measures it: glyphs half as wide as the text size, a line as
 * high as the text size. Robolectric's plain graphics give one pixel a glyph and lines of no height,
 * which would put a whole chapter on one page whatever the font size.
 */
@Implements(Paint.class)
public class ShadowFontMetrics extends ShadowPaint {
    private float width(int chars) {
        return chars * getTextSize() * 0.5f;
    }

    @Implementation
    @Override
    protected float measureText(String text) {
        return width(text.length());
    }

    @Implementation
    @Override
    protected float measureText(CharSequence text, int start, int end) {
        return width(end - start);
    }

    @Implementation
    @Override
    protected float measureText(String text, int start, int end) {
        return width(end - start);
    }

    @Implementation
    @Override
    protected float measureText(char[] text, int index, int count) {
        return width(count);
    }

    @Implementation
    protected float ascent() {
        return -getTextSize() * 0.8f;
    }

    @Implementation
    protected float descent() {
        return getTextSize() * 0.2f;
    }
}
