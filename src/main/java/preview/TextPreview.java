package preview;

import org.zenvovel.text.view.ImageElement;
import org.zenvovel.text.view.ParagraphElement;
import org.zenvovel.text.view.TextCursor;
import org.zenvovel.text.view.WordElement;

import pages.PageBase;

/**
 * The text from a cursor on, up to a number of elements (words and images), stopping at the end
 * of the section or of the text. complete is set when that end was reached within the limit;
 * otherwise the preview was cut at the limit and truncated is set.
 */
public final class TextPreview extends PageBase {
	public final boolean truncated;
	public final boolean complete;
	private final String myText;

	private TextPreview(TextCursor start, TextCursor end, String text, boolean complete) {
		super(start, end);
		myText = text;
		this.complete = complete;
		this.truncated = !complete;
	}

	public static TextPreview build(TextCursor from, int limit) {
		final TextCursor cursor = new TextCursor(from);
		final StringBuilder text = new StringBuilder();
		int count = 0;
		boolean complete = false;
		while (true) {
			if (cursor.isEmpty()) {
				complete = true;
				break;
			}
			if (cursor.isAtParagraphEnd()) {
				// A section end met before any word is the end of the section before the start.
				if (cursor.getParagraph().isEndOfSection() && count > 0 || !cursor.moveToNextParagraph()) {
					complete = true;
					break;
				}
				if (text.length() > 0) {
					text.append('\n');
				}
				continue;
			}
			final ParagraphElement element = cursor.currentElement();
			if (element == ParagraphElement.SPACE || element == ParagraphElement.NB_SPACE) {
				final int length = text.length();
				if (length > 0 && !Character.isWhitespace(text.charAt(length - 1))) {
					text.append(' ');
				}
			} else if (element instanceof WordElement || element instanceof ImageElement) {
				if (count >= limit) {
					break;
				}
				count++;
				if (element instanceof WordElement) {
					text.append(((WordElement) element).text);
				}
			}
			if (!cursor.stepForward()) {
				complete = true;
				break;
			}
		}
		return new TextPreview(from, cursor, text.toString(), complete);
	}

	@Override
	public String getText() {
		return myText;
	}
}
