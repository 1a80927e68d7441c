package ttscommon;

import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.text.TextDatabase;

/**
 * A text that the read-aloud service speaks in place of the book open in the reader: its
 * paragraphs, the paragraph to start at, its table of contents and the book it belongs to.
 * Registered with TtsEngineLookup by whoever serves the text.
 */
public interface TextModel {
	int size();

	List<TextDatabase.ParagraphElement> getParagraph(int index);

	/**
	 * The paragraph that reading starts at.
	 */
	int getParagraphIndex();

	/**
	 * The table of contents, or null when the text has none.
	 */
	toc.TextModel getContents();

	Book getBook();

	/**
	 * Reading has ended: the model frees what it holds.
	 */
	void close();
}
