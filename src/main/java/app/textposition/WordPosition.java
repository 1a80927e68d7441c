package app.textposition;

import org.zenvovel.text.view.WordElement;

/**
 * A word of a page as a tappable area.
 */
public final class WordPosition extends RangePosition {
	public final WordElement word;

	public WordPosition(int paragraphIndex, int elementIndex, WordElement word) {
		super(paragraphIndex, elementIndex, elementIndex);
		this.word = word;
	}
}
