package app.textposition;

/**
 * What a tappable area of a page stands for: a run of elements of one paragraph, from
 * startElementIndex to endElementIndex inclusive (a word, an image, the words of a link...).
 * Areas of the same kind over the same elements are equal.
 */
public abstract class RangePosition {
	public final int paragraphIndex;
	public final int startElementIndex;
	public final int endElementIndex;

	protected RangePosition(int paragraphIndex, int startElementIndex, int endElementIndex) {
		this.paragraphIndex = paragraphIndex;
		this.startElementIndex = startElementIndex;
		this.endElementIndex = endElementIndex;
	}

	/**
	 * Whether the element at the position belongs to this range.
	 */
	public boolean accepts(Position position) {
		return position.getParagraphIndex() == paragraphIndex && position.getElementIndex() >= startElementIndex && position.getElementIndex() <= endElementIndex;
	}

	/**
	 * Negative when the range ends before the position, positive when it starts after it, 0
	 * when it holds it.
	 */
	public int compareTo(Position position) {
		final int paragraph = position.getParagraphIndex();
		if (paragraphIndex != paragraph) {
			return paragraphIndex < paragraph ? -1 : 1;
		}
		final int element = position.getElementIndex();
		if (endElementIndex < element) {
			return -1;
		}
		if (startElementIndex > element) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		final RangePosition range = (RangePosition) other;
		return paragraphIndex == range.paragraphIndex && startElementIndex == range.startElementIndex && endElementIndex == range.endElementIndex;
	}

	@Override
	public int hashCode() {
		return (paragraphIndex * 31 + startElementIndex) * 31 + endElementIndex;
	}
}
