/*
 * Produces a bitmap for part of an image, where reference gives that part as fractions (0 to 1) of
 * the full image size, along with the fractional bounds the bitmap actually covers. Raster sources
 * try a region decoder first and fall back to decoding the whole image downsampled. Vector
 * pictures are drawn onto a canvas transformed so the reference region fills the bitmap. Both
 * paths keep bitmaps to about 2048*2048 pixels and return null instead of throwing.
 */
package org.zenvovel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

public final class DecodedBitmap {
  public final Bitmap bitmap;
  /**
   * Area covered by bitmap, in the same 0 to 1 units as the reference rectangle.
   */
  public final RectF bounds;

  private DecodedBitmap(final Bitmap bitmap, final RectF bounds) {
    this.bitmap = bitmap;
    this.bounds = bounds;
  }

  public static DecodedBitmap decodeRegion(
    final StreamImageSource source, final RectF reference, final int width, final int height) {
    if (reference.isEmpty() || width <= 0 || height <= 0) {
      return null;
    }

    try {
      BitmapRegionDecoder decoder = null;
      try (final InputStream stream = source.inputStream()) {
        decoder = BitmapRegionDecoder.newInstance(stream, false);
        final int sourceWidth = decoder.getWidth();
        final int sourceHeight = decoder.getHeight();
        // Fractions become pixels rounded outward and clamped to the image; a 1000x800 source with
        // reference (0.25, 0.1, 0.5, 0.333) gives Rect(250, 80, 500, 267).
        final Rect rect = new Rect(
          Math.max(0, (int) Math.floor(sourceWidth * reference.left)),
          Math.max(0, (int) Math.floor(sourceHeight * reference.top)),
          Math.min(sourceWidth, (int) Math.ceil(sourceWidth * reference.right)),
          Math.min(sourceHeight, (int) Math.ceil(sourceHeight * reference.bottom)));
        if (rect.isEmpty()) {
          return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(rect.width(), rect.height(), width, height);
        final Bitmap bitmap = decoder.decodeRegion(rect, options);
        // Bounds come from the clamped, rounded rect, so they can be slightly larger than
        // reference.
        return bitmap == null ? null : new DecodedBitmap(
          bitmap,
          new RectF(
            1.0f * rect.left / sourceWidth,
            1.0f * rect.top / sourceHeight,
            1.0f * rect.right / sourceWidth,
            1.0f * rect.bottom / sourceHeight
          )
        );
      } finally {
        if (decoder != null) {
          decoder.recycle();
        }
      }
    } catch (Exception ignored) {
    } catch (OutOfMemoryError ignored) {
      // Running out of memory returns null at once, while any other exception falls through to the
      // whole-image decode below.
      return null;
    }

    // region decoding failed: decode the whole image instead
    try {
      final BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
      // This first pass reads only the header to learn the full size; the stream is reopened for
      // the real decode because this one has been consumed.
      tmpOptions.inJustDecodeBounds = true;
      try (final InputStream stream = source.inputStream()) {
        BitmapFactory.decodeStream(stream, null, tmpOptions);
      }
      if (tmpOptions.outWidth <= 0 || tmpOptions.outHeight <= 0) {
        return null;
      }
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // The display size is scaled up to what the whole image would need; a width of 300 for a
      // reference 0.25 wide asks for 1200.
      options.inSampleSize = sampleSize(
        tmpOptions.outWidth,
        tmpOptions.outHeight,
        Math.max(1, (int) (width / reference.width())),
        Math.max(1, (int) (height / reference.height())));

      final Bitmap bitmap;
      try (final InputStream stream = source.inputStream()) {
        bitmap = BitmapFactory.decodeStream(stream, null, options);
      }
      return bitmap == null ? null : new DecodedBitmap(
        bitmap,
        new RectF(0f, 0f, 1f, 1f)
      );
    } catch (Exception | OutOfMemoryError ignored) {
      return null;
    }
  }

  public static DecodedBitmap renderPicture(
    final Picture picture, final RectF reference, final int width, final int height) {
    if (picture == null || reference.isEmpty() || picture.getWidth() <= 0 || picture.getHeight() <= 0 || width <= 0 || height <= 0) {
      return null;
    }

    final long maxPixels = 2048 * 2048;
    // Both sides shrink by the same factor so the bitmap stays within the pixel cap; a 4096x4096
    // request gives scale 0.5 and a 2048x2048 bitmap.
    final double scale = Math.min(1.0, Math.sqrt(1.0 * maxPixels / width / height));
    final int bitmapWidth = Math.max(1, (int) (scale * width));
    final int bitmapHeight = Math.max(1, (int) (scale * height));

    try {
      final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bitmap);
      // Canvas transforms apply to later drawing in reverse order, so picture coordinates are
      // scaled first and then shifted, mapping the reference region onto the whole bitmap.
      canvas.translate(-bitmapWidth * reference.left / reference.width(), -bitmapHeight * reference.top / reference.height());
      canvas.scale(bitmapWidth / (picture.getWidth() * reference.width()), bitmapHeight / (picture.getHeight() * reference.height()));
      canvas.drawPicture(picture);
      return new DecodedBitmap(bitmap, new RectF(reference));
    } catch (OutOfMemoryError ignored) {
      return null;
    }
  }

  // Largest power of two that keeps the image at least display-sized,
  // then doubled further until the result fits into maxPixels
  private static int sampleSize(
    final int sourceWidth, final int sourceHeight, final int displayWidth, final int displayHeight) {
    int sampleSize = 1;
    // For example, a 4000x3000 source shown at 900x700 has integer ratios 4 and 4, giving sample
    // size 4 and a 1000x750 result.
    while (sampleSize * 2 <= sourceWidth / displayWidth && sampleSize * 2 <= sourceHeight / displayHeight) {
      sampleSize *= 2;
    }

    final long maxPixels = 2048 * 2048;
    while (true) {
      final long size = sampleSize;
      // Ceiling division counts a partial row or column as a whole one.
      if (
        ((sourceWidth + size - 1) / size) *
        ((sourceHeight + size - 1) / size) <= maxPixels) {
        break;
      }
      sampleSize *= 2;
    }

    return sampleSize;
  }
}
