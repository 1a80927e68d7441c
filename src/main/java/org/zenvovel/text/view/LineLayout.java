package org.zenvovel.text.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.function.Consumer;

/**
 * One laid-out line of a paragraph: from (startElement, startOffset) to (endElement,
 * endOffset), the end exclusive. realStart skips the style changes that open a paragraph.
 * Heights are in pixels: height above the baseline (with the paragraph's space before on its
 * first line), descent below it, and trailingGap the space after the paragraph on its last
 * line. Lines equal by paragraph, start and style, which is how the layout cache finds them.
 */
public final class LineLayout {
	public final ParagraphCursor cursor;
	public final int paragraphLength;
	public final int startElement;
	public final int startOffset;
	public int realStartElement;
	public int realStartOffset;
	public int endElement;
	public int endOffset;
	public TextStyle style;
	public int width;
	public int height;
	public int descent;
	public int leadingGap;
	public int trailingGap;
	public int spacesCount;
	public int indent;
	public boolean visible;
	/**
	 * The area the line's elements cover, set when the line is placed on a page.
	 */
	public final Rect bounds = new Rect();

	public LineLayout(ParagraphCursor cursor, int startElement, int startOffset, TextStyle style) {
		this.cursor = cursor;
		this.paragraphLength = cursor.getElementCount();
		this.startElement = startElement;
		this.startOffset = startOffset;
		this.realStartElement = startElement;
		this.realStartOffset = startOffset;
		this.endElement = startElement;
		this.endOffset = startOffset;
		this.style = style;
	}

	public boolean isLastParagraphLine() {
		return endElement == paragraphLength;
	}

	/**
	 * The height this line adds below the line before it: the gap between two paragraphs
	 * counts once, so the smaller of the previous line's space after and this line's space
	 * before is taken off.
	 */
	public int heightAfter(LineLayout previous) {
		if (previous == null) {
			return height;
		}
		return height - Math.max(0, Math.min(previous.trailingGap, leadingGap));
	}

	/**
	 * Draws the line into a transparent bitmap of its bounds (painter draws in page
	 * coordinates); null for a line that covers nothing.
	 */
	public Bitmap renderBitmap(Consumer<Canvas> painter) {
		if (bounds.isEmpty() || bounds.width() <= 0 || bounds.height() <= 0) {
			return null;
		}
		final Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(bounds.width() + 1, bounds.height() + 1, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}
		final Canvas canvas = new Canvas(bitmap);
		canvas.translate(-bounds.left, -bounds.top);
		painter.accept(canvas);
		return bitmap;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LineLayout)) {
			return false;
		}
		final LineLayout line = (LineLayout) other;
		return cursor == line.cursor && startElement == line.startElement && startOffset == line.startOffset && style.equals(line.style);
	}

	@Override
	public int hashCode() {
		return (cursor.index * 31 + startElement) * 31 + startOffset;
	}
}
