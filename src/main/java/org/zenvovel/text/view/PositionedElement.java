package org.zenvovel.text.view;

import model.FixedPosition;

/**
 * An element placed on a page: its text position, the characters of a word it shows, its
 * bounds (right and bottom inclusive) and column, and the style it is drawn in.
 * styleChanged tells the drawing to switch to style before it; hyperlinked words carry the
 * style's link.
 */
public final class PositionedElement extends FixedPosition {
	public final int length;
	/**
	 * True when the element is shown to its end, false for the head of a word broken at the
	 * end of a line.
	 */
	public final boolean isLastPart;
	public final boolean hyphenated;
	public final boolean styleChanged;
	public final TextStyle style;
	public final ParagraphElement element;
	public final int left;
	public final int right;
	public final int top;
	public final int bottom;
	public final int column;

	public PositionedElement(int paragraphIndex, int elementIndex, int charIndex, int length, boolean isLastPart, boolean hyphenated, boolean styleChanged, TextStyle style, ParagraphElement element, int left, int right, int top, int bottom, int column) {
		super(paragraphIndex, elementIndex, charIndex);
		this.length = length;
		this.isLastPart = isLastPart;
		this.hyphenated = hyphenated;
		this.styleChanged = styleChanged;
		this.style = style;
		this.element = element;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.column = column;
	}

	public boolean contains(int x, int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Manhattan distance from the point to the bounds; 0 inside.
	 */
	public int distanceTo(int x, int y) {
		final int dx = x < left ? left - x : x > right ? x - right : 0;
		final int dy = y < top ? top - y : y > bottom ? y - bottom : 0;
		return dx + dy;
	}
}
