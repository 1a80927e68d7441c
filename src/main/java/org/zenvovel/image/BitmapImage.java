/*
 * Image holding an Android Bitmap, which BitmapImageLoader reads and serves.
 */
package org.zenvovel.image;

import android.graphics.Bitmap;

public class BitmapImage implements Image {
	public final Bitmap bitmap;

	public BitmapImage(Bitmap bmp) {
		bitmap = bmp;
	}
}
