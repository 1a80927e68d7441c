package textmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elements.ElementSequence;
import org.vimgadgets.linebreak.LineBreaker;
import position.TextPosition;

/**
 * One text model of an opened book (the main text, or another body such as the notes): its
 * paragraphs in reading order, each with a kind and the text length of the model up to its end.
 * The book's reader fills it through addParagraph; TextProvider serves it.
 */
public final class TextModel {
	/**
	 * Paragraph kinds. END_OF_SECTION closes a section (a chapter, an ePub document); the page
	 * view splits the text into sections at paragraphs of this kind. In a book of fixed pages each
	 * TEXT paragraph is one page.
	 */
	public static final byte KIND_TEXT = 0;
	public static final byte KIND_TITLE = 1;
	public static final byte KIND_EMPTY_LINE = 2;
	public static final byte KIND_END_OF_SECTION = 5;

	private final String myName;
	private final String myLanguage;
	private final List<ElementSequence> myParagraphs = new ArrayList<>();
	private byte[] myKinds = new byte[64];
	private int[] myLengths = new int[64];

	/**
	 * name is null for the main model; language is the language tag of the text, or null.
	 */
	public TextModel(String name, String language) {
		myName = name;
		myLanguage = language;
	}

	public synchronized void addParagraph(byte kind, ElementSequence paragraph) {
		final int index = myParagraphs.size();
		if (index == myKinds.length) {
			myKinds = Arrays.copyOf(myKinds, index * 2);
			myLengths = Arrays.copyOf(myLengths, index * 2);
		}
		myKinds[index] = kind;
		myLengths[index] = (index > 0 ? myLengths[index - 1] : 0) + paragraph.getTextLength();
		myParagraphs.add(paragraph);
	}

	public String getName() {
		return myName;
	}

	/**
	 * The language tag of the text, which the line breaker is made for; null when unknown.
	 */
	public String getLanguage() {
		return myLanguage;
	}

	public synchronized int getParagraphCount() {
		return myParagraphs.size();
	}

	public synchronized byte[] getKinds() {
		return Arrays.copyOf(myKinds, myParagraphs.size());
	}

	/**
	 * For each paragraph, the characters of text from the model's start to the paragraph's end;
	 * so the values ascend, and an empty paragraph repeats the value before it.
	 */
	public synchronized int[] getLengths() {
		return Arrays.copyOf(myLengths, myParagraphs.size());
	}

	public synchronized ElementSequence getParagraph(int index) {
		return myParagraphs.get(index);
	}

	/**
	 * Every occurrence of text, in reading order, as the position of its first character: the
	 * paragraph, the element of the paragraph as TextProvider's para rows number them (text split
	 * into words at the line breaker's opportunities, WORD_START and SPACE rows between them) and
	 * the character in that element. An occurrence starting on white space points at the next
	 * word.
	 */
	public List<TextPosition> search(String text, boolean ignoreCase) {
		final List<TextPosition> result = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		final int count = getParagraphCount();
		for (int p = 0; p < count; ++p) {
			final ElementSequence paragraph = getParagraph(p);
			final String content = paragraph.getText();
			List<int[]> pieces = null;
			for (int offset = 0; offset + text.length() <= content.length(); ++offset) {
				if (!content.regionMatches(ignoreCase, offset, text, 0, text.length())) {
					continue;
				}
				if (pieces == null) {
					pieces = textPieces(paragraph);
				}
				for (int[] piece : pieces) {
					if (offset < piece[1] + piece[2]) {
						result.add(new TextPosition(p, piece[0], Math.max(0, offset - piece[1])));
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The text elements that the para rows of the paragraph hold, as {row, first character,
	 * length}, counting the rows the way ParagraphElementCursor makes them.
	 */
	private List<int[]> textPieces(ElementSequence paragraph) {
		final List<int[]> pieces = new ArrayList<>();
		final LineBreaker lineBreaker = new LineBreaker(myLanguage);
		int rows = 0;
		int number = 0;
		final ElementSequence.ElementIterator iterator = paragraph.iterator();
		while (iterator.next()) {
			if (iterator.getType() != ElementSequence.TEXT) {
				++rows;
				continue;
			}
			final char[] str = iterator.getTextData();
			final int start = iterator.getTextOffset();
			final int len = iterator.getTextLength();
			final byte[] breaks = new byte[len];
			lineBreaker.a(str, start, len, breaks);
			int offset = 0;
			int state = 0;
			char prev = 0, prev2 = 0;
			for (int i = 0; i < len; ++i) {
				final char c = str[start + i];
				if (Character.isWhitespace(c)) {
					if (i > 0 && state == 0) {
						pieces.add(new int[] {rows++, number + offset, i - offset});
					}
					state = 1;
				} else if (Character.isSpaceChar(c)) {
					if (i > 0 && state == 0) {
						pieces.add(new int[] {rows++, number + offset, i - offset});
					}
					++rows;
					if (state != 1) {
						state = 2;
					}
				} else {
					if (state == 0) {
						boolean canBreak = false;
						if (i > 0 && (breaks[i - 1] == LineBreaker.MUSTBREAK || breaks[i - 1] == LineBreaker.ALLOWBREAK)) {
							canBreak = !(prev == '\u201C' && (i == 1 || Character.isWhitespace(prev2)
								|| Character.isSpaceChar(prev2) || prev2 == '(' || prev2 == '[' || prev2 == '{'))
								&& prev != '-' && i != offset;
						}
						if (canBreak) {
							pieces.add(new int[] {rows++, number + offset, i - offset});
							offset = i;
						}
					} else if (state == 1) {
						++rows;
						offset = i;
					} else {
						offset = i;
					}
					state = 0;
				}
				prev2 = prev;
				prev = c;
			}
			if (len > 0) {
				if (state == 0) {
					pieces.add(new int[] {rows++, number + offset, len - offset});
				} else {
					++rows;
				}
			}
			number += len;
		}
		return pieces;
	}
}
