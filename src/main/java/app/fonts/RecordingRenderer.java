package app.fonts;

import android.content.Context;
import android.graphics.Canvas;

import java.util.List;

import font.FontDescriptor;

/**
 * A paint context that also records the fonts it sets and the texts it draws, so the page can
 * be replayed later (CanvasRecorder.replay) as the placeholder of the book.
 */
public final class RecordingRenderer extends PageRenderer {
	public final CanvasRecorder recorder;

	public RecordingRenderer(Context context, RenderSize size, int scrollOffset) {
		super(context, size, scrollOffset);
		recorder = new CanvasRecorder(size);
	}

	@Override
	public void setFont(List<FontDescriptor> families, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean vertical) {
		super.setFont(families, size, bold, italic, underline, strikeThrough, vertical);
		recorder.addSetFont(families != null ? families : java.util.Collections.<FontDescriptor>emptyList(), size, bold, italic, underline, strikeThrough, vertical);
	}

	@Override
	public void drawText(Canvas canvas, int x, int y, char[] text, int offset, int length) {
		super.drawText(canvas, x, y, text, offset, length);
		if (length > 0) {
			recorder.addText(x, y, new String(text, offset, length));
		}
	}
}
