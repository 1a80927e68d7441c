package app.fonts;

import android.content.Context;

/**
 * The paint context of a page that scrolls: TextPageView.drawPage draws its lines straight onto
 * the canvas instead of through per-line bitmaps.
 */
public class TextPainter extends PageRenderer {
	public TextPainter(Context context, RenderSize size, int scrollOffset) {
		super(context, size, scrollOffset);
	}
}
