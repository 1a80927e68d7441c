package org.zenvovel.text.view;

/**
 * The end mark of a paragraph's text: it takes no room, and the line may not break before it.
 */
public final class NoBreakElement extends ParagraphElement {
	static final NoBreakElement END_MARK = new NoBreakElement();

	private NoBreakElement() {
	}
}
