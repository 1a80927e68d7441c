/*
 * Decodes a bitmap at a requested size and fit mode, keeping one result per loader in an LRU cache
 * shared by all loaders. decodeBitmap decodes bounds once, picks a sample size, calls the subclass
 * decode, then scales the result exactly. computeSize predicts the output size and also gives
 * decodeBitmap its FitMaximum target. Both are synchronized on the loader and share the recorded
 * image size and last request.
 */
package org.zenvovel.image;

import geometry.LightState;
import geometry.RegionPainter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.LruCache;

public abstract class BitmapLoader {
	/**
	 * Sized in bytes through sizeOf: the budget is 32 MiB or an eighth of the heap limit,
	 * whichever is smaller.
	 */
	private static final LruCache<Object, CacheEntry> cache =
		new LruCache<Object, CacheEntry>((int)Math.min(32 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(Object k, CacheEntry v) {
				return v.byteCount;
			}
		};

	// key of this loader's entry in the shared cache
	private final Object lock = new Object();
	private int imageWidth;
	private int imageHeight;

	/**
	 * Last requested size and fit; lastSize is the size of the bitmap produced for them, or null
	 * if none.
	 */
	private RegionPainter requestedSize = null;
	private RegionPainter lastSize = null;
	private LightState fitMode = LightState.OriginalSize;

	private static final class CacheEntry {
		final Bitmap bitmap;
		final int byteCount;

		CacheEntry(Bitmap bmp) {
			bitmap = bmp;
			byteCount = bmp.getAllocationByteCount();
		}
	}

	protected abstract Bitmap decode(BitmapFactory.Options options);

	protected void recycleBitmap(Bitmap bmp) {
		bmp.recycle();
	}

	private Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
		Bitmap result = null;
		try {
			result = Bitmap.createScaledBitmap(bmp, width, height, false);
		} finally {
			// The source is recycled unless createScaledBitmap returned it unchanged, even when
			// scaling throws.
			if (result != bmp) {
				recycleBitmap(bmp);
			}
		}
		return result;
	}

	public Bitmap loadBitmap(int width, int height) {
		return decodeBitmap(new RegionPainter(width, height), LightState.FitMaximum);
	}

	public synchronized Bitmap decodeBitmap(RegionPainter size, LightState fit) {
		if (fit != LightState.OriginalSize) {
			// Scaled modes need a positive size; OriginalSize maps a null size to -1 x -1 so such
			// requests compare equal.
			if (size == null || size.width <= 0 || size.height <= 0) {
				return null;
			}
		}
		if (size == null) {
			size = new RegionPainter(-1, -1);
		}

		final LruCache<Object, CacheEntry> cache = BitmapLoader.cache;
		final CacheEntry cacheEntry = cache.get(lock);
		final Bitmap cachedBitmap = cacheEntry != null ? cacheEntry.bitmap : null;
		// The cached bitmap is reused only for an equal size and fit and while not recycled;
		// otherwise the old entry is dropped before decoding.
		if (!(size.equals(requestedSize) && fit == fitMode && cachedBitmap != null && !cachedBitmap.isRecycled())) {
			cache.remove(lock);

			Bitmap bmp = null;
			requestedSize = size;
			fitMode = fit;
			lastSize = null;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();

				if (imageWidth <= 0) {
					options.inJustDecodeBounds = true;
					decode(options);
					imageWidth = options.outWidth;
					imageHeight = options.outHeight;
				}

				options.inJustDecodeBounds = false;

				final RegionPainter corrected = fit == LightState.FitMaximum ? computeSize(size, fit) : null;

				int scale = 1;
				if (fit == LightState.FitMaximum) {
					if (corrected == null) {
						return null;
					}
					// Power-of-two sampling that keeps the decode no smaller than the target:
					// 4000x3000 to 1000x750 goes 1, 2, 4 and stops at 4.
					while (imageWidth / scale / 2 >= corrected.width && imageHeight / scale / 2 >= corrected.height) {
						scale *= 2;
					}
				}
				if (fit == LightState.IntegerCoefficient) {
					if (imageHeight > size.height || imageWidth > size.width) {
						// Ceiling of the larger ratio: 1000x500 into 300x300 gives max(499/300,
						// 999/300) + 1 = max(1, 3) + 1 = 4.
						scale = (int) Math.max((imageHeight - 1) / size.height, (imageWidth - 1) / size.width) + 1;
					}
				}
				options.inSampleSize = scale;

				final Bitmap decoded = decode(options);
				if (decoded != null) {
					switch (fit) {
						case FitMaximum:
							bmp = scaleBitmap(decoded, corrected.width, corrected.height);
							break;
						case IntegerCoefficient:
						{
							final int w = decoded.getWidth();
							final int h = decoded.getHeight();
							if (w > 0 && h > 0 && (w > size.width || h > size.height)) {
								// Fits the decoded image inside size, keeping its aspect ratio;
								// long products avoid int overflow.
								if ((long) size.height * w > (long) size.width * h) {
									bmp = scaleBitmap(decoded, size.width, Math.max(1, (int) ((long) h * size.width / w)));
								} else {
									bmp = scaleBitmap(decoded, Math.max(1, (int) ((long) w * size.height / h)), size.height);
								}
							} else {
								bmp = decoded;
							}
							break;
						}
						default:
							bmp = decoded;
							break;
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (bmp != null) {
				lastSize = new RegionPainter(bmp.getWidth(), bmp.getHeight());
				// A bitmap larger than the whole cache budget is returned but not cached.
				if (bmp.getAllocationByteCount() <= cache.maxSize()) {
					cache.put(lock, new CacheEntry(bmp));
				}
			}
			return bmp;
		} else {
			return cachedBitmap;
		}
	}

	public Bitmap getOriginalBitmap() {
		return decodeBitmap(null, LightState.OriginalSize);
	}

	public Picture getPicture() {
		return null;
	}

	public synchronized RegionPainter computeSize(RegionPainter size, LightState fit) {
		if (fit != LightState.OriginalSize) {
			if (size == null || size.width <= 0 || size.height <= 0) {
				return null;
			}
		}
		if (size == null) {
			size = new RegionPainter(-1, -1);
		}
		// lastSize is set only when decodeBitmap produced a bitmap and is cleared before it calls
		// here, so this shortcut answers only repeat queries after a decode.
		if (size.equals(requestedSize) && fit == fitMode && lastSize != null) {
			return lastSize;
		}

		if (imageWidth <= 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);

			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
		}
		if (imageWidth <= 0 || imageHeight <= 0) {
			return null;
		}
		float scale;
		int width;
		int height;
		switch (fit) {
			case FitMaximum:
				// Scales up or down to fit inside size: 1600x900 into 800x800 gives 800 x
				// round(900*800/1600) = 800x450.
				if ((long) imageWidth * size.height > (long) imageHeight * size.width) {
					width = size.width;
					height = Math.max(1, Math.round(imageHeight * 1.0f * size.width / imageWidth));
				} else {
					width = Math.max(1, Math.round(imageWidth * 1.0f * size.height / imageHeight));
					height = size.height;
				}
				break;
			case IntegerCoefficient:
				scale = 1;
				if (imageHeight > size.height || imageWidth > size.width) {
					scale = (int) Math.max((imageHeight - 1) / size.height, (imageWidth - 1) / size.width) + 1;
				}
				// The same ceiling coefficient divides both sides, e.g. 1000x500 by 4 gives
				// 250x125.
				width = Math.round(imageWidth / scale);
				height = Math.round(imageHeight / scale);
				break;
			case OriginalSize:
			default:
				width = imageWidth;
				height = imageHeight;
				break;
		}
		return new RegionPainter(width, height);
	}
}
