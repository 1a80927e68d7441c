package org.zenvovel.text.view;

/**
 * Gathers the text of a range: words as they are, spaces, and a line break for each paragraph
 * end inside the range.
 */
public final class TextCollector extends TextTraverser {
	private final StringBuilder myText = new StringBuilder();

	public TextCollector(TextPageView view) {
		super(view);
	}

	@Override
	protected void processWord(int paragraphIndex, int elementIndex, WordElement word) {
		myText.append(word.text);
	}

	@Override
	protected void processSpace(int paragraphIndex, int elementIndex) {
		myText.append(' ');
	}

	@Override
	protected void processNonBreakingSpace(int paragraphIndex, int elementIndex) {
		myText.append('\u00a0');
	}

	@Override
	protected void processEndOfParagraph(int paragraphIndex, int elementIndex) {
		myText.append('\n');
	}

	public String getText() {
		return myText.toString();
	}
}
