package org.zenvovel.text.view;

import app.textposition.Position;

import position.TextPosition;

/**
 * A movable place in a text: a paragraph cursor, an element of it and a character of that
 * element. A cursor without a paragraph is empty. The element index may equal the element
 * count: the place after the paragraph's last element, its end.
 */
public final class TextCursor extends Position {
	private ParagraphCursor myParagraph;
	private int myElementIndex;
	private int myCharIndex;

	public TextCursor() {
	}

	public TextCursor(TextCursor cursor) {
		setFrom(cursor);
	}

	/**
	 * At the start of the paragraph.
	 */
	public TextCursor(ParagraphCursor paragraph) {
		myParagraph = paragraph;
	}

	public boolean isEmpty() {
		return myParagraph == null;
	}

	public void setFrom(TextCursor cursor) {
		myParagraph = cursor.myParagraph;
		myElementIndex = cursor.myElementIndex;
		myCharIndex = cursor.myCharIndex;
	}

	/**
	 * Empties the cursor.
	 */
	public void reset() {
		myParagraph = null;
		myElementIndex = 0;
		myCharIndex = 0;
	}

	/**
	 * Takes its paragraph anew from the cursor cache, after the cache was emptied.
	 */
	public void rebuild() {
		if (myParagraph != null) {
			myParagraph = myParagraph.getCache().get(myParagraph.index);
		}
	}

	public ParagraphCursor getParagraph() {
		return myParagraph;
	}

	@Override
	public int getParagraphIndex() {
		return myParagraph != null ? myParagraph.index : 0;
	}

	@Override
	public int getElementIndex() {
		return myElementIndex;
	}

	@Override
	public int getOffset() {
		return myCharIndex;
	}

	public TextPosition getPosition() {
		return new TextPosition(getParagraphIndex(), myElementIndex, myCharIndex);
	}

	/**
	 * The element at the cursor; null at the paragraph's end.
	 */
	public ParagraphElement currentElement() {
		return myParagraph != null ? myParagraph.getElement(myElementIndex) : null;
	}

	public boolean isAtParagraphStart() {
		return myElementIndex == 0 && myCharIndex == 0;
	}

	public boolean isAtParagraphEnd() {
		return myParagraph != null && myElementIndex >= myParagraph.getElementCount();
	}

	/**
	 * True at the end of the last element of the paragraph, that is at or past the last word's
	 * last character.
	 */
	public boolean isAfterLastElement() {
		if (myParagraph == null) {
			return false;
		}
		if (isAtParagraphEnd()) {
			return true;
		}
		if (myElementIndex == myParagraph.getElementCount() - 1) {
			final ParagraphElement element = myParagraph.getElement(myElementIndex);
			return element instanceof WordElement && myCharIndex >= ((WordElement) element).length();
		}
		return false;
	}

	public boolean isAtBookStart() {
		return myParagraph != null && myParagraph.isFirst() && isAtParagraphStart();
	}

	public boolean isAtBookEnd() {
		return myParagraph != null && myParagraph.isLast() && isAtParagraphEnd();
	}

	public boolean samePositionAs(TextCursor cursor) {
		return getParagraphIndex() == cursor.getParagraphIndex() && myElementIndex == cursor.myElementIndex && myCharIndex == cursor.myCharIndex;
	}

	public void moveToParagraphStart() {
		myElementIndex = 0;
		myCharIndex = 0;
	}

	public void moveToParagraphEnd() {
		if (myParagraph != null) {
			myElementIndex = myParagraph.getElementCount();
			myCharIndex = 0;
		}
	}

	/**
	 * To the start of the next paragraph; false, not moving, at the last one.
	 */
	public boolean moveToNextParagraph() {
		final ParagraphCursor next = myParagraph != null ? myParagraph.next() : null;
		if (next == null) {
			return false;
		}
		myParagraph = next;
		moveToParagraphStart();
		return true;
	}

	/**
	 * To the start of the previous paragraph; false, not moving, at the first one.
	 */
	public boolean moveToPreviousParagraph() {
		final ParagraphCursor previous = myParagraph != null ? myParagraph.previous() : null;
		if (previous == null) {
			return false;
		}
		myParagraph = previous;
		moveToParagraphStart();
		return true;
	}

	/**
	 * To the start of the paragraph with that index, clamped to the text.
	 */
	public void setParagraphIndex(int paragraphIndex) {
		if (myParagraph == null) {
			return;
		}
		final int count = myParagraph.getCache().getModel().size;
		final int index = Math.max(0, Math.min(count - 1, paragraphIndex));
		myParagraph = myParagraph.getCache().get(index);
		moveToParagraphStart();
		// An index past the last paragraph places the cursor at the text's end.
		if (paragraphIndex >= count) {
			moveToParagraphEnd();
		}
	}

	/**
	 * Within the paragraph, clamped to it; a character index counts inside a word only.
	 */
	public void setPosition(int elementIndex, int charIndex) {
		if (myParagraph == null) {
			return;
		}
		final int count = myParagraph.getElementCount();
		if (elementIndex >= count) {
			myElementIndex = count;
			myCharIndex = 0;
			return;
		}
		myElementIndex = Math.max(0, elementIndex);
		final ParagraphElement element = myParagraph.getElement(myElementIndex);
		myCharIndex = element instanceof WordElement ? Math.max(0, Math.min(charIndex, ((WordElement) element).length())) : 0;
	}

	/**
	 * To the paragraph, element and character of the position.
	 */
	public void moveToPosition(Position position) {
		if (myParagraph == null) {
			return;
		}
		if (position.getParagraphIndex() != myParagraph.index) {
			setParagraphIndex(position.getParagraphIndex());
		}
		setPosition(position.getElementIndex(), position.getOffset());
	}

	/**
	 * One element on, into the next paragraph after the end of this one; false at the end of
	 * the text.
	 */
	public boolean stepForward() {
		if (myParagraph == null) {
			return false;
		}
		if (!isAtParagraphEnd()) {
			myElementIndex++;
			myCharIndex = 0;
			return true;
		}
		return moveToNextParagraph();
	}

	/**
	 * One element back, to the end of the previous paragraph from the start of this one; false
	 * at the start of the text.
	 */
	public boolean stepBackward() {
		if (myParagraph == null) {
			return false;
		}
		if (myCharIndex > 0) {
			myCharIndex = 0;
			return true;
		}
		if (myElementIndex > 0) {
			myElementIndex--;
			return true;
		}
		if (moveToPreviousParagraph()) {
			moveToParagraphEnd();
			return true;
		}
		return false;
	}
}
