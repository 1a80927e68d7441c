package org.zenvovel.text.view;

import android.graphics.Point;

import app.fonts.Side;
import app.textposition.Position;

import java.util.List;

import model.FixedPosition;

/**
 * The text selection of a view: whole words from the left end to the right end, drawn in the
 * view's selection colours, with a cursor at each end. While a cursor is dragged its side is
 * active and the finger's point is kept; dragging over words moves that end, and an end dragged
 * past the other one swaps the sides.
 */
final class Selection extends Highlight {
	private final TextPageView myView;
	private Position myLeft;
	private Position myRight;
	private Side myActiveSide;
	private Point myActivePoint;

	Selection(TextPageView view) {
		myView = view;
	}

	@Override
	public Position getStartPosition() {
		return myLeft;
	}

	@Override
	public Position getEndPosition() {
		return myRight;
	}

	@Override
	public long getBackgroundColor() {
		return myView.getSelectionBackgroundColor();
	}

	@Override
	public long getTextColor() {
		return myView.getSelectionForegroundColor();
	}

	boolean isEmpty() {
		return myLeft == null || myRight == null;
	}

	/**
	 * The cursors are shown while there is a selection.
	 */
	boolean isEnabled() {
		return !isEmpty();
	}

	/**
	 * True while a cursor is dragged.
	 */
	boolean isStarted() {
		return myActiveSide != null;
	}

	/**
	 * The side of the dragged cursor; null when none is.
	 */
	Side getCursorState() {
		return myActiveSide;
	}

	Side getActiveSide() {
		return myActiveSide;
	}

	Point getActivePoint() {
		return myActivePoint;
	}

	void setCursorInMovement(Side side, int x, int y) {
		myActiveSide = side;
		myActivePoint = new Point(x, y);
	}

	/**
	 * Ends the dragging; the selection stays.
	 */
	void reset() {
		myActiveSide = null;
		myActivePoint = null;
	}

	/**
	 * Drops the selection; returns whether there was one.
	 */
	boolean clear() {
		final boolean hadSelection = !isEmpty();
		myLeft = null;
		myRight = null;
		reset();
		return hadSelection;
	}

	/**
	 * Selects the elements from first to last, with no cursor dragged.
	 */
	void set(PositionedElement first, PositionedElement last) {
		myLeft = startOf(first);
		myRight = endOf(last);
		reset();
	}

	private static Position startOf(PositionedElement element) {
		return new FixedPosition(element.paragraphIndex, element.elementIndex, 0);
	}

	private static Position endOf(PositionedElement element) {
		final int length = element.element instanceof WordElement ? ((WordElement) element.element).length() : 0;
		return new FixedPosition(element.paragraphIndex, element.elementIndex, length);
	}

	/**
	 * The word of the page nearest to the point, or null on a page without words.
	 */
	private static PositionedElement wordNear(PageState page, int x, int y) {
		PositionedElement best = null;
		int bestDistance = Integer.MAX_VALUE;
		final List<PositionedElement> elements = page.elements.getElements();
		synchronized (elements) {
			for (PositionedElement element : elements) {
				if (!(element.element instanceof WordElement)) {
					continue;
				}
				final int distance = element.distanceTo(x, y);
				if (distance < bestDistance) {
					best = element;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	/**
	 * Moves the active end to the word nearest to the point; on an empty selection that word
	 * becomes the selection. The result asks for a scroll when the point lies below the last
	 * (or above the first) element of a page that is not the last (first) one.
	 */
	SelectionMove getMove(PageState page, int x, int y) {
		final PositionedElement word = wordNear(page, x, y);
		if (word == null) {
			return SelectionMove.none;
		}
		if (isEmpty()) {
			myLeft = startOf(word);
			myRight = endOf(word);
		} else if (myActiveSide == Side.left) {
			myLeft = startOf(word);
			if (myLeft.compareToIgnoreChar(myRight) > 0) {
				final Position oldRight = myRight;
				myRight = endOf(word);
				myLeft = new FixedPosition(oldRight.getParagraphIndex(), oldRight.getElementIndex(), 0);
				myActiveSide = Side.right;
			}
		} else if (myActiveSide == Side.right) {
			myRight = endOf(word);
			if (myRight.compareToIgnoreChar(myLeft) < 0) {
				final Position oldLeft = myLeft;
				myLeft = startOf(word);
				myRight = new FixedPosition(oldLeft.getParagraphIndex(), oldLeft.getElementIndex(), Integer.MAX_VALUE);
				myActiveSide = Side.left;
			}
		}
		final PositionedElement first = page.elements.getFirstElement();
		final PositionedElement last = page.elements.getLastElement();
		if (last != null && y > last.bottom && !page.end.isEmpty() && !page.end.isAtBookEnd()) {
			return SelectionMove.forward;
		}
		if (first != null && y < first.top && !page.start.isEmpty() && !page.start.isAtBookStart()) {
			return SelectionMove.back;
		}
		return SelectionMove.none;
	}

	/**
	 * The first selected element of the page.
	 */
	PositionedElement getLeftCursor(PageState page) {
		final List<PositionedElement> elements = page.elements.getElements();
		synchronized (elements) {
			for (PositionedElement element : elements) {
				if (covers(element)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * The last selected element of the page.
	 */
	PositionedElement getRightCursor(PageState page) {
		final List<PositionedElement> elements = page.elements.getElements();
		synchronized (elements) {
			for (int i = elements.size() - 1; i >= 0; i--) {
				if (covers(elements.get(i))) {
					return elements.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * True when the selection starts before the page, so its left cursor is not on it.
	 */
	boolean isLeftBlocked(PageState page) {
		final PositionedElement first = page.elements.getFirstElement();
		return isEmpty() || first == null || myLeft.compareToIgnoreChar(first) < 0;
	}

	/**
	 * True when the selection ends after the page, so its right cursor is not on it.
	 */
	boolean isRightBlocked(PageState page) {
		final PositionedElement last = page.elements.getLastElement();
		return isEmpty() || last == null || myRight.compareToIgnoreChar(last) > 0;
	}

	/**
	 * Whether the point is on a selected element of the current page.
	 */
	boolean contains(int x, int y) {
		if (isEmpty()) {
			return false;
		}
		final PageElements.HitResult hit = myView.findTextElementAt(x, y, target -> true);
		return hit != null && covers(hit.element);
	}
}
