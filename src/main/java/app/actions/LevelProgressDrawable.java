/*
 * Draws determinate progress as ten equal squares in a centred horizontal row. Squares up to the
 * current level are filled and the rest are outlined. The row width is capped by density, and a
 * change of colour or level invalidates the drawable so that it redraws.
 */
package app.actions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class LevelProgressDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final float maxSize;
    private final float strokeWidth;

    /**
     * The stroke width is the density in pixels but never below one, so 0.75 gives 1; the row is
     * capped at 360 times density, which is 720 px at density 2.
     */
    public LevelProgressDrawable(float density) {
        float clampedStrokeWidth = Math.max(1.0f, density);
        this.strokeWidth = clampedStrokeWidth;
        this.maxSize = 360.0f * density;
        this.paint.setColor(-16777216);
        this.paint.setStrokeWidth(clampedStrokeWidth);
    }

    public void setPaintColor(int color) {
        if (this.paint.getColor() != color) {
            this.paint.setColor(color);
            this.invalidateSelf();
        }
    }

    // Draws a row of ten squares, filling as many as the current level allows
    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        float width = Math.min((float) bounds.width() * 0.62f, this.maxSize);
        // Example: bounds 1000 by 40 at density 2 give width min(620, 720) = 620, cellSize min(40
        // - 4, 620 / 15.4 ≈ 40.3) = 36 and gap (620 - 360) / 9 ≈ 28.9.
        float cellSize = Math.min((float) bounds.height() - this.strokeWidth * 2.0f, width / 15.4f);
        float gap = (width - cellSize * 10.0f) / 9.0f;
        float left = (float) bounds.centerX() - width / 2.0f;
        float top = (float) bounds.centerY() - cellSize / 2.0f;
        // The drawable level runs from 0 to 10000, so integer division maps level 4500 to 4 filled
        // squares, and a full 10000 fills all ten.
        int filledCount = Math.min(10, this.getLevel() * 10 / 10000);
        int idx = 0;
        while (idx < 10) {
            Paint.Style style = idx < filledCount ? Paint.Style.FILL : Paint.Style.STROKE;
            this.paint.setStyle(style);
            float x = left + (float) idx * (cellSize + gap);
            canvas.drawRect(x, top, x + cellSize, top + cellSize, this.paint);
            ++idx;
        }
    }

    @Override
    public int getOpacity() {
        return -3;
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.invalidateSelf();
        return true;
    }

    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
