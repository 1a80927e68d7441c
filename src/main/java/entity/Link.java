package entity;

import android.graphics.RectF;

import java.util.List;

/**
 * A link area of a document page: the rectangles it covers, in page coordinates with the vertical
 * axis pointing up (top > bottom).
 */
public abstract class Link {
    public final List<RectF> rects;

    protected Link(List<RectF> rects) {
        this.rects = rects;
    }
}
