/*
 * Touch editor for tap zones. Each zone is a point, and the view is split into the area closest to
 * each point, with areas of the same action merged when outlined. A tap in addMode adds a zone,
 * and any other tap opens a menu to remove a zone or change its action. Dragging moves the nearest
 * zone to a free spot at least 40 dp from the others, optionally snapped to a 7x7 grid.
 * onTouchEvent keeps the gesture state, and each change goes through saveAndInvalidate, which
 * writes the whole list to TapZoneConfig, refreshes the host's options menu and redraws.
 */
package org.zenvovel.prefs.tapzones;

import androidx.core.view.MotionEventCompat;

import app.util.MediaControls;
import util.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.md.MonochromeDialogBuilder;

import androidx.core.graphics.ColorUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import prefsres.Strings;

import ui.tapzone.TapZone;
import ui.tapzone.TapAction;
import ui.tapzone.TapZoneConfig;

/**
 * Editor for tap zones. TapZone positions are fractions of the view size, scaled to pixels when
 * drawn. Every change is saved to TapZoneConfig at once.
 */
public class TapZonesView extends View {

	/**
	 * The order here sets the zone menu: item 0 is Remove and item i is zoneActions[i - 1].
	 */
	private static TapAction zoneActions[]
			= {TapAction.toggleBars, TapAction.pageBack, TapAction.pageForward, TapAction.none};

	/**
	 * 7 gives 7x7 grid dots and 6 intervals per axis; setGridEnabled uses 0 to turn the grid off.
	 */
	private volatile int gridSize = 7;
	private volatile List<TapZone> zones;
	/**
	 * Zones as loaded when the view was built; reset restores these and isModified compares
	 * against them.
	 */
	private final List<TapZone> defaultZones;
	private final Paint paint;
	private final TextPaint textPaint;
	/**
	 * Set by the activity's menu; the next tap adds a zone and clears this only if a free spot was
	 * found.
	 */
	volatile boolean addMode = false;
	/**
	 * Pixel position of the gesture's first touch; drags are measured from it and taps are handled
	 * at it.
	 */
	private PointF downPoint;
	private TapZone selectedZone = null;
	/**
	 * Pixel position of the selected zone at gesture start; drag offsets are added to it.
	 */
	private Point selectedPoint = null;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private int pointerId = -1;

	public TapZonesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		TapZoneConfig zoneStore = TapZoneConfig.getInstance(context);
		//noinspection unchecked
		defaultZones = TapZone.copyZones(zoneStore.getZones());
		zones = TapZone.copyZones(defaultZones);
	}

	/**
	 * z component of (a - o) x (b - o): it has one sign for a left turn and the other for a right
	 * turn, and it is zero when the three points are collinear.
	 */
	private static float crossProduct(PointF o, PointF a, PointF b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	/**
	 * This implements the Andrew's monotone chain algorithm, given a set of
	 * points calculate their convex hull
	 */
	private static ArrayList<PointF> convexHull(ArrayList<PointF> points) {
		// Sorts by x, then by y when x is equal; the caller's list is sorted in place and reversed
		// later.
		Collections.sort(points, new Comparator<PointF>() {
			@Override
			public int compare(PointF o1, PointF o2) {
				return Float.compare(
						Float.compare(o1.x, o2.x) == 0 ? o1.y : o1.x,
						Float.compare(o1.x, o2.x) == 0 ? o2.y : o2.x
				);
			}
		});

		ArrayList<PointF> lowerHull = new ArrayList<>();
		// Any point that makes a non-left turn (cross <= 0) pops the last hull point, so collinear
		// points are dropped too.
		for (PointF p : points) {
			while (lowerHull.size() >= 2 && crossProduct(lowerHull.get(lowerHull.size() - 2),
					lowerHull.get(lowerHull.size() - 1), p) <= 0) {
				lowerHull.remove(lowerHull.size() - 1);
			}
			lowerHull.add(p);
		}


		ArrayList<PointF> upperHull = new ArrayList<>();
		Collections.reverse(points);
		for (PointF p : points) {
			while (upperHull.size() >= 2 && crossProduct(upperHull.get(upperHull.size() - 2),
					upperHull.get(upperHull.size() - 1), p) <= 0) {
				upperHull.remove(upperHull.size() - 1);
			}
			upperHull.add(p);
		}

		// The last upper point is the leftmost point, which the lower hull already starts with.
		if (!upperHull.isEmpty())
			upperHull.remove(upperHull.size() - 1);

		upperHull.addAll(lowerHull);
		return upperHull;
	}

	private void drawZoneAreas(Canvas canvas, int color) {
		ArrayList<PointF> zonePositions = new ArrayList<>();
		for (TapZone zone : zones)
			zonePositions.add(zone.point);

		EnumMap<TapAction, android.graphics.Path> paths = new EnumMap<>(TapAction.class);
		for (int n = 0; n < zones.size(); n++) {
			ArrayList<PointF> points = new ArrayList<>();
			for (PointF p : computeZoneRegion(zonePositions, n))
				points.add(new PointF(p.x * getWidth(), p.y * getHeight()));

			if (points.size() <= 2)
				continue; // can't draw a polygon

			android.graphics.Path path = new android.graphics.Path();
			PointF point0 = points.get(0);
			path.moveTo(point0.x, point0.y);
			for (PointF p : points.subList(1, points.size())) {
				path.lineTo(p.x, p.y);
			}
			path.close();

			// Regions with the same action are unioned into one path, so only the outline of each
			// action's combined area is stroked and the borders between same-action neighbours
			// disappear.
			TapAction key = zones.get(n).action;
			android.graphics.Path collected = paths.get(key);
			if (collected == null)
				paths.put(key, path);
			else
				collected.op(path, android.graphics.Path.Op.UNION);
		}

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dpToPx(1));
		for (android.graphics.Path path : paths.values())
			canvas.drawPath(path, paint);
	}

	private TapZone findZoneAt(PointF point) {
		// Finds the nearest zone within 30 dp of the touch in pixels; on equal distance the
		// earlier zone in the list wins because the test is strict.
		float mindist = dpToPx(30);
		TapZone closest = null;
		for (TapZone zone : zones) {
			float dist = TapZone.distance(new PointF(zone.toPoint(this)), point);
			if (dist < mindist) {
				mindist = dist;
				closest = zone;
			}
		}

		return closest;
	}

	private PointF snapToGrid(PointF point) {
		// A disabled grid (gridSize 0 gives -1) or a single grid point leaves nothing to snap to,
		// and an unmeasured view has size 0.
		if (gridSize - 1 <= 0) {
			return null;
		}

		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return null;
		}
		// For width 600 and 7 points, x = 110 maps to 110 / 600 * 6 = 1.1, which rounds to 1 and
		// gives 1 / 6 * 600 = 100; the snap is used only within 25 dp of the touch.
		PointF gridPoint = new PointF(Math.round(point.x / width * (gridSize - 1)) / (float) (gridSize - 1) * width, Math.round(point.y / height * (gridSize - 1)) / (float) (gridSize - 1) * height);
		return TapZone.distance(gridPoint, point) < dpToPx(25) ? gridPoint : null;
	}

	private PointF findFreePosition(PointF point, TapZone fdzzone) {
		if (isPositionFree(fdzzone, point)) {
			// It's free, check if it's close to the grid and return the grid snapped in that case
			PointF spt = snapToGrid(point);
			return spt == null ? point : spt;
		}

		// Try to snap somewhere close
		if (fdzzone != null) {
			// Walks from the requested point back toward the zone's current pixel position and
			// takes the first free point, so a drag into a blocked area stops at the closest free
			// spot along that line.
			Point oldpoint = fdzzone.toPoint(this);
			float ddx = oldpoint.x - point.x;
			float ddy = oldpoint.y - point.y;
			// Uses the larger pixel offset as the step count. For ddx = 30 and ddy = 10 that
			// gives 30 steps of (1, 1/3); if both offsets are 0 nothing is tried.
			int nsteps = (int) Math.max(Math.abs(ddx), Math.abs(ddy));
			for (int i = 0; i < nsteps; i++) {
				PointF fpoint = new PointF(point.x + i * ddx / nsteps, point.y + i * ddy / nsteps);
				if (isPositionFree(fdzzone, fpoint))
					return fpoint;
			}
		}

		// A new zone, or a path with no free point, gives null and the caller leaves things
		// unchanged.
		return null;
	}

	private boolean isPositionFree(TapZone fdzzone, PointF point) {
		// Edges count as inside; points off the view are never free.
		if (point.x < 0 || point.x > getWidth()
				|| point.y < 0 || point.y > getHeight())
			return false;

		for (TapZone zone : zones) {
			// The moved zone is skipped so that it doesn't block its own new position.
			if (zone.equals(fdzzone))
				continue;

			//There already is a zone somewhere close
			if (TapZone.distance(point, new PointF(zone.toPoint(this))) <= dpToPx(40))
				return false;
		}

		return true;
	}

	private boolean hasSingleToggleBarsZone() {
		int counter = 0;
		for (TapZone zone : zones) {
			if (zone.action == TapAction.toggleBars) {
				counter++;
			}
		}

		// Requires exactly one, so this is false for zero toggleBars zones or for several.
		return counter == 1;
	}

	void removeZone(TapZone fdzzone) {
		zones.remove(fdzzone);
		saveAndInvalidate();
	}

	private void onZoneActionSelected(TapZone fdzzone, DialogInterface dialog, int item) {
		// Index 0 is the Remove entry that showZoneMenu puts first.
		if (item == 0) {
			removeZone(fdzzone);
		} else {
			setZoneAction(fdzzone, zoneActions[item - 1]);
		}
	}

	private void dragSelectedZone(PointF trackPoint) {
		if (selectedZone != null) {
			// The new position is the zone's position at gesture start plus the finger's offset
			// since the down event, so the zone keeps its offset from the finger.
			PointF frpoint = findFreePosition(new PointF(selectedPoint.x + trackPoint.x, selectedPoint.y + trackPoint.y), selectedZone);
			if (frpoint != null) {
				// Saved on every accepted move, so each drag step is written to TapZoneConfig.
				selectedZone.setNormalized(frpoint, this);
				saveAndInvalidate();
			}
		}
	}

	private void selectZoneAt(PointF point) {
		TapZone fdzzone = findZoneAt(point);
		if (fdzzone != null) {
			selectedZone = fdzzone;
			// Stored once so that later MOVE events add offsets to a fixed origin.
			selectedPoint = fdzzone.toPoint(this);
			postInvalidate();
		}
	}

	private void clearSelection() {
		selectedZone = null;
		selectedPoint = null;
		invalidate();
	}

	private void addOrEditZoneAt(PointF point) {
		if (addMode) {
			PointF freePosition = findFreePosition(point, null);
			if (freePosition != null) {
				// The new zone takes the action that TapZone.findNearestAction gives for that
				// spot.
				TapAction action = TapZone.findNearestAction(zones, freePosition, this);
				zones.add(new TapZone(freePosition, this, action));
				// Add mode ends only on success; a tap with no free spot leaves it on for another
				// try.
				addMode = false;
				saveAndInvalidate();
			}
		} else {
			TapZone fdzzone = findZoneAt(point);
			if (fdzzone != null) {
				showZoneMenu(fdzzone);
			}
		}
	}

	private void showZoneMenu(TapZone fdzzone) {
		MaterialAlertDialogBuilder builder = new MonochromeDialogBuilder(getContext())
				.setTitle(Strings.zone_dialog_title);

		// The only toggleBars zone can't be removed or changed through this menu, so edits here
		// never leave zero of them.
		if (fdzzone.action == TapAction.toggleBars && hasSingleToggleBarsZone()) {
			builder.setMessage(Strings.cannot_change_last_toggle_bars)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		} else {
			String[] items = new String[zoneActions.length + 1];
			items[0] = getContext().getString(Strings.remove_zone);
			for (int i = 0; i < zoneActions.length; i++) {
				items[i + 1] = getContext().getString(zoneActions[i].stringResourceId);
			}

			builder
				.setItems(items, (dialog, item) -> onZoneActionSelected(fdzzone, dialog, item))
				.show();
		}
	}

	/**
	 * Returns the perpendicular bisector of pt1 and pt2, whose points are equally far from both.
	 * For (0,0) and (2,0) it gives 2x + 0y - 2 = 0, that is x = 1, with pt1 on the negative side
	 * and pt2 on the positive side. Identical points have no bisector.
	 */
	private static Plane pointsToLine(PointF pt1, PointF pt2) {
		if (pt1.equals(pt2))
			return null;

		return new Plane(pt2.x - pt1.x, pt2.y - pt1.y,
				(pt1.x * pt1.x - pt2.x * pt2.x + pt1.y * pt1.y - pt2.y * pt2.y) / 2);
	}

	// A line ax + by + c = 0, stored as a normalized (a, b, c) vector
	private static class Plane {
		private final float nx, ny, nz;

		/**
		 * Scaling by the three-component length keeps the same line; a and b are never both zero
		 * here because pointsToLine rejects equal points.
		 */
		Plane(float x, float y, float z) {
			float length = (float) Math.sqrt(x * x + y * y + z * z);
			this.nx = x / length;
			this.ny = y / length;
			this.nz = z / length;
		}

		PointF intersect(Plane other) {
			// The cross product of the two homogeneous line vectors is their common point (cx, cy,
			// cz), and dividing by cz gives x and y; for x = 0 and y = 0 it is (0, 0, 1), the
			// origin.
			float cx = ny * other.nz - nz * other.ny;
			float cy = nz * other.nx - nx * other.nz;
			float cz = nx * other.ny - ny * other.nx;
			if (cz != 0)
				return new PointF(cx / cz, cy / cz);

			return null; // they have no intersections
		}

		boolean isSameSide(PointF pt1, PointF pt2) {
			float s1 = pt1.x * nx + pt1.y * ny + nz;
			float s2 = pt2.x * nx + pt2.y * ny + nz;
			// Values within 0.001 of the line count as on either side, so region corners lying on
			// a separator pass the test.
			return (Math.abs(s1) < 0.001) || (Math.abs(s2) < 0.001) ||
					s1 * s2 >= 0;
		}
	}

	private float dpToPx(float dp) {
		return dp * getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Writes the whole list on every change and refreshes the host's menu, so the Reset enabled
	 * state and the Add and Cancel items follow the edit.
	 */
	private void saveAndInvalidate() {
		TapZoneConfig.getInstance(getContext()).setZones(zones);
		Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
		postInvalidate();
	}

	private ArrayList<PointF> computeZoneRegion(ArrayList<PointF> points, int n) {
		// On all points, calculate the line that separates region n from every other point
		ArrayList<Plane> separators = new ArrayList<>();
		// Zone n's own point yields null and is skipped.
		for (PointF point : points) {
			Plane p = pointsToLine(points.get(n), point);
			if (p != null)
				separators.add(p);
		}

		// The zone borders are also delimiters
		separators.add(new Plane(1, 0, 0));
		// Together with the line above these are x = 0, y = 0, x = 1 and y = 1, the view edges in
		// fractions.
		separators.add(new Plane(0, 1, 0));
		separators.add(new Plane(1, 0, -1));
		separators.add(new Plane(0, 1, -1));

		// For each pair of lines in the plane the lines will share a single point
		// of intersection (if they're not parallel)
		ArrayList<PointF> intersections = new ArrayList<>();
		// Candidate corners are all pairwise crossings, and those on zone n's side of every
		// separator and inside the unit square are the region's corners; k zones give k + 3 lines
		// and cubic work.
		for (int i = 0; i < separators.size(); i++)
			for (int j = i + 1; j < separators.size(); j++) {
				PointF v = separators.get(i).intersect(separators.get(j));
				if (v == null)
					continue;

				// turns -0.0 into 0.0
				v.x += 0;
				v.y += 0;

				// Verify the point is valid, on the correct side if all other planes
				boolean isValid = true;
				for (Plane sep : separators) {
					if (!sep.isSameSide(points.get(n), v)) {
						isValid = false;
						break;
					} else if (v.x < 0 || v.y < 0 || v.x > 1 || v.y > 1) {
						isValid = false;
						break;
					}
				}

				// Add if new
				if (isValid && !intersections.contains(v))
					intersections.add(v);
			}


		// Corners come out unordered; the hull puts them in polygon order for drawing.
		return convexHull(intersections);
	}

	public boolean isGridEnabled() {
		// True only for gridSize 7, the initial value, which setGridEnabled(true) restores.
		return gridSize > 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int clr;
		// A light theme background (luminance >= 0.5) gets a white canvas with black lines;
		// otherwise the canvas is black with white lines.
		if (ColorUtils.calculateLuminance(MdThemeUtils.resolveColorAttr(getContext(), android.R.attr.colorBackground)) >= 0.5) {
			clr = 0xFF000000;
			canvas.drawColor(0xFFFFFFFF);
		} else {
			clr = 0xFFFFFFFF;
			canvas.drawColor(0xFF000000);
		}

		drawZoneAreas(canvas, clr);
		for (TapZone zone : zones) {
			Point point = zone.toPoint(this);

			// The selected zone is drawn 1.5 times larger: 22.5 dp instead of 15 dp.
			float radius = (selectedZone == zone) ? 1.5f * dpToPx(15) : dpToPx(15);
			paint.setColor(clr);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dpToPx(2));
			canvas.drawCircle(point.x, point.y, radius, paint);

			MediaControls.configurePaint(textPaint);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(dpToPx(14));
			textPaint.setColor(clr);
			// The label wraps at a quarter of the view width and starts 22.5 dp below the zone
			// centre.
			Layout layout = new StaticLayout(getContext().getString(zone.action.stringResourceId),
					textPaint, getWidth() / 4, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

			canvas.save();
			canvas.translate(point.x, point.y + dpToPx(15) * 1.5f);
			layout.draw(canvas);
			canvas.restore();
		}

		if (gridSize > 1) {
			paint.setColor(clr);
			paint.setStyle(Paint.Style.FILL);
			float radius = dpToPx(3);
			// Dots include both edges: indices 0 to gridSize - 1 map from 0 to the full width or
			// height in integer pixels.
			for (int i = 0; i < gridSize; i++)
				for (int j = 0; j < gridSize; j++)
					canvas.drawCircle(i * getWidth() / (gridSize - 1),
							j * getHeight() / (gridSize - 1), radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN: {
				int index = event.getActionIndex();
				float x = event.getX(index);
				float y = event.getY(index);
				downPoint = new PointF(x, y);
				// Records the id of the gesture's first finger; MOVE and UP look that finger up by
				// id.
				pointerId = MotionEventCompat.getPointerId(event, 0);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (pointerId != -1) {
					int index = MotionEventCompat.findPointerIndex(event, pointerId);
					float x = event.getX(index);
					float y = event.getY(index);

					float dx = x - downPoint.x;
					float dy = y - downPoint.y;
					PointF trackPoint = new PointF(dx, dy);
					if (selectedZone == null) {
						// Selection starts once the finger has moved 2 px on either axis and uses
						// the down point, so the zone is picked where the drag began.
						if (Math.abs(dx) >= 2 || Math.abs(dy) >= 2) {
							selectZoneAt(downPoint);
						}
					}
					// With no zone near the down point, nothing moves.
					dragSelectedZone(trackPoint);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (pointerId != -1) {
					int index = MotionEventCompat.findPointerIndex(event, pointerId);
					float x = event.getX(index);
					float y = event.getY(index);

					// No zone was dragged, so this counts as a tap at the down point, including a
					// drag that began away from every zone.
					if (selectedZone == null)
						addOrEditZoneAt(downPoint);

					// Clear state
					pointerId = -1;
					clearSelection();
				}

				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// If the up event is for the selected pointer
				int pindex = MotionEventCompat.getActionIndex(event);
				// Lifting the tracked finger while others stay down ends the gesture without a
				// tap.
				if (pointerId != -1 && MotionEventCompat.getPointerId(event, pindex) == pointerId) {
					pointerId = -1;
					clearSelection();
				}

				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				pointerId = -1;
				clearSelection();
				break;
			}
		}

		// Consuming every event, including DOWN, keeps the later MOVE and UP events coming to this
		// view.
		return true;
	}

	public void setGridEnabled(boolean enabled) {
		// 0 disables the grid; snapToGrid and onDraw both test for it.
		gridSize = enabled ? 7 : 0;
		postInvalidate();
	}

	public void setPredefined(TapZoneConfig.TapZoneLayout predef) {
		// Replaces the list and saves; defaultZones is untouched, so Reset still returns to the
		// zones present when the view was built.
		zones = predef.createZones();
		saveAndInvalidate();
	}

	void resetToDefaults() {
		//noinspection unchecked
		this.zones = TapZone.copyZones(defaultZones);
		this.addMode = false;
		saveAndInvalidate();
	}

	boolean isModified() {
		// List equality compares in order using TapZone equality, so a different count, order or
		// any unequal zone counts as modified.
		return !defaultZones.equals(zones);
	}

	void setZoneAction(TapZone fdzzone, TapAction action) {
		// An unchanged action skips the save and the redraw.
		if (fdzzone.action != action) {
			fdzzone.action = action;
			saveAndInvalidate();
		}
	}
}
