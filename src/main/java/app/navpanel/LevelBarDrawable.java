/*
 * Draws a row of ten equal squares centered in its bounds. The first squares are filled according
 * to the drawable's level and the rest are drawn as outlines; changes to the color or the level
 * invalidate the drawable so it redraws.
 */
package app.navpanel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class LevelBarDrawable extends Drawable {
  private final Paint paint = new Paint();
  private final float maxBarWidth;
  private final float strokeWidth;

  public LevelBarDrawable(float density) {
    // Keeps the stroke at least one pixel wide, even on low-density screens.
    strokeWidth = Math.max(1f, density);
    maxBarWidth = density * 360f;

    paint.setColor(0xff000000);
    paint.setStrokeWidth(strokeWidth);
  }

  public void setColor(int color) {
    if (paint.getColor() != color) {
      paint.setColor(color);
      invalidateSelf();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    final Rect bounds = getBounds();
    // The bar takes 62% of the width, capped at 360 dp. For example, 1000 px at density 2 gives
    // min(620, 720) = 620.
    final float totalWidth = Math.min(bounds.width() * 0.62f, maxBarWidth);
    // The cell is limited by the height minus both strokes and by totalWidth/15.4. At 620 that
    // gives about 40.3 px cells, leaving (620-403)/9 ≈ 24.2 px gaps.
    final float cell = Math.min(bounds.height() - 2f * strokeWidth, totalWidth / 15.4f);
    final float spacing = (totalWidth - 10f * cell) / 9f;
    final float left = bounds.centerX() - totalWidth / 2f;
    final float top = bounds.centerY() - cell / 2f;
    // The level runs from 0 to 10000. Integer math maps 5500 to 5 filled squares, and min caps the
    // count at 10.
    final int filled = Math.min(10, 10 * getLevel() / 10000);

    for (int i = 0; i < 10; ++i) {
      paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
      final float x = left + i * (cell + spacing);
      canvas.drawRect(x, top, x + cell, top + cell, paint);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  protected boolean onLevelChange(int level) {
    invalidateSelf();
    return true;
  }
}
