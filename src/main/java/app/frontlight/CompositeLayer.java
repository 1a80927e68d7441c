package app.frontlight;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeLayer implements Decoration {
    private final List<Decoration> children;

    public CompositeLayer(Decoration... children) {
        // Copies the array, so later changes to the caller's array do not affect the children.
        this.children = new ArrayList<>(Arrays.asList(children));
    }

    @Override
    public void draw(Canvas canvas, DrawContext context, int color) {
        for (Decoration child : children) {
            child.draw(canvas, context, color);
        }
    }

    @Override
    public List getSpans() {
        switch (children.size()) {
            case 0:
                return Collections.emptyList();
            // A single child's list is returned as is, not copied.
            case 1:
                return (children.get(0)).getSpans();
            default:
                List spans = new ArrayList<>();
                for (Decoration child : children) {
                    spans.addAll(child.getSpans());
                }
                return spans;
        }
    }

    @Override
    public boolean containsPoint(int x, int y) {
        for (Decoration child : children) {
            if (child.containsPoint(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no children this returns Integer.MAX_VALUE.
     */
    @Override
    public int minValue(int cx, int cy) {
        int result = Integer.MAX_VALUE;
        for (Decoration child : children) {
            result = Math.min(result, child.minValue(cx, cy));
        }
        return result;
    }
}
