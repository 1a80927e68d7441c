package position;

/**
 * The reading position stored for a book in the library: a text position (null when only the
 * JSON form is known), the JSON form of the position (null for a plain text position) and the
 * time it was taken. The library keeps one per book.
 */
public final class StoredPosition {
	public final TextPosition position;
	public final String positionJson;
	public final long timestamp;

	public StoredPosition(TextPosition position, String positionJson, long timestamp) {
		this.position = position;
		this.positionJson = positionJson;
		this.timestamp = timestamp;
	}

	/**
	 * A plain text position with no JSON form.
	 */
	public StoredPosition(int paragraphIndex, int elementIndex, int charIndex, long timestamp) {
		this(new TextPosition(paragraphIndex, elementIndex, charIndex), null, timestamp);
	}

	@Override
	public String toString() {
		return "StoredPosition[" + position + "; " + positionJson + "; " + timestamp + "]";
	}
}
