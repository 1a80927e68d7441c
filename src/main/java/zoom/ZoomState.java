package zoom;

import android.graphics.Point;
import android.graphics.PointF;

import render.pages.PageBase;

/**
 * Zoom of the plugin view: the scale and the fixed point, the page point that stays in place
 * while the scale changes. A page point x is drawn at fixedPoint.x * (1 - scale) + leftOffset +
 * scale * x, and likewise for y.
 */
public final class ZoomState {
	public float scale = 1.0f;
	public final PointF fixedPoint = new PointF();

	public void copyFrom(ZoomState other) {
		scale = other.scale;
		fixedPoint.set(other.fixedPoint);
	}

	public float toScreenX(float x, PageBase page) {
		return fixedPoint.x * (1.0f - scale) + page.getLeftOffset() + scale * x;
	}

	public float toScreenY(float y, PageBase page) {
		return fixedPoint.y * (1.0f - scale) + page.getTopOffset() + scale * y;
	}

	public float toPageX(float x, PageBase page) {
		return (x - page.getLeftOffset() - fixedPoint.x * (1.0f - scale)) / scale;
	}

	public float toPageY(float y, PageBase page) {
		return (y - page.getTopOffset() - fixedPoint.y * (1.0f - scale)) / scale;
	}

	public Point toScreenPoint(PointF point, PageBase page) {
		return new Point(Math.round(toScreenX(point.x, page)), Math.round(toScreenY(point.y, page)));
	}

	public PointF toPagePoint(Point point, PageBase page) {
		return new PointF(toPageX(point.x, page), toPageY(point.y, page));
	}
}
