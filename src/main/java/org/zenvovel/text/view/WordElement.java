package org.zenvovel.text.view;

/**
 * A word, or a piece of a word between two line-break opportunities. offset is the position of
 * its first character in the paragraph's text.
 */
public final class WordElement extends ParagraphElement {
	public final String text;
	public final int offset;
	/**
	 * Set when a search result starts at this word.
	 */
	boolean marked;

	public WordElement(String text, int offset) {
		this.text = text;
		this.offset = offset;
	}

	public int length() {
		return text.length();
	}

	/**
	 * True when every character is white space (also an empty word).
	 */
	public boolean isWhitespace() {
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
				return false;
			}
		}
		return true;
	}

	public boolean isMarked() {
		return marked;
	}

	@Override
	public String toString() {
		return text;
	}
}
