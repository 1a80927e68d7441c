package org.zenvovel.text.view;

import model.FixedPosition;

import text.PositionSource;

/**
 * Walks the view's text model from one position to another, element by element, and hands each
 * word, space, no-break space and paragraph end to the subclass with its paragraph and element
 * index. A subclass may stop the walk early.
 */
public abstract class TextTraverser {
	protected final TextPageView myView;
	private boolean myStopped;

	protected TextTraverser(TextPageView view) {
		myView = view;
	}

	protected abstract void processWord(int paragraphIndex, int elementIndex, WordElement word);

	protected abstract void processSpace(int paragraphIndex, int elementIndex);

	protected abstract void processNonBreakingSpace(int paragraphIndex, int elementIndex);

	protected abstract void processEndOfParagraph(int paragraphIndex, int elementIndex);

	protected final void stop() {
		myStopped = true;
	}

	/**
	 * From the element of from up to and including the element of to.
	 */
	public void traverse(PositionSource from, PositionSource to) {
		myStopped = false;
		if (from == null || to == null) {
			return;
		}
		final FixedPosition end = new FixedPosition(to);
		final TextCursor cursor = myView.openCursorAt(new FixedPosition(from));
		if (cursor == null) {
			return;
		}
		while (!myStopped && cursor.compareToIgnoreChar(end) <= 0) {
			final int paragraph = cursor.getParagraphIndex();
			final int element = cursor.getElementIndex();
			if (cursor.isAtParagraphEnd()) {
				processEndOfParagraph(paragraph, element);
			} else {
				final ParagraphElement current = cursor.currentElement();
				if (current instanceof WordElement) {
					processWord(paragraph, element, (WordElement) current);
				} else if (current == ParagraphElement.SPACE) {
					processSpace(paragraph, element);
				} else if (current == ParagraphElement.NB_SPACE) {
					processNonBreakingSpace(paragraph, element);
				}
			}
			if (!cursor.stepForward()) {
				break;
			}
		}
	}
}
