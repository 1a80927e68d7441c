package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.zenvovel.widget.BitmapUtils;

/**
 * Bitmaps and paints for drawing document (PDF, DjVu) pages.
 */
public abstract class BitmapAllocator {
    /**
     * An ARGB_8888 bitmap filled with the page background: black in night mode, white otherwise,
     * so that parts the renderer leaves untouched show the background.
     */
    public static Bitmap allocate(int width, int height, boolean nightMode) {
        final Bitmap bitmap = BitmapUtils.createBitmapSafe(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(nightMode ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /**
     * Paint that copies a rendered page bitmap onto the target. With highQuality the bitmap is
     * filtered and dithered when it is drawn; without it the pixels are copied as they are, which
     * is what cover and preview rendering asks for.
     */
    public static Paint createPaint(Context context, boolean highQuality) {
        final Paint paint = new Paint();
        if (highQuality) {
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
        return paint;
    }
}
