package org.zenvovel.text.view;

import app.fonts.PageRenderer;

import font.FontDescriptor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.zenvovel.image.FileImage;

import style.StyleOptions;

/**
 * Measuring and drawing for one layout or drawing pass of a TextPageView: the paint context,
 * the current text style (set as the context's font) and the sizes of elements in it. The text
 * area is the context's area less the page margins (and less the column gap in two-column
 * layout).
 */
final class DrawState {
	/**
	 * Line height of a word as a multiple of its text height.
	 */
	private static final float LINE_SPACING = 1.2f;

	private final TextPageView myView;
	public final PageRenderer renderer;
	private final TextStyle.Metrics myMetrics;
	private TextStyle myStyle;
	/**
	 * The base font's bold and italic options, added to every style.
	 */
	private final boolean myBaseBold;
	private final boolean myBaseItalic;

	DrawState(TextPageView view, PageRenderer renderer) {
		myView = view;
		this.renderer = renderer;
		final StyleOptions options = view.host.getBaseStyleOptions();
		myBaseBold = options.bold.isEnabled();
		myBaseItalic = options.italic.isEnabled();
		myMetrics = new TextStyle.Metrics(Math.max(1, options.fontSize.getInt()), getWidth());
		setStyle(TextStyle.base());
	}

	/**
	 * Width of the text area; two columns share it, less the gap between them.
	 */
	int getWidth() {
		int width = renderer.getWidth() - myView.getLeftMargin() - myView.getRightMargin();
		if (myView.host.isHorizontalScrollMode()) {
			width -= myView.getColumnSpacing();
		}
		return Math.max(1, width);
	}

	int getHeight() {
		return Math.max(1, renderer.getHeight() - myView.getTopMargin() - myView.getBottomMargin());
	}

	TextStyle.Metrics getMetrics() {
		return myMetrics;
	}

	TextStyle getStyle() {
		return myStyle;
	}

	/**
	 * Also sets the style's font on the paint context.
	 */
	void setStyle(TextStyle style) {
		if (style == null || style == myStyle) {
			return;
		}
		myStyle = style;
		final List<FontDescriptor> families = Collections.singletonList(new FontDescriptor(null, style.getFontFamily(), false, false));
		renderer.setFont(families, style.getFontSize(myMetrics), style.isBold() || myBaseBold, style.isItalic() || myBaseItalic, style.isUnderlined(), false, false);
	}

	/**
	 * Back to the base style.
	 */
	void reset() {
		setStyle(TextStyle.base());
	}

	boolean isStyleChangeElement(ParagraphElement element) {
		return element instanceof StyleElement;
	}

	void applyStyleChange(ParagraphElement element) {
		setStyle(myStyle.apply((StyleElement) element));
	}

	/**
	 * Applies the style changes among the elements from start (inclusive) to end (exclusive).
	 */
	void applyStyleChanges(ParagraphCursor paragraph, int start, int end) {
		for (int i = start; i < end; i++) {
			final ParagraphElement element = paragraph.getElement(i);
			if (isStyleChangeElement(element)) {
				applyStyleChange(element);
			}
		}
	}

	boolean isHyphenationEnabled() {
		return true;
	}

	/**
	 * How far from a point an element still counts as hit: a quarter of the base font size, at
	 * least 4 pixels.
	 */
	int getHitTolerance(int x) {
		return Math.max(4, myMetrics.fontSize / 4);
	}

	/**
	 * Width of the characters of a word from start on, with a hyphen when addHyphen is set.
	 */
	int getWordWidth(WordElement word, int start, int length, boolean addHyphen) {
		if (length < 0) {
			length = word.length() - start;
		}
		int width = renderer.stringWidth(word.text.toCharArray(), start, Math.max(0, Math.min(length, word.length() - start)));
		if (addHyphen) {
			width += renderer.stringWidth("-");
		}
		return width;
	}

	int getRemainingWordWidth(WordElement word, int charIndex) {
		return getWordWidth(word, charIndex, word.length() - charIndex, false);
	}

	/**
	 * Widths of visible elements; spaces are measured by the caller, the others take none.
	 */
	int getElementWidth(ParagraphElement element, int charIndex) {
		if (element instanceof WordElement) {
			return getRemainingWordWidth((WordElement) element, charIndex);
		}
		if (element instanceof ImageElement) {
			return imageSize((ImageElement) element)[0];
		}
		if (element instanceof BoxElement || element instanceof ShapeElement) {
			return getWidth() - myStyle.getLeftIndent(myMetrics) - myStyle.getRightIndent(myMetrics);
		}
		return 0;
	}

	/**
	 * Height above the baseline. A word's own height is its text height; in a line it takes
	 * the text height with the line spacing (ownHeight false).
	 */
	int getElementHeight(ParagraphElement element, boolean ownHeight) {
		if (element instanceof WordElement) {
			final int height = renderer.getTextHeight();
			return ownHeight ? height : Math.round(height * LINE_SPACING);
		}
		if (element instanceof ImageElement) {
			return imageSize((ImageElement) element)[1];
		}
		if (element instanceof BoxElement) {
			return getElementWidth(element, 0) * 9 / 16;
		}
		if (element instanceof ShapeElement) {
			return ((ShapeElement) element).isLine() ? myMetrics.fontSize : getElementWidth(element, 0) / 2;
		}
		return 0;
	}

	int getElementDescent(ParagraphElement element) {
		return element instanceof WordElement ? renderer.getDescent() : 0;
	}

	/**
	 * The image scaled down to fit the text area (a page image fills it), never scaled up
	 * otherwise; {0, 0} for an image that cannot be read.
	 */
	private int[] imageSize(ImageElement image) {
		if (image.width < 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(image, options);
			image.width = Math.max(0, options.outWidth);
			image.height = Math.max(0, options.outHeight);
		}
		if (image.width == 0 || image.height == 0) {
			return new int[] {0, 0};
		}
		// A page image is alone in its paragraph, so its line starts after the first-line indent.
		final int maxWidth = getWidth() - (image.kind == org.zenvovel.text.TextDatabase.ImageElement.ImageKind.page ? myStyle.getFirstLineIndent(myMetrics) : 0);
		final int maxHeight = getHeight() - myMetrics.fontSize;
		float scale = Math.min((float) maxWidth / image.width, (float) Math.max(1, maxHeight) / image.height);
		if (scale > 1 && image.kind != org.zenvovel.text.TextDatabase.ImageElement.ImageKind.page) {
			scale = 1;
		}
		return new int[] {Math.max(1, Math.round(image.width * scale)), Math.max(1, Math.round(image.height * scale))};
	}

	private Bitmap decode(ImageElement image, BitmapFactory.Options options) {
		try {
			final FileImage file = image.source.loadImage(myView.host.getContext());
			if (file == null) {
				return null;
			}
			final InputStream stream = file.inputStream();
			if (stream == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(stream, null, options);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws the characters from start (length -1 for the rest) with the baseline at y; a
	 * hyphen follows when hyphenated is set. A word where a search result starts gets the
	 * highlighting colour behind it.
	 */
	void drawWord(Canvas canvas, int x, int y, WordElement word, int start, int length, boolean hyphenated, long color) {
		if (length < 0) {
			length = word.length() - start;
		}
		if (word.isMarked()) {
			renderer.setFillColor(myView.getHighlightingColor());
			final int width = getWordWidth(word, start, length, hyphenated);
			renderer.fillRectangle(canvas, x, y - renderer.getTextHeight(), x + width - 1, y + renderer.getDescent());
		}
		drawHighlightedWord(canvas, x, y, word, start, length, hyphenated, color);
	}

	/**
	 * Draws the characters in the given colour, with nothing behind them.
	 */
	void drawHighlightedWord(Canvas canvas, int x, int y, WordElement word, int start, int length, boolean hyphenated, long color) {
		if (length < 0) {
			length = word.length() - start;
		}
		renderer.setTextColor(color);
		renderer.drawText(canvas, x, y, word.text, start, Math.max(0, Math.min(length, word.length() - start)));
		if (hyphenated) {
			renderer.drawString(canvas, x + getWordWidth(word, start, length, false), y, "-");
		}
	}

	/**
	 * Draws the image with its bottom on y.
	 */
	void drawImage(Canvas canvas, int x, int y, ImageElement image) {
		final int[] size = imageSize(image);
		if (size[0] == 0) {
			return;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoded at the smallest power-of-two reduction that still covers the drawn size.
		int sample = 1;
		while (image.width / (sample * 2) >= size[0] && image.height / (sample * 2) >= size[1]) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		final Bitmap bitmap = decode(image, options);
		if (bitmap != null) {
			renderer.drawImage(canvas, bitmap, new RectF(x, y - size[1], x + size[0], y), myView.getDrawMode(), true);
			bitmap.recycle();
		}
	}

	/**
	 * A media box: a frame in the text colour.
	 */
	void drawBox(Canvas canvas, int left, int top, int right, int bottom) {
		renderer.setLineColor(myView.getDefaultColor(myStyle));
		renderer.drawOutline(canvas, left, top, right, bottom);
	}

	/**
	 * A rule through the middle of the area, or a frame around it.
	 */
	void drawShape(Canvas canvas, int left, int top, int right, int bottom, ShapeElement shape) {
		renderer.setLineColor(myView.getDefaultColor(myStyle));
		if (shape.isLine()) {
			final int y = (top + bottom) / 2;
			renderer.drawLine(canvas, left, y, right, y);
		} else {
			renderer.drawOutline(canvas, left, top, right, bottom);
		}
	}
}
