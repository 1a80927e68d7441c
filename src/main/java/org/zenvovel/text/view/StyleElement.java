package org.zenvovel.text.view;

/**
 * A style change inside a paragraph: the start or end of a style kind of the model's control
 * elements, or a link target (href) that the next link start takes.
 */
public final class StyleElement extends ParagraphElement {
	public final byte kind;
	public final boolean isStart;
	public final String href;

	StyleElement(byte kind, boolean isStart) {
		this.kind = kind;
		this.isStart = isStart;
		this.href = null;
	}

	StyleElement(String href) {
		this.kind = 0;
		this.isStart = false;
		this.href = href;
	}
}
