package org.zenvovel.text.view;

import app.textposition.Position;

/**
 * Collects the text of a range of the view's model: words as they are, one space for each run
 * of spaces, and a line break between paragraphs.
 */
final class SelectionBuilder {
	private final TextPageView myView;
	private Position myStart;
	private Position myEnd;

	SelectionBuilder(TextPageView view) {
		myView = view;
	}

	void setRange(Position start, Position end) {
		if (start.compareTo(end) > 0) {
			myStart = end;
			myEnd = start;
		} else {
			myStart = start;
			myEnd = end;
		}
	}

	/**
	 * The text from the start to the end position, the end's word included up to its end
	 * character (a word end character of 0 includes the whole word).
	 */
	String build() {
		final StringBuilder text = new StringBuilder();
		final TextCursor cursor = myView.openCursorAt(myStart);
		if (cursor == null) {
			return "";
		}
		boolean pendingSpace = false;
		int paragraph = cursor.getParagraphIndex();
		while (cursor.compareToIgnoreChar(myEnd) <= 0) {
			if (cursor.getParagraphIndex() != paragraph) {
				paragraph = cursor.getParagraphIndex();
				if (text.length() > 0) {
					text.append('\n');
				}
				pendingSpace = false;
			}
			final ParagraphElement element = cursor.currentElement();
			if (element instanceof WordElement) {
				final WordElement word = (WordElement) element;
				int from = cursor.compareToIgnoreChar(myStart) == 0 ? Math.min(myStart.getOffset(), word.length()) : 0;
				int to = cursor.compareToIgnoreChar(myEnd) == 0 && myEnd.getOffset() > 0 ? Math.min(myEnd.getOffset(), word.length()) : word.length();
				if (pendingSpace && text.length() > 0) {
					text.append(' ');
				}
				pendingSpace = false;
				if (to > from) {
					text.append(word.text, from, to);
				}
			} else if (element == ParagraphElement.SPACE || element == ParagraphElement.NB_SPACE) {
				pendingSpace = true;
			}
			if (!cursor.stepForward()) {
				break;
			}
		}
		return text.toString();
	}
}
