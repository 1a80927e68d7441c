/*
 * Makes a shaded copy of a cover bitmap. The source is copied to RGB_565, small images are scaled
 * up to 200 px wide, and darkening bands are painted pixel by pixel: a band near the left edge
 * plus thin bands along all four borders. Every band pixel goes through adjustBrightness, which
 * scales the RGB channels by a percent. Pixels in the four border bands then go through
 * brightenDarkColor, which lifts very dark results so the edges don't turn black.
 */
package org.zenvovel.library.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class CoverEffects {
	/**
	 * Scales a channel by a percent and clamps it to 0..255: 200 at 120% gives 240, and 250 at
	 * 120% gives 300, clamped to 255.
	 */
	private static int scaleChannel(int channel, int percent) {
		int value = channel * percent / 100;
		return Math.min(255, Math.max(value, 0));
	}

	public static Bitmap applyCoverShading(Bitmap src) {
		if (src == null) {
			return null;
		}
		Bitmap result = src.copy(Bitmap.Config.RGB_565, true);
		int width = result.getWidth();
		int height = result.getHeight();
		// Upscaling happens only when the width is below 200 and the height below 400, keeping the
		// aspect ratio, so 100x150 becomes 200x300. The intermediate copy is recycled.
		if (width < 200 && height < 400) {
			float scale = 200.0f / width;
			Bitmap scaled = Bitmap.createScaledBitmap(result, (int)(width * scale), (int)(height * scale), true);
			result.recycle();
			result = scaled;
			width = result.getWidth();
			height = result.getHeight();
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// At width 200, shadowWidth is 8 and vignetteWidth is (int)1.32 = 1. The left and top
		// loops then run zero times, since 1 / 2 is 0.
		int shadowWidth = (int)(width * 0.04f);
		int vignetteWidth = (int)(width * 0.0066f);
		// The band spans 3/4 to 5/4 of shadowWidth. At width 200 that is x = 6..9: x=6 gives 75%,
		// x=8 gives 100%, and x=9 gets a negative intensity, so 112% brightens it.
		for (int x = (shadowWidth * 3) / 4; x < (shadowWidth * 5) / 4; ++x) {
			float intensity = 1.0f - (float)x / shadowWidth;
			for (int y = 0; y < height; ++y) {
				int pixel = result.getPixel(x, y);
				int brightness = 100 - (int)(intensity * 100);
				result.setPixel(x, y, adjustBrightness(pixel, brightness));
			}
		}
		// The left and top bands darken by at most 15%, fading as x or y grows.
		for (int x = 0; x < vignetteWidth / 2; ++x) {
			float intensity = 1.0f - (float)x / vignetteWidth;
			for (int y = 0; y < height; ++y) {
				int pixel = result.getPixel(x, y);
				int brightness = 100 - (int)(intensity * 15);
				result.setPixel(x, y, brightenDarkColor(adjustBrightness(pixel, brightness)));
			}
		}
		for (int y = 0; y < vignetteWidth / 2; ++y) {
			float intensity = 1.0f - (float)y / vignetteWidth;
			for (int x = 0; x < width; ++x) {
				int pixel = result.getPixel(x, y);
				int brightness = 100 - (int)(intensity * 15);
				result.setPixel(x, y, brightenDarkColor(adjustBrightness(pixel, brightness)));
			}
		}
		// Here intensity equals the loop index, so brightness falls from 100% at the inner edge.
		// With vignetteWidth 2, x=0 gives 100% and x=1 gives 60%.
		int rightStart = width - vignetteWidth;
		for (int x = 0; x < vignetteWidth; ++x) {
			int absoluteX = rightStart + x;
			float intensity = (float)absoluteX - rightStart;
			for (int y = 0; y < height; ++y) {
				int pixel = result.getPixel(absoluteX, y);
				int brightness = 100 - (int)(intensity * 80.0f / vignetteWidth);
				result.setPixel(absoluteX, y, brightenDarkColor(adjustBrightness(pixel, brightness)));
			}
		}
		// topStart is the first row of the bottom band, which uses the same falloff as the right
		// band.
		int topStart = height - vignetteWidth;
		for (int y = 0; y < vignetteWidth; ++y) {
			int absoluteY = topStart + y;
			float intensity = (float)absoluteY - topStart;
			for (int x = 0; x < width; ++x) {
				int pixel = result.getPixel(x, absoluteY);
				int brightness = 100 - (int)(intensity * 80.0f / vignetteWidth);
				result.setPixel(x, absoluteY, brightenDarkColor(adjustBrightness(pixel, brightness)));
			}
		}
		return result;
	}

	/**
	 * Pure black is treated as (1,1,1) to avoid dividing by zero. An average below 64 scales all
	 * channels by 64/average, so (10,20,30) becomes (32,64,96). No channel can exceed 192.
	 */
	private static int brightenDarkColor(int pixel) {
		int red = Color.red(pixel);
		int green = Color.green(pixel);
		int blue = Color.blue(pixel);

		if (red == 0 && green == 0 && blue == 0) {
			red = green = blue = 1;
		}

		float brightness = (red + green + blue) / 3.0f;

		if (brightness < 64.0f) {
			red = Math.round(red * 64 / brightness);
			green = Math.round(green * 64 / brightness);
			blue = Math.round(blue * 64 / brightness);
			pixel = Color.rgb(red, green, blue);
		}

		return pixel;
	}

	/**
	 * Dark pixels (average below 60) that are being brightened get an amplified percent: 100 +
	 * (p-100)·(75/avg - 1)·4. With avg 30 and p 112 that is 172%; for black (avg 1) it reaches
	 * 3652%, giving channels of 36.
	 */
	private static int adjustBrightness(int pixel, int brightnessPercent) {
		int red = Color.red(pixel);
		int green = Color.green(pixel);
		int blue = Color.blue(pixel);

		if (red == 0 && green == 0 && blue == 0) {
			red = green = blue = 1;
		}

		float brightness = (red + green + blue) / 3.0f;

		if (brightness < 60.0f && brightnessPercent > 100) {
			float adjustRatio = brightnessPercent - 100;
			brightnessPercent = 100 + Math.round(adjustRatio * ((75.0f / brightness) - 1.0f) * 4.0f);
		}

		red = scaleChannel(red, brightnessPercent);
		green = scaleChannel(green, brightnessPercent);
		blue = scaleChannel(blue, brightnessPercent);
		return Color.rgb(red, green, blue);
	}
}
