package sorting;

import java.util.Comparator;

/**
 * Orders archive entry names as a person reads them: runs of digits compare by their value
 * ("page2" before "page10"), other characters without regard to case. Names that still tie are
 * ordered by their digits' leading zeros and then by plain String order, so the order is total.
 */
public final class FileNameComparator implements Comparator<String> {
	@Override
	public int compare(String a, String b) {
		final int lengthA = a.length();
		final int lengthB = b.length();
		int i = 0;
		int j = 0;
		int zeros = 0;
		while (i < lengthA && j < lengthB) {
			final char ca = a.charAt(i);
			final char cb = b.charAt(j);
			if (isDigit(ca) && isDigit(cb)) {
				int startA = i;
				int startB = j;
				while (i < lengthA && isDigit(a.charAt(i))) {
					++i;
				}
				while (j < lengthB && isDigit(b.charAt(j))) {
					++j;
				}
				// Leading zeros do not change the value; they only break ties at the end.
				final int digitsA = i - startA;
				final int digitsB = j - startB;
				while (startA < i - 1 && a.charAt(startA) == '0') {
					++startA;
				}
				while (startB < j - 1 && b.charAt(startB) == '0') {
					++startB;
				}
				if (i - startA != j - startB) {
					return i - startA < j - startB ? -1 : 1;
				}
				for (int k = 0; k < i - startA; ++k) {
					final char da = a.charAt(startA + k);
					final char db = b.charAt(startB + k);
					if (da != db) {
						return da < db ? -1 : 1;
					}
				}
				if (zeros == 0 && digitsA != digitsB) {
					zeros = digitsA < digitsB ? -1 : 1;
				}
			} else {
				final char la = Character.toLowerCase(Character.toUpperCase(ca));
				final char lb = Character.toLowerCase(Character.toUpperCase(cb));
				if (la != lb) {
					return la < lb ? -1 : 1;
				}
				++i;
				++j;
			}
		}
		if (i < lengthA || j < lengthB) {
			return i < lengthA ? 1 : -1;
		}
		if (zeros != 0) {
			return zeros;
		}
		return a.compareTo(b);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
