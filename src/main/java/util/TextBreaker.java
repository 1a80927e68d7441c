package util;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Word boundaries of a text, by the locale's rules.
 */
public final class TextBreaker {
	private TextBreaker() {
	}

	/**
	 * The range from start to end widened to whole words: {first char, end} of the words that the
	 * range touches. Null for a range outside the text.
	 */
	public static int[] findWordBounds(String text, int start, int end, Locale locale) {
		if (text == null || start < 0 || end < start || end > text.length()) {
			return null;
		}
		final BreakIterator words = BreakIterator.getWordInstance(locale != null ? locale : Locale.getDefault());
		words.setText(text);
		final int left = start == text.length() || words.isBoundary(start) ? start : words.preceding(start);
		final int right = end == 0 || words.isBoundary(end) ? end : words.following(end);
		return new int[] { Math.max(0, left), right == BreakIterator.DONE ? text.length() : right };
	}
}
