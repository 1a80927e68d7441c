package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import util.DisplayDensity;

import org.zenvovel.widget.PageView;

/**
 * Draws a selection cursor handle over the page: a stem down from the cursor point and a round
 * knob under it, in the profile's selection color. The left (start) handle leans left, the right
 * (end) handle leans right.
 */
public final class OverlayRenderer {
	private OverlayRenderer() {
	}

	public static void render(PageView view, Canvas canvas, Point point, boolean left) {
		final float density = DisplayDensity.of(view.getContext()).getDensity();
		final float radius = 6 * density;
		final float stem = 10 * density;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor((int) view.getDefaultStyle().selectionBackground.getLong() | 0xFF000000);
		paint.setStrokeWidth(2 * density);
		canvas.drawLine(point.x, point.y, point.x, point.y + stem, paint);
		final float cx = left ? point.x - radius / 2 : point.x + radius / 2;
		canvas.drawCircle(cx, point.y + stem + radius, radius, paint);
	}
}
