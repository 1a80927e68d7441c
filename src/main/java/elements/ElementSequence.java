package elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvovel.text.TextDatabase;

/**
 * The contents of one paragraph of a text model, in reading order: runs of text and the other
 * paragraph elements (images, style controls, line breaks...). The text of all runs is kept in
 * one character buffer; an iterator hands each run out as a slice of it. Entry types, as
 * ElementIterator.getType reports them, are the constants below.
 */
public final class ElementSequence {
	public static final int TEXT = 1;
	public static final int IMAGE = 2;
	public static final int CONTROL = 3;
	public static final int STYLE = 4;
	public static final int SKIP = 5;
	public static final int LINE_BREAK = 6;
	public static final int BOOK_STATE = 7;
	public static final int MAP = 8;
	public static final int SOURCES = 9;

	private char[] myText = new char[16];
	private int myTextLength;
	private final List<Object> myEntries = new ArrayList<>();
	private final List<Integer> myTypes = new ArrayList<>();

	/**
	 * Appends a run of text; an empty run adds nothing.
	 */
	public void addText(CharSequence text) {
		final int length = text.length();
		if (length == 0) {
			return;
		}
		if (myTextLength + length > myText.length) {
			myText = Arrays.copyOf(myText, Math.max(myText.length * 2, myTextLength + length));
		}
		for (int i = 0; i < length; ++i) {
			myText[myTextLength + i] = text.charAt(i);
		}
		myEntries.add(new int[] {myTextLength, length});
		myTypes.add(TEXT);
		myTextLength += length;
	}

	/**
	 * Appends an element that is no text, with its entry type.
	 */
	public void addElement(int type, TextDatabase.ParagraphElement element) {
		if (type == TEXT) {
			throw new IllegalArgumentException("Text goes through addText");
		}
		myEntries.add(element);
		myTypes.add(type);
	}

	public int size() {
		return myEntries.size();
	}

	/**
	 * Characters in all text runs together.
	 */
	public int getTextLength() {
		return myTextLength;
	}

	/**
	 * All text runs joined, without the other elements.
	 */
	public String getText() {
		return new String(myText, 0, myTextLength);
	}

	public ElementIterator iterator() {
		return new ElementIterator();
	}

	/**
	 * Stands before the first entry; next moves to the following one and is false past the end.
	 */
	public final class ElementIterator {
		private int myIndex = -1;

		public boolean next() {
			if (myIndex < myEntries.size()) {
				++myIndex;
			}
			return myIndex < myEntries.size();
		}

		public int getType() {
			return myTypes.get(myIndex);
		}

		/**
		 * The buffer that holds the current text run; valid only for TEXT entries.
		 */
		public char[] getTextData() {
			return myText;
		}

		public int getTextOffset() {
			return ((int[]) myEntries.get(myIndex))[0];
		}

		public int getTextLength() {
			return ((int[]) myEntries.get(myIndex))[1];
		}

		/**
		 * The current element; null for a text run.
		 */
		public TextDatabase.ParagraphElement getElement() {
			final Object entry = myEntries.get(myIndex);
			return entry instanceof TextDatabase.ParagraphElement ? (TextDatabase.ParagraphElement) entry : null;
		}
	}
}
