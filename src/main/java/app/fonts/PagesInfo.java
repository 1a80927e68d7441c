package app.fonts;

/**
 * Where the reader stands in a book: the current page number (from 1) and the page count.
 */
public final class PagesInfo {
	public final int current;
	public final int total;

	public PagesInfo(int current, int total) {
		this.current = current;
		this.total = total;
	}
}
