/*
 * Represents a tap zone as a point in view-relative units, where 0..1 spans the host view's width
 * and height, bound to a TapAction. A tap is resolved by dividing its pixel position by the view
 * size and choosing the zone whose point lies nearest, so the zones split the screen into
 * nearest-point regions. fromMap and toMap convert to and from the maps TapZoneConfig saves as
 * JSON, and copyZones builds new TapZone objects that still share each PointF with the source.
 */
package ui.tapzone;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapZone {

    public PointF point;
    public TapAction action;

    // Stores the point normalized to the size of the host view
    public TapZone(PointF point, View hostView, TapAction action) {
            this.action = action;
            // Uses the view's current size; a view with zero width or height yields infinite or
            // NaN coordinates.
            this.point = normalize(point, hostView.getWidth(), hostView.getHeight());
        }

    public TapZone(PointF point, TapAction action) { // no need to normalize, is already normalized
        this.action = action;
        this.point = point;
    }

    private TapZone(TapZone source) {
        this.action = source.action;
        this.point = source.point;
    }

    private static PointF normalize(PointF point, float width, float height) {
        return new PointF(point.x/width, point.y/height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        try {
            TapZone other = (TapZone) o;
            // A null or non-TapZone argument makes the cast or the field access throw, and the
            // catch turns that into false.
            return this.action == other.action && this.point.equals(other.point);
        } catch (Exception e) {
            return false;
        }

    }

    public void setNormalized(PointF point, View hostView) {
        this.point = normalize(point, hostView.getWidth(), hostView.getHeight());
    }

    // Converts the normalized point back to view coordinates
    public Point toPoint(View hostView) {
        return new Point(Math.round(point.x * hostView.getWidth()),
                Math.round(point.y * hostView.getHeight()));
    }

    public static float distance(PointF point1, PointF point2) { // Return relative distance
        // Units are fractions of each axis, so on a 1080x1920 view a step of 0.1 is 108 px across
        // but 192 px down.
        float dx = point1.x-point2.x;
        float dy = point1.y-point2.y;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }

    // Returns the action nearest to the event (always)
    public static TapAction findNearestAction(List<TapZone> choices, PointF event, View actualHostView) {

        // If the view has no size yet, return toggleBars
        if (actualHostView.getWidth() == 0 || actualHostView.getHeight() == 0) {
            return TapAction.toggleBars;
        }

        // Example: a tap at (540, 480) on a 1080x1920 view becomes (0.5, 0.25).
        PointF relative = new PointF(event.x/actualHostView.getWidth(),
                event.y/actualHostView.getHeight());

        float lastDistance = Float.MAX_VALUE;
        TapZone lastPoint = null;
        for (TapZone candidate : choices) {
            final float distance = distance(candidate.point, relative);
            // Strict < keeps the earlier zone in list order when two are equally near.
            if (distance < lastDistance) {
                lastDistance = distance; // new winner
                lastPoint = candidate;
            }
        }
        if (null == lastPoint) {
            return TapAction.toggleBars; // No zones defined
        }
        return lastPoint.action;
    }

    static TapZone fromMap(Map<String, Object> map) {
        String actionCode = (String) map.get("code");
        TapAction action = TapAction.toggleBars;
        for (TapAction iterator : TapAction.values()) {
            // A missing or unknown code leaves the toggleBars default, since equals(null) is
            // false.
            if (iterator.actionCode.equals(actionCode)) {
                action = iterator;
                break;
            }
        }
        // The values must be Doubles, as JSON parsing yields; a missing or non-Double value
        // throws, which the TapZoneConfig constructor catches.
        float x = ((Double) map.get("x")).floatValue();
        float y = ((Double) map.get("y")).floatValue();
        return new TapZone(new PointF(x, y), action);
    }

    Map<String, Object> toMap() {
        Map<String, Object> ret = new HashMap<>();
        ret.put("code", action.actionCode);
        ret.put("x", point.x);
        ret.put("y", point.y);
        return ret;
    }

    public static List<TapZone> copyZones(List<TapZone> zones) {
        List<TapZone> ret = new ArrayList<>();
        for (TapZone zone : zones) {
            ret.add(new TapZone(zone));
        }
        return ret;
    }
}
