package entity;

import android.graphics.RectF;

import java.util.List;

/**
 * A word of a document page: its text, the rectangles it covers (page coordinates, top > bottom),
 * the page, its index among the words of the page, and where it starts and ends in the page text.
 */
public class TextElement {
    public final List<RectF> rects;
    public final String text;
    public final int pageIndex;
    public final int index;
    public final int start;
    public final int end;

    public TextElement(List<RectF> rects, String text, int pageIndex, int index, int start) {
        this(rects, text, pageIndex, index, start, start + text.length());
    }

    public TextElement(List<RectF> rects, String text, int pageIndex, int index, int start, int end) {
        this.rects = rects;
        this.text = text;
        this.pageIndex = pageIndex;
        this.index = index;
        this.start = start;
        this.end = end;
    }
}
