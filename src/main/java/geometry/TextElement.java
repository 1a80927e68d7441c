package geometry;

import android.graphics.RectF;

import java.util.List;

/**
 * A text region of a page (a word): the rectangles it covers, its kind, the page (paragraph) it
 * belongs to, its length in characters, its index among the page's elements and the offset of its
 * first character in the page text.
 */
public final class TextElement extends Hittable {
	public final int kind;
	public final int paragraphIndex;
	public final int length;
	public final int elementIndex;
	public final int charOffset;

	public TextElement(List<RectF> regions, int kind, int paragraphIndex, int length, int elementIndex, int charOffset) {
		super(regions);
		this.kind = kind;
		this.paragraphIndex = paragraphIndex;
		this.length = length;
		this.elementIndex = elementIndex;
		this.charOffset = charOffset;
	}

	/**
	 * The element moved by dx, dy, with its index shifted by indexShift (its place in a joined
	 * list of two pages).
	 */
	public TextElement offsetBy(float dx, float dy, int indexShift) {
		return new TextElement(offsetRegions(dx, dy), kind, paragraphIndex, length, elementIndex + indexShift, charOffset);
	}
}
