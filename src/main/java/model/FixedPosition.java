package model;

import app.textposition.Position;

import text.PositionSource;

/**
 * A position that does not move: a copy of the three numbers of another position. A
 * PositionedElement is one too, placed on a page.
 */
public class FixedPosition extends Position {
	public final int paragraphIndex;
	public final int elementIndex;
	public final int charIndex;

	public FixedPosition(int paragraphIndex, int elementIndex, int charIndex) {
		this.paragraphIndex = paragraphIndex;
		this.elementIndex = elementIndex;
		this.charIndex = charIndex;
	}

	public FixedPosition(PositionSource position) {
		this(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
	}

	@Override
	public int getParagraphIndex() {
		return paragraphIndex;
	}

	@Override
	public int getElementIndex() {
		return elementIndex;
	}

	@Override
	public int getOffset() {
		return charIndex;
	}
}
