/*
 * Keeps one shared list of tap zones, loaded from a JSON string setting and replaced by a preset
 * layout when the saved data is missing, malformed or has no points. getActionCode passes a tap to
 * TapZone.findNearestAction over the current list, and setZones stores copies of new zones and
 * writes them back as a points array of code, x and y maps. TapZoneLayout builds the presets: nine
 * zones on a 3x3 grid with toggleBars on the middle line.
 */
package ui.tapzone;

import settings.ContentConfigStore;
import settings.StringSetting;

import org.json.simple.JSONValue;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TapZoneConfig {

    private volatile static TapZoneConfig instance;

    public static TapZoneConfig getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (null == instance) {
            instance = new TapZoneConfig(context);
        }
        return instance;
    }

    public String getActionCode(PointF point, View actualHostView) {
        List<TapZone> points = getZones();
        TapAction act = TapZone.findNearestAction(points, point, actualHostView);
        return act.actionCode;
    }

    public List<TapZone> getZones() {
        // A read-only view, not a copy; since setZones assigns a new list instead of editing this
        // one, a view obtained earlier keeps the old zones.
        return Collections.unmodifiableList(zones);
    }

    public void setZones(List<TapZone> zones) {
        this.zones = TapZone.copyZones(zones);
        List<Map<String, Object>> serialized = new ArrayList<>();
        // The parameter shadows the field here, so the caller's list is serialized; its zones have
        // the same actions and points as the stored copies.
        for (TapZone point : zones) {
            serialized.add(point.toMap());
        }
        VALUE.setString(JSONValue.toJSONString(Collections.singletonMap("points", serialized)));
    }

    public enum TapZoneLayout {
        right_to_left,
        left_to_right,
        up,
        down,
        disabled;

        public List<TapZone> createZones() {
            TapAction right;
            TapAction left;
            boolean horizontal;
            switch (this) {
                case right_to_left:
                    right = TapAction.pageBack;
                    left = TapAction.pageForward;
                    horizontal = true;
                    break;
                case left_to_right:
                    right = TapAction.pageForward;
                    left = TapAction.pageBack;
                    horizontal = true;
                    break;
                case down:
                    right = TapAction.pageForward;
                    left = TapAction.pageBack;
                    horizontal = false;
                    break;
                case up:
                    right = TapAction.pageBack;
                    left = TapAction.pageForward;
                    horizontal = false;
                    break;
                case disabled:
                default:
                    right = TapAction.toggleBars;
                    left = TapAction.toggleBars;
                    horizontal = true;
                    break;
            }
            // 3/18 and 15/18 are the centers of the outer thirds, so nearest-point lookup splits
            // the screen at 1/3 and 2/3; e.g. x = 0.3 is 0.133 from 3/18 but 0.2 from 1/2, so it
            // falls in the first column.
            final float rights = 3f / 18f;
            final float center = 1f / 2f;
            final float lefts = 15f / 18f;
            final float[] locations = new float[]{rights, center, lefts};
            List<TapZone> ret = new ArrayList<>();
            if (horizontal) {
                for (float location : locations) {
                    // Horizontal presets set the action by x, so right sits at x = 3/18 and left
                    // at x = 15/18 in every row.
                    ret.add(new TapZone(new PointF(rights, location), right));
                    ret.add(new TapZone(new PointF(center, location), TapAction.toggleBars));
                    ret.add(new TapZone(new PointF(lefts, location), left));
                }
            } else {
                for (float location : locations) {
                    // Vertical presets swap the axes, giving rows at y = 3/18, 1/2 and 15/18.
                    ret.add(new TapZone(new PointF(location, rights), right));
                    ret.add(new TapZone(new PointF(location, center), TapAction.toggleBars));
                    ret.add(new TapZone(new PointF(location, lefts), left));
                }
            }
            return ret;
        }
    }

    private final StringSetting VALUE;
    private volatile List<TapZone> zones = null;

    TapZoneConfig(Context context) {
        ContentConfigStore prefs = ContentConfigStore.getInstance(context);
        // An empty or unparsable value makes the parsing steps below fail and ends in the catch.
        VALUE = prefs.newStringSetting("Scrolling", "TapZones", "");
        try {
            zones = new ArrayList<>();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) JSONValue.parse(VALUE.getString());
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> pointsData = (List<Map<String, Object>>) data.get("points");
            for (Map<String, Object> pointData : pointsData) {
                zones.add(TapZone.fromMap(pointData));
            }
        } catch (Exception ignore) {
            // Any failure, even after some points were read, discards them so the layout fallback
            // below applies.
            zones = Collections.emptyList();
        }
        // Also reached when the saved points array is empty.
        if (zones.isEmpty()) {
            // Fall back to the zones of the configured layout
            TapZoneLayout defaultValue = TapZoneLayout.right_to_left;
            TapZoneLayout layout = (TapZoneLayout) prefs.newEnumSetting("Scrolling", "TapZoneMap", defaultValue).getEnum();
            zones = layout.createZones();
        }
    }
}
