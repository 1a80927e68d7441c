package textmodel;

/**
 * Where a label of a book points: the text model (null for the main one) and the paragraph.
 */
public final class BookmarkPoint {
	public final String model;
	public final int paragraph;

	public BookmarkPoint(String model, int paragraph) {
		this.model = model;
		this.paragraph = paragraph;
	}
}
