package entity;

import android.graphics.RectF;

import java.util.List;

/**
 * A link of a document page to another page of the same document (zero-based page index).
 */
public class InternalLink extends Link {
    public final int page;

    public InternalLink(List<RectF> rects, int page) {
        super(rects);
        this.page = page;
    }
}
