package geometry;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page element made of rectangles, hit-tested by its squared distance to a point (0 inside any
 * of its rectangles).
 */
public abstract class Hittable {
	public final List<RectF> regions;

	protected Hittable(List<RectF> regions) {
		this.regions = Collections.unmodifiableList(new ArrayList<RectF>(regions));
	}

	public float distanceTo(PointF point) {
		float best = Float.MAX_VALUE;
		for (RectF rect : regions) {
			final float dx = point.x < rect.left ? rect.left - point.x : point.x > rect.right ? point.x - rect.right : 0.0f;
			final float dy = point.y < rect.top ? rect.top - point.y : point.y > rect.bottom ? point.y - rect.bottom : 0.0f;
			best = Math.min(best, dx * dx + dy * dy);
		}
		return best;
	}

	/**
	 * Copies of the rectangles moved by dx, dy.
	 */
	public List<RectF> offsetRegions(float dx, float dy) {
		final List<RectF> moved = new ArrayList<RectF>(regions.size());
		for (RectF rect : regions) {
			final RectF copy = new RectF(rect);
			copy.offset(dx, dy);
			moved.add(copy);
		}
		return moved;
	}
}
