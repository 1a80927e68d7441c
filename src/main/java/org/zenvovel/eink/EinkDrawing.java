/*
 * Draws bitmaps and pictures either straight onto a canvas or, when DefaultValues reports an e-ink
 * device, through drawInverted. That helper renders the drawing into an offscreen ARGB buffer that
 * covers only the visible part of the target in device pixels. It then passes the pixels to
 * EinkPixels.quantize together with the buffer's device origin and composites the result back
 * under an identity matrix. Both public methods wrap their canvas call in a Drawer lambda, so one
 * buffering path serves both.
 */
package org.zenvovel.eink;

import config.DefaultValues;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class EinkDrawing {
    private interface Drawer {void draw(Canvas canvas);}

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src,
                                  RectF dst, Paint paint) {
        if (!isEinkDevice()) {
            canvas.drawBitmap(bitmap, src, dst, paint);
            return;
        }

        // The caller's paint is copied so that clearing its transfer mode here does not change the
        // caller's object. The original paint is still passed on, and its transfer mode is applied
        // only when the buffer is composited onto the canvas, so blending happens once.
        Paint bitmapPaint = paint == null ? new Paint() : new Paint(paint);
        bitmapPaint.setXfermode(null);
        bitmapPaint.setFilterBitmap(true);
        drawInverted(canvas, dst, paint,
                bufferCanvas -> bufferCanvas.drawBitmap(bitmap, src, dst, bitmapPaint));

    }

    public static void drawPicture(Canvas canvas, Picture picture, RectF bounds) {
        if (!isEinkDevice()) {
            canvas.drawPicture(picture, bounds);
            return;
        }
        drawInverted(canvas, bounds, null,
                bufferCanvas -> bufferCanvas.drawPicture(picture, bounds));
    }

    public static boolean isEinkDevice() {
        return DefaultValues.isEinkDevice();
    }

    // Renders into an offscreen buffer in device coordinates, dithers its pixels to black and white
    // and draws the result back onto the canvas with an identity matrix.
    private static void drawInverted(Canvas canvas, RectF bounds, Paint compositePaint,
                                     Drawer producer) {
        if (bounds.isEmpty()) {
            return;
        }
        Matrix matrix = canvas.getMatrix();
        RectF visibleBounds = new RectF(bounds);
        matrix.mapRect(visibleBounds);
        // getClipBounds is in local coordinates, so it is mapped through the same matrix as the
        // bounds before the intersection. Both rectangles then describe device pixels, and if they
        // don't overlap nothing is drawn.
        RectF clipBounds = new RectF(canvas.getClipBounds());
        matrix.mapRect(clipBounds);
        if (!visibleBounds.intersect(clipBounds)) {
            return;
        }

        Rect unsafeTargetBounds = new Rect();
        // roundOut widens to whole pixels, so partial edge pixels are still covered: for example
        // 10.2 to 20.7 becomes 10 to 21, an 11-pixel-wide buffer.
        visibleBounds.roundOut(unsafeTargetBounds);
        if (unsafeTargetBounds.isEmpty()) {
            return;
        }

        Bitmap buffer = Bitmap.createBitmap(unsafeTargetBounds.width(),
                unsafeTargetBounds.height(), Bitmap.Config.ARGB_8888);
        buffer.setDensity(Bitmap.DENSITY_NONE);
        Canvas bufferCanvas = new Canvas(buffer);
        // Shifting by the negated buffer origin puts device pixel (left, top) at buffer pixel (0,
        // 0): with left at 10, a point that maps to x 15 is drawn at buffer x 5.
        matrix.postTranslate(-unsafeTargetBounds.left, -unsafeTargetBounds.top);
        bufferCanvas.setMatrix(matrix);

        producer.draw(bufferCanvas);

        int[] pixels = new int[unsafeTargetBounds.width() * unsafeTargetBounds.height()];
        buffer.getPixels(pixels, 0, unsafeTargetBounds.width(), 0, 0,
                unsafeTargetBounds.width(), unsafeTargetBounds.height());
        // quantize receives the row width and the buffer's device origin rather than zero, so it
        // gets each pixel's position on screen and not just its position in the buffer.
        EinkPixels.quantize(pixels, unsafeTargetBounds.width(),
                unsafeTargetBounds.left, unsafeTargetBounds.top);
        buffer.setPixels(pixels, 0, unsafeTargetBounds.width(), 0, 0,
                unsafeTargetBounds.width(), unsafeTargetBounds.height());

        Paint blendPaint = new Paint();
        if (compositePaint != null) {
            blendPaint.setXfermode(compositePaint.getXfermode());
        }
        int saveCount = canvas.save();
        try {
            // The buffer already holds fully transformed pixels, so drawing it under an identity
            // matrix puts it at unsafeTargetBounds without transforming it twice. The save and
            // restore pair brings back the caller's matrix even if drawing throws.
            canvas.setMatrix(new Matrix());
            canvas.drawBitmap(buffer, null, unsafeTargetBounds, blendPaint);
        } finally {
            canvas.restoreToCount(saveCount);
            // The buffer is recycled only on software canvases, because a hardware-accelerated
            // canvas records the draw and may read the bitmap later, so there it is left to the
            // garbage collector.
            if (!canvas.isHardwareAccelerated()) {
                buffer.recycle();
            }
        }
    }

}
