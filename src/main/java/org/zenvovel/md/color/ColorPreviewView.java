/*
 * Previews a colour change. The whole view is filled with the updated colour; when it differs from
 * the original, a quadrilateral in the original colour covers part of the view, with a
 * one-density-pixel line in the primary text colour along the dividing edge. setOriginalColor
 * resets both colours, and setUpdatedColor changes only the fill.
 */
package org.zenvovel.md.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import org.zenvovel.material.ThemeUtils;

public class ColorPreviewView extends View {
    private final Paint paint = new Paint();
    private int originalColor;
    private int updatedColor;

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getUpdatedColor() {
        return updatedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        final int width = getWidth();
        final int height = getHeight();
        paint.setColor(updatedColor);
        canvas.drawRect(0F, 0F, width, height, paint);

        if (originalColor == updatedColor) {
            return;
        }

        final Path path = new Path();
        // Wide views split along a slanted vertical edge: at 100×40 the original colour covers
        // (0,0), (60,0), (40,40), (0,40). Taller views split along a slanted horizontal edge, from
        // 2/5 of the height on the right to 3/5 on the left.
        if (width > height) {
            path.moveTo(0F, 0F);
            path.lineTo((float) width * 3 / 5, 0F);
            path.lineTo((float) width * 2 / 5, (float) height);
            path.lineTo(0F, (float) height);
        } else {
            path.moveTo(0F, 0F);
            path.lineTo((float) width, 0F);
            path.lineTo((float) width, (float) height * 2 / 5);
            path.lineTo(0F, (float) height * 3 / 5);
        }
        path.close();
        paint.setColor(originalColor);
        canvas.drawPath(path, paint);

        paint.setColor(ThemeUtils.resolveColor(getContext(), android.R.attr.textColorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        if (width > height) {
            canvas.drawLine((float) width * 3 / 5, 0F, (float) width * 2 / 5, (float) height, paint);
        } else {
            canvas.drawLine((float) width, (float) height * 2 / 5, 0F, (float) height * 3 / 5, paint);
        }
    }

    public void setOriginalColor(int color) {
        originalColor = color;
        updatedColor = color;
        postInvalidate();
    }

    /**
     * Redraws only when the colour actually changes.
     */
    public void setUpdatedColor(int color) {
        if (color != updatedColor) {
            updatedColor = color;
            postInvalidate();
        }
    }
}
