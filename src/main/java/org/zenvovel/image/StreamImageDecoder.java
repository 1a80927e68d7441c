/*
 * Decodes an image from a stream source, first as a raster with BitmapFactory and, if that yields
 * nothing, as SVG. The source is opened again for each attempt, so inputStream() must supply a
 * fresh stream on every call. For SVG, bounds-only requests get the document size, and full
 * decodes render at that size divided by inSampleSize. getPicture returns the SVG as a Picture.
 */
package org.zenvovel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

final class StreamImageDecoder extends BitmapLoader {
	private final StreamImageSource mySource;

	StreamImageDecoder(StreamImageSource source) {
		mySource = source;
	}

	@Override
	protected Bitmap decode(BitmapFactory.Options options) {
		try (InputStream stream = mySource.inputStream()) {
			final Bitmap bitmap = BitmapFactory.decodeStream(stream, new Rect(), options);
			// A bounds-only decode returns a null bitmap even on success, so positive out sizes
			// also count as success.
			if (bitmap != null || (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0)) {
				return bitmap;
			}
		} catch (Throwable ignored) {
		}

		// not a raster image: try to read it as a vector image
		try (InputStream stream = mySource.inputStream()) {
			final SVG svg = SVG.getFromInputStream(stream);
			float width = svg.getDocumentWidth();
			float height = svg.getDocumentHeight();
			// Falls back to the viewBox size when the document has no width or height.
			if (width <= 0 || height <= 0) {
				final RectF bbox = svg.getDocumentViewBox();
				if (bbox != null) {
					width = bbox.width();
					height = bbox.height();
				}
			}
			if (width <= 0 || height <= 0) {
				width = 100;
				height = 100;
			}
			if (options.inJustDecodeBounds) {
				options.outWidth = (int) width;
				options.outHeight = (int) height;
				return null;
			}
			// A 400x300 SVG with inSampleSize 4 renders into a 100x75 bitmap.
			if (options.inSampleSize > 1) {
				width /= options.inSampleSize;
				height /= options.inSampleSize;
			}
			svg.setDocumentWidth(width);
			svg.setDocumentHeight(height);
			final Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			svg.renderToCanvas(new Canvas(bitmap));
			return bitmap;
		} catch (Throwable ignored) {
		}
		return null;
	}

	@Override
	public Picture getPicture() {
		try (InputStream stream = mySource.inputStream()) {
			final SVG svg = SVG.getFromInputStream(stream);
			float width = svg.getDocumentWidth();
			float height = svg.getDocumentHeight();
			if (width <= 0 || height <= 0) {
				final RectF bbox = svg.getDocumentViewBox();
				if (bbox != null) {
					width = bbox.width();
					height = bbox.height();
				}
			}
			if (width > 0 && height > 0) {
				svg.setDocumentWidth(width);
				svg.setDocumentHeight(height);
			}
			return svg.renderToPicture();
		} catch (Throwable ignored) {
		}
		return null;
	}
}
