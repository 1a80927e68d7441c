package pages;

import app.textposition.Position;

import model.FixedPosition;

/**
 * A piece of the book's text between two positions, with the text itself: the content of a page
 * bookmark or of a preview. The positions are copied, so a moving cursor given here does not
 * change them.
 */
public abstract class PageBase {
	public final Position start;
	public final Position end;

	protected PageBase(Position start, Position end) {
		this.start = start != null ? new FixedPosition(start) : null;
		this.end = end != null ? new FixedPosition(end) : null;
	}

	public abstract String getText();
}
