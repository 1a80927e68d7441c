package org.zenvovel.text.view;

import app.textposition.CustomDataPosition;
import app.textposition.MapDataPosition;
import app.textposition.ElementPosition;
import app.textposition.ImagePosition;
import app.textposition.RangePosition;
import app.textposition.WordPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.SearchDirection;

/**
 * The elements placed on one page, in the order they were laid out, and the tappable areas
 * made of them: a word, an image, a media box, or the words of one link together.
 */
public final class PageElements {
	/**
	 * An element under a point and the area it belongs to.
	 */
	public static final class HitResult {
		public final PositionedElement element;
		public final HitTarget target;

		HitResult(PositionedElement element, HitTarget target) {
			this.element = element;
			this.target = target;
		}
	}

	private final List<PositionedElement> myElements = Collections.synchronizedList(new ArrayList<PositionedElement>());
	private List<HitTarget> myTargets;

	public synchronized void add(PositionedElement element) {
		myElements.add(element);
		myTargets = null;
	}

	public synchronized void clear() {
		myElements.clear();
		myTargets = null;
	}

	public int size() {
		return myElements.size();
	}

	public List<PositionedElement> getElements() {
		return myElements;
	}

	public PositionedElement getFirstElement() {
		synchronized (myElements) {
			return myElements.isEmpty() ? null : myElements.get(0);
		}
	}

	public PositionedElement getLastElement() {
		synchronized (myElements) {
			return myElements.isEmpty() ? null : myElements.get(myElements.size() - 1);
		}
	}

	private synchronized List<HitTarget> targets() {
		if (myTargets != null) {
			return myTargets;
		}
		final List<HitTarget> targets = new ArrayList<HitTarget>();
		List<PositionedElement> link = null;
		Hyperlink linkOf = null;
		synchronized (myElements) {
			for (PositionedElement element : myElements) {
				final Hyperlink hyperlink = element.style.hyperlink;
				final boolean inLink = hyperlink.type != 0 && (element.element instanceof WordElement || element.element instanceof ImageElement);
				// Consecutive elements of one link in one paragraph make one area.
				if (link != null && (!inLink || hyperlink != linkOf && !sameLink(hyperlink, linkOf) || link.get(0).paragraphIndex != element.paragraphIndex)) {
					targets.add(linkTarget(link, linkOf));
					link = null;
				}
				if (inLink) {
					if (link == null) {
						link = new ArrayList<PositionedElement>();
						linkOf = hyperlink;
					}
					link.add(element);
					continue;
				}
				final RangePosition range;
				if (element.element instanceof WordElement) {
					range = new WordPosition(element.paragraphIndex, element.elementIndex, (WordElement) element.element);
				} else if (element.element instanceof ImageElement) {
					range = new ImagePosition(element.paragraphIndex, element.elementIndex, (ImageElement) element.element);
				} else if (element.element instanceof BoxElement) {
					range = new CustomDataPosition(element.paragraphIndex, element.elementIndex, ((BoxElement) element.element).sources);
				} else if (element.element instanceof ShapeElement) {
					range = new MapDataPosition(element.paragraphIndex, element.elementIndex, ((ShapeElement) element.element).properties);
				} else {
					continue;
				}
				// A word broken over two lines gives two placed parts of one area.
				final HitTarget last = targets.isEmpty() ? null : targets.get(targets.size() - 1);
				if (last != null && last.range.equals(range)) {
					last.getElements().add(element);
				} else {
					final List<PositionedElement> parts = new ArrayList<PositionedElement>(1);
					parts.add(element);
					targets.add(new HitTarget(range, parts));
				}
			}
		}
		if (link != null) {
			targets.add(linkTarget(link, linkOf));
		}
		myTargets = targets;
		return targets;
	}

	private static boolean sameLink(Hyperlink a, Hyperlink b) {
		return a.type == b.type && (a.id == null ? b.id == null : a.id.equals(b.id));
	}

	private static HitTarget linkTarget(List<PositionedElement> elements, Hyperlink hyperlink) {
		final PositionedElement first = elements.get(0);
		final PositionedElement last = elements.get(elements.size() - 1);
		return new HitTarget(new ElementPosition(first.paragraphIndex, first.elementIndex, last.elementIndex, hyperlink), elements);
	}

	/**
	 * The area that stands for range; null when the page does not show it.
	 */
	public HitTarget getRegion(RangePosition range) {
		if (range == null) {
			return null;
		}
		for (HitTarget target : targets()) {
			if (target.range.equals(range)) {
				return target;
			}
		}
		return null;
	}

	/**
	 * The accepted area under the point, or else the nearest one within slop pixels.
	 */
	public HitTarget find(int x, int y, int slop, HitTarget.Filter filter) {
		HitTarget best = null;
		int bestDistance = slop + 1;
		for (HitTarget target : targets()) {
			if (!filter.accept(target)) {
				continue;
			}
			final int distance = target.distanceTo(x, y);
			if (distance < bestDistance) {
				best = target;
				bestDistance = distance;
				if (distance == 0) {
					break;
				}
			}
		}
		return best;
	}

	/**
	 * The placed element nearest to the point within tolerance pixels, with its accepted
	 * area; null when there is none.
	 */
	public HitResult findHitResult(int x, int y, int tolerance, HitTarget.Filter filter) {
		HitResult best = null;
		int bestDistance = tolerance + 1;
		for (HitTarget target : targets()) {
			if (!filter.accept(target)) {
				continue;
			}
			for (PositionedElement element : target.getElements()) {
				final int distance = element.distanceTo(x, y);
				if (distance < bestDistance) {
					best = new HitResult(element, target);
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	/**
	 * The next accepted area from the given one in the direction: the previous or next in
	 * reading order for left and right, the nearest on a line above or below for up and down.
	 * Without a starting area, the first (down, right) or last (up, left) accepted one.
	 */
	public HitTarget findNear(HitTarget from, SearchDirection direction, HitTarget.Filter filter) {
		final List<HitTarget> targets = targets();
		final boolean forward = direction == SearchDirection.down || direction == SearchDirection.leftToRight;
		int index = from != null ? indexOf(targets, from) : -1;
		if (from == null || index < 0) {
			if (forward) {
				for (HitTarget target : targets) {
					if (filter.accept(target)) {
						return target;
					}
				}
			} else {
				for (int i = targets.size() - 1; i >= 0; i--) {
					if (filter.accept(targets.get(i))) {
						return targets.get(i);
					}
				}
			}
			return null;
		}
		final boolean vertical = direction == SearchDirection.up || direction == SearchDirection.down;
		for (int i = forward ? index + 1 : index - 1; i >= 0 && i < targets.size(); i += forward ? 1 : -1) {
			final HitTarget target = targets.get(i);
			if (!filter.accept(target)) {
				continue;
			}
			if (!vertical || (forward ? target.getTop() > from.getBottom() : target.getBottom() < from.getTop())) {
				return target;
			}
		}
		return null;
	}

	private static int indexOf(List<HitTarget> targets, HitTarget target) {
		for (int i = 0; i < targets.size(); i++) {
			if (targets.get(i).range.equals(target.range)) {
				return i;
			}
		}
		return -1;
	}
}
