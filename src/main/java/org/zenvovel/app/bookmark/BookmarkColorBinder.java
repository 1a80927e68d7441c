/*
 * Paints a color swatch for a highlighting style, falling back to a crossed-out blank swatch.
 */
package org.zenvovel.app.bookmark;

import util.ColorUtils;

import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.md.color.ColorView;

abstract class BookmarkColorBinder {

    static void bindColor(ColorView view, HighlightingStyle style) {
        final Integer color = style != null && ColorUtils.isValidColor(style.background)
                ? ColorUtils.toColor(style.background)
                : null;
        // A null style and an invalid background both arrive here as a null color, which gives the
        // crossed state with background 0.
        if (color != null) {
            view.setCrossed(false);
            view.setBackgroundColor(color);
        } else {
            view.setCrossed(true);
            view.setBackgroundColor(0);
        }
    }
}
