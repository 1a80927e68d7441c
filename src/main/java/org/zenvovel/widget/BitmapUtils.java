/*
 * Creates a bitmap; on OutOfMemoryError it requests garbage collection twice and retries once,
 * letting a second failure propagate.
 */
package org.zenvovel.widget;

import android.graphics.Bitmap;

public abstract class BitmapUtils {
    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            System.gc();
            return Bitmap.createBitmap(width, height, config);
        }
    }
}
