/*
 * Draws an outline in the theme's primary text colour, inset by one stroke width from every edge,
 * and crosses it with both diagonals when crossed is set.
 */
package org.zenvovel.md.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.zenvovel.material.ThemeUtils;

public class ColorView extends View {
    private final Paint paint = new Paint();
    private boolean crossed;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Context context = getContext();
        final int width = getWidth();
        final int height = getHeight();
        // The stroke is about one dp rounded to whole pixels, e.g. density 2.625 gives 3; this
        // same value is used as the inset.
        final int strokeWidth = Math.round(context.getResources().getDisplayMetrics().density);

        paint.setColor(ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(strokeWidth, strokeWidth,
                width - strokeWidth, height - strokeWidth, paint);
        if (crossed) {
            canvas.drawLine(strokeWidth, strokeWidth,
                    width - strokeWidth, height - strokeWidth, paint);
            canvas.drawLine(strokeWidth, height - strokeWidth,
                    width - strokeWidth, strokeWidth, paint);
        }
    }

    /**
     * Does not invalidate, so the change shows only on the view's next redraw.
     */
    public void setCrossed(boolean crossed) {
        this.crossed = crossed;
    }
}
