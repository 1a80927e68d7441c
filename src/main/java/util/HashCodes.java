package util;

/**
 * Hash code of a pair of ints, as records hash their two int components.
 */
public abstract class HashCodes {
	/**
	 * Folds with multiplier 31; overflow wraps. Example: (1, 2) gives 1 * 31 + 2 = 33.
	 */
	public static int combine(int first, int second) {
		return first * 31 + second;
	}
}
