package geometry;

import android.graphics.RectF;

import java.util.List;

/**
 * One layout row (line) of a rendered page, by the rectangles it covers.
 */
public final class Link extends Hittable {
	public Link(List<RectF> regions) {
		super(regions);
	}

	/**
	 * The same row over other rectangles; the list is copied.
	 */
	public Link withRegions(List<RectF> regions) {
		return new Link(regions);
	}
}
