/*
 * Draws a contents-list icon as a resolution-independent shape. The drawable wraps a private Shape
 * whose draw scales a 24-unit design to the smaller of its width and height, then centres the
 * result in its bounds.
 */
package org.zenvovel.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import androidx.annotation.Keep;

@Keep
public final class ContentsIconDrawable extends ShapeDrawable {
    public ContentsIconDrawable() {
        super(new ContentsIconShape());
        // An intrinsic size of -1 reports none, so the drawable takes whatever bounds its host
        // gives it.
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
    }

    // Three horizontal bars, each followed by a dot, centred in a 24-unit grid
    private static final class ContentsIconShape extends Shape {
        @Override
        public void draw(Canvas canvas, Paint paint) {
            // For 48x48 bounds the scale is 2: bars are 4 thick and run from x 6 to 34, rows start
            // at y 12, 22 and 32, and each dot of radius 2 sits at x 40.
            final float scale = Math.min(getWidth(), getHeight()) / 24f;
            final int lineWidth = Math.max(1, Math.round(2 * scale));
            final int lineSpacing = Math.round(5 * scale);
            final int lineLength = Math.round(18 * scale);
            final int left = (Math.round(getWidth()) - lineLength) / 2;
            final int shortLineLength = Math.round(14 * scale);
            final int right = left + shortLineLength;
            final int blockHeight = lineWidth + lineSpacing * 2;
            final int top = (Math.round(getHeight()) - blockHeight) / 2;
            final float circleRadius = lineWidth / 2f;
            final float circleCenterX = left + lineLength - circleRadius;

            for (int index = 0; index < 3; ++index) {
                final int lineTop = top + index * lineSpacing;
                canvas.drawRect(left, lineTop, right, lineTop + lineWidth, paint);
                canvas.drawCircle(circleCenterX, lineTop + circleRadius, circleRadius, paint);
            }
        }
    }
}
