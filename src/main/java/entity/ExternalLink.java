package entity;

import android.graphics.RectF;

import java.util.List;

/**
 * A link of a document page to a URL.
 */
public class ExternalLink extends Link {
    public final String url;

    public ExternalLink(List<RectF> rects, String url) {
        super(rects);
        this.url = url;
    }
}
