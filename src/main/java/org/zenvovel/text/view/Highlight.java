package org.zenvovel.text.view;

import android.graphics.Rect;

import app.fonts.RectRegion;
import app.textposition.Position;

import java.util.ArrayList;
import java.util.List;

import model.FixedPosition;

import text.PositionSource;

/**
 * A coloured range of text, from the start position to the end position, both inclusive. Unset
 * colours (-1) are not drawn. Highlights order by start, then end; distinct highlights over the
 * same range stay apart.
 */
public abstract class Highlight implements Comparable<Highlight> {
	/**
	 * Marks highlights that are drawn over the page instead of into its bitmap.
	 */
	public interface Decoration {
	}

	private Position myStart;
	private Position myEnd;

	protected Highlight() {
	}

	protected Highlight(PositionSource start, PositionSource end) {
		setRange(start, end);
	}

	protected final void setRange(PositionSource start, PositionSource end) {
		myStart = start != null ? new FixedPosition(start) : null;
		myEnd = end != null ? new FixedPosition(end) : null;
	}

	public Position getStartPosition() {
		return myStart;
	}

	public Position getEndPosition() {
		return myEnd;
	}

	public long getBackgroundColor() {
		return -1;
	}

	public long getTextColor() {
		return -1;
	}

	public long getBorderColor() {
		return -1;
	}

	boolean covers(PositionedElement element) {
		final Position start = getStartPosition();
		final Position end = getEndPosition();
		return start != null && end != null && start.compareToIgnoreChar(element) <= 0 && element.compareToIgnoreChar(end) <= 0;
	}

	/**
	 * True when an element of the page lies in the range.
	 */
	public boolean isVisibleIn(PageState page) {
		final Position start = getStartPosition();
		final Position end = getEndPosition();
		if (start == null || end == null) {
			return false;
		}
		final PositionedElement first = page.elements.getFirstElement();
		final PositionedElement last = page.elements.getLastElement();
		if (first != null && last != null) {
			return start.compareToIgnoreChar(last) <= 0 && first.compareToIgnoreChar(end) <= 0;
		}
		if (page.start.isEmpty() || page.end.isEmpty()) {
			return false;
		}
		return start.compareTo(page.end) < 0 && page.start.compareTo(end) <= 0;
	}

	/**
	 * True when an element of the tapped area lies in the range.
	 */
	public boolean matchesTarget(HitTarget target) {
		for (PositionedElement element : target.getElements()) {
			if (covers(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bounds of the page's elements in the range.
	 */
	public RectRegion getPageOutline(PageState page) {
		return outline(page, -1);
	}

	/**
	 * The bounds of the range's elements in one column of the page.
	 */
	public RectRegion getColumnOutline(PageState page, int column) {
		return outline(page, column);
	}

	private RectRegion outline(PageState page, int column) {
		final List<Rect> rects = new ArrayList<Rect>();
		final List<PositionedElement> elements = page.elements.getElements();
		synchronized (elements) {
			for (PositionedElement element : elements) {
				if ((column < 0 || element.column == column) && covers(element)) {
					rects.add(new Rect(element.left, element.top, element.right, element.bottom));
				}
			}
		}
		return new RectRegion(rects);
	}

	@Override
	public int compareTo(Highlight other) {
		if (this == other) {
			return 0;
		}
		final int byStart = compare(getStartPosition(), other.getStartPosition());
		if (byStart != 0) {
			return byStart;
		}
		final int byEnd = compare(getEndPosition(), other.getEndPosition());
		if (byEnd != 0) {
			return byEnd;
		}
		final int byIdentity = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
		return byIdentity != 0 ? byIdentity : 1;
	}

	private static int compare(Position a, Position b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}
}
