package org.zenvovel.text.view;

import org.zenvovel.text.TextDatabase;

/**
 * Invisible data bound to the place of the element before it, such as a book-state record of
 * the model: it takes no room, and the line may not break before it.
 */
public final class AttachedElement extends ParagraphElement {
	public final TextDatabase.ParagraphElement data;

	AttachedElement(TextDatabase.ParagraphElement data) {
		this.data = data;
	}
}
