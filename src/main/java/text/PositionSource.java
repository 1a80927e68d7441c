package text;

/**
 * A place in a book's text read as paragraph, element (word) inside the paragraph and character
 * inside the element. For page books (DjVu, PDF) the paragraph is the page and the element the
 * offset on it. position.TextPosition is the fixed form.
 */
public interface PositionSource {
	int getParagraphIndex();

	int getElementIndex();

	int getCharIndex();
}
