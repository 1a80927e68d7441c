package org.zenvovel.text.view;

import android.graphics.Rect;

import app.fonts.RectRegion;
import app.textposition.RangePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A tappable area of a page: what it stands for (range) and the placed elements that make it
 * up, in reading order.
 */
public final class HitTarget {
	/**
	 * Chooses the areas a search looks at.
	 */
	public interface Filter {
		boolean accept(HitTarget target);
	}

	public final RangePosition range;
	private final List<PositionedElement> myElements;

	HitTarget(RangePosition range, List<PositionedElement> elements) {
		this.range = range;
		myElements = elements;
	}

	/**
	 * Accepts the areas that stand for one of the given kinds.
	 */
	public static Filter forTypes(final Class... types) {
		return target -> {
			for (Class type : types) {
				if (type.isInstance(target.range)) {
					return true;
				}
			}
			return false;
		};
	}

	public List<PositionedElement> getElements() {
		return myElements;
	}

	public PositionedElement getFirstElement() {
		return myElements.get(0);
	}

	public PositionedElement getLastElement() {
		return myElements.get(myElements.size() - 1);
	}

	/**
	 * The element bounds, one rectangle each, as a region to outline or fill.
	 */
	public RectRegion getOutline() {
		final List<Rect> rects = new ArrayList<Rect>(myElements.size());
		for (PositionedElement element : myElements) {
			rects.add(new Rect(element.left, element.top, element.right, element.bottom));
		}
		return new RectRegion(rects);
	}

	public boolean contains(int x, int y) {
		for (PositionedElement element : myElements) {
			if (element.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Distance from the point to the nearest element; 0 inside one.
	 */
	public int distanceTo(int x, int y) {
		int distance = Integer.MAX_VALUE;
		for (PositionedElement element : myElements) {
			distance = Math.min(distance, element.distanceTo(x, y));
		}
		return distance;
	}

	public int getTop() {
		int top = Integer.MAX_VALUE;
		for (PositionedElement element : myElements) {
			top = Math.min(top, element.top);
		}
		return top;
	}

	public int getBottom() {
		int bottom = Integer.MIN_VALUE;
		for (PositionedElement element : myElements) {
			bottom = Math.max(bottom, element.bottom);
		}
		return bottom;
	}
}
