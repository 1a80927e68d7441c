package util;

/**
 * Helpers for colours kept as packed longs: a valid colour is an ARGB value in the low 32 bits
 * (0..0xFFFFFFFF); any other value, -1 above all, means "no colour".
 */
public abstract class ColorUtils {
	public static boolean isValidColor(long color) {
		return (color & ~0xFFFFFFFFL) == 0;
	}
}
