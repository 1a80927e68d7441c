/*
 * Combines several regions into one. Drawing and rectangle lists fan out to every child, a point
 * counts as outside if any child reports it outside, and the distance is that of the nearest
 * child.
 */
package app.fonts;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A region made up of several sub-regions.
 */
public class CompositeElement implements Region {
    private final List children;

    public CompositeElement(Region... children) {
        // Copies the varargs into its own list, so later changes to the passed array do not affect
        // it.
        this.children = new ArrayList<>(Arrays.asList(children));
    }

    @Override
    public List getRects() {
        switch (children.size()) {
            case 0:
                return Collections.EMPTY_LIST;
            case 1:
                // A single child's list is returned as is, without copying.
                return ((Region) children.get(0)).getRects();
            default:
                List result = new ArrayList<>();
                for (Region child : (List<Region>) children) {
                    result.addAll(child.getRects());
                }
                return result;
        }
    }

    @Override
    public void draw(Canvas canvas, PageRenderer renderer, int threshold) {
        for (Region child : (List<Region>) children) {
            child.draw(canvas, renderer, threshold);
        }
    }

    @Override
    public boolean isOutside(int x, int y) {
        for (Region child : (List<Region>) children) {
            if (child.isOutside(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int distanceTo(int x, int y) {
        // With no children the result stays Integer.MAX_VALUE.
        int distance = Integer.MAX_VALUE;
        for (Region child : (List<Region>) children) {
            distance = Math.min(distance, child.distanceTo(x, y));
        }
        return distance;
    }
}
