package app.textposition;

import text.PositionSource;

/**
 * A place in a text model: paragraph, element within the paragraph and character within the
 * element. Positions of any kind compare by these three numbers, in reading order.
 */
public abstract class Position implements Comparable<Position>, PositionSource {
	@Override
	public abstract int getParagraphIndex();

	@Override
	public abstract int getElementIndex();

	public abstract int getOffset();

	@Override
	public final int getCharIndex() {
		return getOffset();
	}

	@Override
	public int compareTo(Position other) {
		final int byElement = compareToIgnoreChar(other);
		if (byElement != 0) {
			return byElement;
		}
		return Integer.compare(getOffset(), other.getOffset());
	}

	/**
	 * Compares paragraph and element only, so all characters of one element are equal.
	 */
	public int compareToIgnoreChar(Position other) {
		final int byParagraph = Integer.compare(getParagraphIndex(), other.getParagraphIndex());
		if (byParagraph != 0) {
			return byParagraph;
		}
		return Integer.compare(getElementIndex(), other.getElementIndex());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Position)) {
			return false;
		}
		final Position position = (Position) other;
		return getParagraphIndex() == position.getParagraphIndex() && getElementIndex() == position.getElementIndex() && getOffset() == position.getOffset();
	}

	@Override
	public int hashCode() {
		return (getParagraphIndex() * 31 + getElementIndex()) * 31 + getOffset();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getParagraphIndex() + " " + getElementIndex() + " " + getOffset();
	}
}
