package util;

/**
 * Helpers for colours kept as packed longs: a valid colour is an ARGB value in the low 32 bits
 * (0..0xFFFFFFFF); any other value, -1 above all, means "no colour".
 */
public abstract class ColorUtils {
	public static boolean isValidColor(long color) {
		return (color & ~0xFFFFFFFFL) == 0;
	}

	public static boolean isValid(long color) {
		return isValidColor(color);
	}

	/**
	 * Packs an opaque colour from its 0..255 channels.
	 */
	public static long rgb(int red, int green, int blue) {
		return 0xFF000000L | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	/**
	 * An RGB int (0xRRGGBB; any alpha byte is ignored) as an opaque packed colour.
	 */
	public static long fromInt(int color) {
		return 0xFF000000L | (color & 0xFFFFFFL);
	}

	public static int red(long color) {
		return (int) (color >> 16) & 0xFF;
	}

	public static int green(long color) {
		return (int) (color >> 8) & 0xFF;
	}

	public static int blue(long color) {
		return (int) color & 0xFF;
	}

	/**
	 * Reads "#RGB", "#RRGGBB" (opaque) or "#AARRGGBB"; null, empty or malformed text is -1, no
	 * colour.
	 */
	public static long parse(String text) {
		if (text == null) {
			return -1;
		}
		String hex = text.trim();
		if (!hex.startsWith("#")) {
			return -1;
		}
		hex = hex.substring(1);
		if (hex.length() == 3) {
			hex = new String(new char[] {
				hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)
			});
		}
		if (hex.length() != 6 && hex.length() != 8) {
			return -1;
		}
		try {
			final long value = Long.parseLong(hex, 16);
			return hex.length() == 6 ? 0xFF000000L | value : value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The opaque mean colour of the bitmap's pixels, read on a grid of at most 64x64 points.
	 */
	public static long averageColor(android.graphics.Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int stepX = Math.max(1, width / 64);
		final int stepY = Math.max(1, height / 64);
		long red = 0, green = 0, blue = 0, count = 0;
		for (int y = 0; y < height; y += stepY) {
			for (int x = 0; x < width; x += stepX) {
				final int pixel = bitmap.getPixel(x, y);
				red += (pixel >> 16) & 0xFF;
				green += (pixel >> 8) & 0xFF;
				blue += pixel & 0xFF;
				count++;
			}
		}
		if (count == 0) {
			return -1;
		}
		return rgb((int) (red / count), (int) (green / count), (int) (blue / count));
	}

	/**
	 * A shade of the colour that stands apart from it: a light colour darkened and a dark one
	 * lightened by a tenth of the way to black or white. Alpha is kept.
	 */
	public static int shade(int color) {
		final int alpha = color >>> 24;
		int red = (color >> 16) & 0xFF, green = (color >> 8) & 0xFF, blue = color & 0xFF;
		final boolean light = red * 299 + green * 587 + blue * 114 >= 128 * 1000;
		if (light) {
			red = red * 9 / 10;
			green = green * 9 / 10;
			blue = blue * 9 / 10;
		} else {
			red += (255 - red) / 10;
			green += (255 - green) / 10;
			blue += (255 - blue) / 10;
		}
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static boolean hasColor(long color) {
		return isValidColor(color);
	}

	/**
	 * The ARGB int of a packed colour; no colour gives 0, transparent.
	 */
	public static int unpackColor(long color) {
		return isValidColor(color) ? (int) color : 0;
	}

	/**
	 * An ARGB int, alpha included, as a packed colour.
	 */
	public static long packColor(int color) {
		return color & 0xFFFFFFFFL;
	}

	/**
	 * The packed colour as an ARGB int, for views and paints; check it with isValidColor first.
	 */
	public static int toColor(long color) {
		return (int) color;
	}

	/**
	 * A shader that tiles the plane with one-pixel checker cells of the two ARGB colours, the
	 * first colour at the top-left cell.
	 */
	public static android.graphics.BitmapShader createCheckerShader(int color1, int color2) {
		final android.graphics.Bitmap cells =
			android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
		cells.setPixel(0, 0, color1);
		cells.setPixel(1, 1, color1);
		cells.setPixel(1, 0, color2);
		cells.setPixel(0, 1, color2);
		return new android.graphics.BitmapShader(
			cells, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT
		);
	}
}
