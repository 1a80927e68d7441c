package hyphenation;

/**
 * Where one word may be broken with a hyphen, by syllables: between two letters with at least
 * two letters on each side, before a single consonant between vowels (ro-bot) or between two
 * consonants between vowels (let-ter), and after a hyphen the word already has.
 */
public final class Hyphenator {
	private static final String VOWELS = "aeiouyàáâãäåæèéêëìíîïòóôõöøùúûüýÿœаеёиоуыэюяіїєů";

	private final boolean[] myBreaks;

	Hyphenator(String word) {
		final int length = word.length();
		myBreaks = new boolean[length + 1];
		for (int i = 1; i < length; i++) {
			if (word.charAt(i - 1) == '-' && i >= 2 && length - i >= 2) {
				myBreaks[i] = true;
				continue;
			}
			if (i < 2 || length - i < 2 || !letters(word, i - 2, i + 2)) {
				continue;
			}
			final boolean beforeVowel = isVowel(word.charAt(i - 1));
			final boolean atVowel = isVowel(word.charAt(i));
			final boolean afterVowel = isVowel(word.charAt(i + 1));
			if (beforeVowel && !atVowel && afterVowel) {
				myBreaks[i] = true;
			} else if (!beforeVowel && !atVowel && isVowel(word.charAt(i - 2)) && afterVowel) {
				myBreaks[i] = true;
			}
		}
	}

	private static boolean letters(String word, int from, int to) {
		for (int i = Math.max(0, from); i < Math.min(word.length(), to); i++) {
			if (!Character.isLetter(word.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isVowel(char c) {
		return VOWELS.indexOf(Character.toLowerCase(c)) >= 0;
	}

	/**
	 * Whether the word may be broken before the character at position.
	 */
	public boolean isHyphenationPossible(int position) {
		return position > 0 && position < myBreaks.length && myBreaks[position];
	}
}
