/*
 * Combines several regions into one: drawing runs each child in order with the same color, and
 * rectangles, hit tests and distances are merged across the children.
 */
package app.frontlight;

import android.graphics.Canvas;

import app.fonts.PageRenderer;
import app.fonts.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeLayer implements Region {
    private final List<Region> children;

    public CompositeLayer(Region... children) {
        this.children = new ArrayList<>(Arrays.asList(children));
    }

    @Override
    public void draw(Canvas canvas, PageRenderer context, int color) {
        for (Region child : children) {
            child.draw(canvas, context, color);
        }
    }

    @Override
    public List getRects() {
        // An empty layer gives an empty list and a single child's list is returned directly;
        // otherwise every child's rectangles are concatenated in child order.
        switch (children.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return (children.get(0)).getRects();
            default:
                List spans = new ArrayList<>();
                for (Region child : children) {
                    spans.addAll(child.getRects());
                }
                return spans;
        }
    }

    @Override
    public boolean isOutside(int x, int y) {
        // A point counts as outside if any one child reports it outside, not only when all of them
        // do.
        for (Region child : children) {
            if (child.isOutside(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int distanceTo(int cx, int cy) {
        // Takes the smallest child distance; with no children the result stays Integer.MAX_VALUE.
        int result = Integer.MAX_VALUE;
        for (Region child : children) {
            result = Math.min(result, child.distanceTo(cx, cy));
        }
        return result;
    }
}
