package org.zenvovel.text.view;

/**
 * Builds the spoken description of a page for accessibility: the text between the page's start
 * and end cursors.
 */
public final class PageDescriber {
	private final TextCollector myCollector;

	public PageDescriber(TextPageView view) {
		myCollector = new TextCollector(view);
	}

	public void describe(TextCursor start, TextCursor end) {
		if (start != null && end != null && !start.isEmpty() && !end.isEmpty()) {
			myCollector.traverse(start, end);
		}
	}

	public String getDescription() {
		return myCollector.getText().trim();
	}
}
