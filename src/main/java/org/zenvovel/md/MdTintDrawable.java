package org.zenvovel.md;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;
import org.zenvovel.eink.EinkPixels;

/**
 * Decorator drawable that renders the wrapped drawable as a monochrome image:
 * pixels that end up pure black are drawn black, or white in dark mode,
 * all other pixels are transparent. The source alpha is scaled by an adjustable factor.
 */
public final class MdTintDrawable extends DrawableWrapper {
    private final Paint paint = new Paint();
    private boolean dark;
    private int[] pixels;
    private Bitmap bitmap;
    private float alphaScale = 1.0f;

    public MdTintDrawable(Drawable wrapped, boolean isDark) {
        // mutate() keeps changes made through the wrapper from reaching other drawables that share
        // the same state.
        super(wrapped.mutate());
        this.dark = isDark;
        setBounds(wrapped.getBounds());
    }

    public void attachCallback() {
        final Drawable wrapped = getWrappedDrawable();
        // Routes invalidations from the wrapped drawable through this wrapper.
        wrapped.setCallback(this);
    }

    public void setDark(boolean dark) {
        if (this.dark != dark) {
            this.dark = dark;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Matrix savedTransform = canvas.getMatrix();

        // Canvas -> device space
        RectF deviceBounds = new RectF(getBounds());
        // Work is done in device pixels: the bitmap is drawn back with an identity matrix, and
        // quantize receives its device position.
        savedTransform.mapRect(deviceBounds);

        // Clip -> device space
        final RectF clipDeviceBounds = new RectF(canvas.getClipBounds());
        savedTransform.mapRect(clipDeviceBounds);

        // Stop immediately if bounds do not intersect the clipping rectangle
        if (!deviceBounds.intersect(clipDeviceBounds)) {
            return;
        }

        // Round out to whole device pixels
        final Rect dirtyCanvasBounds = new Rect();
        deviceBounds.roundOut(dirtyCanvasBounds);

        if (dirtyCanvasBounds.isEmpty()) {
            return;
        }

        final int deltaX = dirtyCanvasBounds.width();
        final int deltaY = dirtyCanvasBounds.height();
        // Bitmap and pixel buffer are reused while the size stays; pixels always has deltaX *
        // deltaY entries.
        if (bitmap == null || bitmap.getWidth() != deltaX || bitmap.getHeight() != deltaY) {
            bitmap = Bitmap.createBitmap(deltaX, deltaY, Bitmap.Config.ARGB_8888);
            // Density 0 means no density scaling when the bitmap is drawn.
            bitmap.setDensity(0);
            pixels = new int[deltaX * deltaY];
        }
        // Required because the bitmap is reused between draws.
        bitmap.eraseColor(Color.TRANSPARENT);

        final Canvas tintCanvas = new Canvas(bitmap);
        final Matrix transform = new Matrix(savedTransform);
        // Shifts the dirty rectangle's top-left corner to the bitmap origin.
        transform.postTranslate(-dirtyCanvasBounds.left, -dirtyCanvasBounds.top);
        tintCanvas.setMatrix(transform);
        super.draw(tintCanvas);

        // Scale alpha and invert colors in dark mode
        bitmap.getPixels(pixels, 0, deltaX, 0, 0, deltaX, deltaY);
        for (int i = 0; i < pixels.length; i++) {
            final int alpha = Math.round(alphaScale * Color.alpha(pixels[i]));
            // Example: alpha 200 with scale 0.5 becomes 100. In dark mode XOR with -1 inverts RGB,
            // so white content turns black and survives the filter below.
            pixels[i] = (alpha << 24) | (((dark ? -1 : 0) ^ pixels[i]) & 0xFFFFFF);
        }

        // Keep only pure black pixels, drawn white in dark mode
        EinkPixels.quantize(pixels, deltaX, dirtyCanvasBounds.left, dirtyCanvasBounds.top);
        for (int i = 0; i < pixels.length; i++) {
            // Only exactly opaque black survives; -1 is opaque white.
            pixels[i] = pixels[i] == 0xFF000000 ? (dark ? -1 : 0xFF000000) : 0;
        }
        bitmap.setPixels(pixels, 0, deltaX, 0, 0, deltaX, deltaY);

        // Draw the bitmap with identity matrix
        final int savedCount = canvas.save();
        try {
            canvas.setMatrix(new Matrix());
            canvas.drawBitmap(bitmap, null, dirtyCanvasBounds, paint);
        } finally{
            canvas.restoreToCount(savedCount);
        }
    }

    public void setAlphaScale(float alphaScale) {
        // Invalidating only on a real change matters: tinting runs again before every draw, and an
        // unconditional invalidate would schedule another draw each time.
        if (this.alphaScale != alphaScale) {
            this.alphaScale = alphaScale;
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
