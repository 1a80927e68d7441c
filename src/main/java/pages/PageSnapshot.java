package pages;

import app.textposition.Position;

/**
 * A fixed piece of text between two positions, e.g. the message that stands for a page with no
 * text.
 */
public final class PageSnapshot extends PageBase {
	private final String myText;

	public PageSnapshot(Position start, Position end, String text) {
		super(start, end);
		myText = text;
	}

	@Override
	public String getText() {
		return myText;
	}
}
