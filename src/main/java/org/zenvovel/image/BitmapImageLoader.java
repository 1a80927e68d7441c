/*
 * Serves an already decoded bitmap through the BitmapLoader contract, emulating bounds queries and
 * sample-size downscaling.
 */
package org.zenvovel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class BitmapImageLoader extends BitmapLoader {
	private final Bitmap bitmap;

	private BitmapImageLoader(Bitmap bmp) {
		bitmap = bmp;
	}

	/**
	 * No loader is made for an image without a bitmap.
	 */
	static BitmapImageLoader fromImage(BitmapImage image) {
		final Bitmap bmp = image.bitmap;
		return bmp != null ? new BitmapImageLoader(bmp) : null;
	}

	@Override
	protected Bitmap decode(BitmapFactory.Options options) {
		options.outWidth = bitmap.getWidth();
		options.outHeight = bitmap.getHeight();
		if (options.inJustDecodeBounds) {
			return null;
		}
		final int scale = options.inSampleSize;
		// Without downsampling the held bitmap itself is returned, which is why recycleBitmap
		// skips it.
		if (scale <= 1) {
			return bitmap;
		}
		try {
			// E.g. 1000x600 with inSampleSize 4 gives 250x150; each side stays at least 1.
			return Bitmap.createScaledBitmap(
				bitmap,
				Math.max(1, bitmap.getWidth() / scale),
				Math.max(1, bitmap.getHeight() / scale),
				false
			);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void recycleBitmap(Bitmap bmp) {
		if (bmp != bitmap) {
			bmp.recycle();
		}
	}
}
