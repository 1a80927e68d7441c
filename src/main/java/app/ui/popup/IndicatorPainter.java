/*
 * Draws a selection handle: a vertical bar at the point and a round knob at one end. It uses the
 * page's selection background color, made fully opaque, and sizes everything from screen density;
 * for example, 480 dpi gives w 4, a bar half-height of 60 and a knob radius of 24.
 */
package app.ui.popup;

import util.ColorUtils;
import util.DisplayDensity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.zenvovel.widget.PageView;

public abstract class IndicatorPainter {
    private static final Paint paint = new Paint();
    public static void drawIndicator(PageView pageView, Canvas canvas, Point point, boolean isOnRight) {
        final long color = pageView.getDefaultStyle().selectionBackground.getLong();
        if (!ColorUtils.isValidColor(color)) {
            return;
        }
        paint.setColor(Color.rgb(ColorUtils.red(color), ColorUtils.green(color), ColorUtils.blue(color)));
        final int dd = DisplayDensity.of(pageView.getContext()).dpi();
        final int w = dd / 120;
        // The bar is shifted w + 1 pixels toward the selected text; below 120 dpi w is 0, which
        // leaves a one-pixel bar and a zero-radius knob.
        final int cx = point.x + (isOnRight ? -w - 1 : w + 1);
        final int cy = point.y;
        canvas.drawRect(
                cx - w, cy - dd / 8,
                cx + w + 1, cy + dd / 8 + 1,
                paint
        );
        // A right-side handle has its knob at the top of the bar, and a left-side handle at the
        // bottom.
        if (isOnRight) {
            canvas.drawCircle(cx, cy - dd / 8, w * 6, paint);
        } else {
            canvas.drawCircle(cx, cy + dd / 8, w * 6, paint);
        }
    }
}
