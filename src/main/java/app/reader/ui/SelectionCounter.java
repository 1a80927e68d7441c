/*
 * setRange stores the two positions that count then hands to the inherited traverse; each word
 * element the traversal reports adds one, while spaces, non-breaking spaces and paragraph ends add
 * nothing, so setRange must be called before count.
 */
package app.reader.ui;

import org.zenvovel.text.view.TextPageView;
import org.zenvovel.text.view.TextTraverser;
import org.zenvovel.text.view.WordElement;

import text.PositionSource;

/**
 * Counts the words of a range of the view's text.
 */
final class SelectionCounter extends TextTraverser {
	private PositionSource myStart;
	private PositionSource myEnd;
	private int myCount;

	SelectionCounter(TextPageView view) {
		super(view);
	}

	void setRange(PositionSource start, PositionSource end) {
		myStart = start;
		myEnd = end;
	}

	int count() {
		// Zeroed on every call, so repeated counts over the same range do not accumulate.
		myCount = 0;
		traverse(myStart, myEnd);
		return myCount;
	}

	@Override
	protected void processWord(int paragraphIndex, int elementIndex, WordElement word) {
		myCount++;
	}

	@Override
	protected void processSpace(int paragraphIndex, int elementIndex) {
	}

	@Override
	protected void processNonBreakingSpace(int paragraphIndex, int elementIndex) {
	}

	@Override
	protected void processEndOfParagraph(int paragraphIndex, int elementIndex) {
	}
}
