package position;

import text.PositionSource;

/**
 * A fixed place in a book's text: the paragraph, the element (word) inside it and the character
 * inside the element. Positions order by paragraph, then element, then character.
 */
public final class TextPosition implements PositionSource, Comparable<TextPosition> {
	public final int paragraphIndex;
	public final int elementIndex;
	public final int charIndex;

	public TextPosition(int paragraphIndex, int elementIndex, int charIndex) {
		this.paragraphIndex = paragraphIndex;
		this.elementIndex = elementIndex;
		this.charIndex = charIndex;
	}

	@Override
	public int getParagraphIndex() {
		return paragraphIndex;
	}

	@Override
	public int getElementIndex() {
		return elementIndex;
	}

	@Override
	public int getCharIndex() {
		return charIndex;
	}

	@Override
	public int compareTo(TextPosition other) {
		if (paragraphIndex != other.paragraphIndex) {
			return paragraphIndex < other.paragraphIndex ? -1 : 1;
		}
		if (elementIndex != other.elementIndex) {
			return elementIndex < other.elementIndex ? -1 : 1;
		}
		return Integer.compare(charIndex, other.charIndex);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Any place in the text (a cursor too) at the same paragraph, element and character is equal.
		if (!(o instanceof PositionSource)) {
			return false;
		}
		final PositionSource other = (PositionSource) o;
		return paragraphIndex == other.getParagraphIndex()
			&& elementIndex == other.getElementIndex()
			&& charIndex == other.getCharIndex();
	}

	@Override
	public int hashCode() {
		return (paragraphIndex * 31 + elementIndex) * 31 + charIndex;
	}

	@Override
	public String toString() {
		return paragraphIndex + " " + elementIndex + " " + charIndex;
	}
}
