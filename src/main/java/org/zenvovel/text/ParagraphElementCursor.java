/*
 * Flattens an ElementSequence into a list of paragraph elements and exposes it as an Android
 * cursor with the columns type, text and number. The constructor walks the entries once through
 * addEntries, which cuts each text run into TextElement pieces separated by WORD_START and SPACE
 * markers and adds other entries unchanged, except type 10, which is dropped. The getters read the
 * element at the cursor's current position and encode its fields into integer and string columns
 * using the type codes of TextDatabase.ParagraphElement.
 */
package org.zenvovel.text;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;

import elements.ElementSequence;
import org.json.simple.JSONValue;

import org.vimgadgets.linebreak.LineBreaker;

public class ParagraphElementCursor extends AbstractCursor {
	private final Context context;
	private final LineBreaker lineBreaker;
	private final ArrayList elements = new ArrayList();

	ParagraphElementCursor(Context context, ElementSequence entries, String language) {
		this.context = context;
		lineBreaker = new LineBreaker(language);
		addEntries(entries);
	}

	private void addText(char[] str, int start, int len, int number) {
		elements.add(new TextDatabase.TextElement(new String(str, start, len), number));
	}

	private void addBreakableText(char[] str, int start, int len, int number) {
		if(len == 0)
			return;
		final byte[] breaks = new byte[len];
		// The breaks array has one byte per character and is read below at index i - 1, compared
		// against MUSTBREAK and ALLOWBREAK.
		lineBreaker.a(str, start, len, breaks);
		int offset = 0;
		// state is 0 inside a text piece, 1 after a whitespace character and 2 after a space
		// character that is not whitespace, such as a no-break space. Example with number 0 and no
		// break inside the words: "ab cd" yields TextElement("ab", 0), WORD_START, then
		// TextElement("cd", 3) at the end.
		int state = 0;
		char prev = 0, prev2 = 0;
		for(int i = 0; i < len; ++i) {
			char c = str[start + i];
			if (Character.isWhitespace(c)) {
				if (i > 0 && state == 0)
					addText(str, start + offset, i - offset, number + offset);
				state = 1;
			} else if (Character.isSpaceChar(c)) {
				if (i > 0 && state == 0)
					addText(str, start + offset, i - offset, number + offset);
				elements.add(TextDatabase.ParagraphElement.SPACE);
				if (state != 1)
					state = 2;
			} else {
				boolean canBreak = false;
				switch (state) {
					case 0:
						if (i > 0) {
							byte lb = breaks[i - 1];
							if (lb == LineBreaker.MUSTBREAK || lb == LineBreaker.ALLOWBREAK) {
								// potential line break opportunity
								canBreak = true;
								if (prev == '“' && (i == 1 || Character.isWhitespace(prev2)
										|| Character.isSpaceChar(prev2) || prev2 == '(' || prev2 == '[' || prev2 == '{'))
									// no break after an opening quote that starts the text or follows a space or bracket
									canBreak = false;
								if (prev == '-' || i == offset)
									// no break after a hyphen or at the start of the current piece
									canBreak = false;
							}
						}
						if (canBreak) {
							addText(str, start + offset, i - offset, number + offset);
							offset = i;
						}
						state = 0;
						break;
					// The first non-blank character after whitespace starts both a new word and a
					// new piece.
					case 1:
						elements.add(TextDatabase.ParagraphElement.WORD_START);
						offset = i;
						break;
					// After a no-break space the piece restarts without a WORD_START marker.
					case 2:
						offset = i;
				}
				state = 0;
			}
			prev2 = prev;
			prev = c;
		}
		// Flushes the last piece; trailing whitespace ends with a WORD_START, and a trailing
		// no-break space adds one more SPACE after the one added in the loop.
		switch (state) {
			case 0:
				addText(str, start + offset, len - offset, number + offset);
				break;
			case 1:
				elements.add(TextDatabase.ParagraphElement.WORD_START);
				break;
			case 2:
				elements.add(TextDatabase.ParagraphElement.SPACE);
		}
	}

	void addEntries(ElementSequence entries) {
		ElementSequence.ElementIterator iterator = entries.iterator();
		// number is the running character count over text entries only, so each TextElement
		// carries its offset within the paragraph's text; other entries do not advance it.
		int number = 0;

		while(iterator.next()) {
			switch(iterator.getType()) {
			case 1:
				addBreakableText(iterator.getTextData(), iterator.getTextOffset(), iterator.getTextLength(), number);
				number += iterator.getTextLength();
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				elements.add(iterator.getElement());
				break;
			case 10:
			}
		}

	}

	@Override
	public String[] getColumnNames() {
		return new String[]{"type", "text", "number"};
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public double getDouble(int column) {
		return 0.0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		// Column 2 packs payloads into one int: an image gives its number plus its kind code
		// shifted left 16, so number 5 of kind cover (code 1) is 65541; a style gives major
		// shifted left 8 plus minor, so 3 and 4 give 772. Column 1 and types without a payload
		// give 0.
		TextDatabase.ParagraphElement elementAt = (TextDatabase.ParagraphElement) elements.get(getPosition());
		switch (column) {
			case 0:
				return elementAt.getType();
			case 2:
				switch (elementAt.getType()) {
					case 0:
						return ((TextDatabase.TextElement) elementAt).number;
					case 1:
						TextDatabase.ImageElement image = (TextDatabase.ImageElement) elementAt;
						return image.number + (image.kind.code << 16);
					case 4:
						return ((TextDatabase.SkipElement) elementAt).value;
					case 7:
						TextDatabase.StyleElement st = (TextDatabase.StyleElement) elementAt;
						return (st.major << 8) + st.minor;
					case 6:
					case 8:
						return ((TextDatabase.ControlElement) elementAt).value;
				}
		}
		return 0;
	}

	@Override
	public long getLong(int column) {
		return getInt(column);
	}

	@Override
	public short getShort(int column) {
		return (short) getInt(column);
	}

	@Override
	public String getString(int column) {
		// Only column 1 carries a string; maps, book state and sources are written as JSON text.
		if (column != 1)
			return null;
		TextDatabase.ParagraphElement thisElement = (TextDatabase.ParagraphElement) elements.get(getPosition());
		switch (thisElement.getType()) {
			case 0:
				return ((TextDatabase.TextElement) thisElement).text;
			case 1:
				return ((TextDatabase.ImageElement) thisElement).path;
			case 7:
				return ((TextDatabase.StyleElement) thisElement).text;
			case 9:
				return ((BookState) thisElement).toJson();
			case 11:
				return JSONValue.toJSONString(((TextDatabase.MapElement) thisElement).properties);
			case 12:
				return ((TextDatabase.Sources) thisElement).toJson();
			default:
				return null;
		}
	}

	@Override
	public int getType(int column) {
		switch (column) {
			case 0:
				return Cursor.FIELD_TYPE_INTEGER;
			case 1:
				return Cursor.FIELD_TYPE_STRING;
			case 2:
				return Cursor.FIELD_TYPE_INTEGER;
			default:
				return Cursor.FIELD_TYPE_NULL;
		}
	}

	@Override
	public boolean isNull(int column) {
		return false;
	}
}
