package org.zenvovel.text.view;

import org.zenvovel.text.TextDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import position.TextPosition;
import textmodel.TextModel;

/**
 * One paragraph of a text model as layout elements, one for each element of the model's
 * paragraph, so that element indices are the model's (positions, bookmarks and search results
 * use them). Words where a search result starts are marked.
 */
public final class ParagraphCursor {
	public final int index;
	private final ParagraphCursorCache myCache;
	private final TextDatabase.BookText myModel;
	private final List<ParagraphElement> myElements;

	ParagraphCursor(ParagraphCursorCache cache, TextDatabase.BookText model, int index, List searchResults) {
		this.index = index;
		myCache = cache;
		myModel = model;
		final List<TextDatabase.ParagraphElement> source = index >= 0 && index < model.size ? model.readParagraph(index) : Collections.<TextDatabase.ParagraphElement>emptyList();
		myElements = new ArrayList<ParagraphElement>(source.size());
		for (TextDatabase.ParagraphElement element : source) {
			myElements.add(convert(element));
		}
		if (searchResults != null) {
			synchronized (searchResults) {
				for (Object result : searchResults) {
					final TextPosition position = (TextPosition) result;
					if (position.paragraphIndex == index && position.elementIndex >= 0 && position.elementIndex < myElements.size()) {
						final ParagraphElement element = myElements.get(position.elementIndex);
						if (element instanceof WordElement) {
							((WordElement) element).marked = true;
						}
					}
				}
			}
		}
	}

	private static ParagraphElement convert(TextDatabase.ParagraphElement element) {
		if (element instanceof TextDatabase.TextElement) {
			final TextDatabase.TextElement text = (TextDatabase.TextElement) element;
			return new WordElement(text.text, text.number);
		}
		if (element instanceof TextDatabase.ImageElement) {
			return new ImageElement((TextDatabase.ImageElement) element);
		}
		if (element instanceof TextDatabase.ControlElement) {
			final TextDatabase.ControlElement control = (TextDatabase.ControlElement) element;
			return new StyleElement(control.value, control.getType() == 6);
		}
		if (element instanceof TextDatabase.MapElement) {
			final Map properties = ((TextDatabase.MapElement) element).properties;
			final Object href = properties != null ? properties.get("href") : null;
			if (href != null) {
				return new StyleElement(String.valueOf(href));
			}
			return new ShapeElement(properties != null ? properties : Collections.emptyMap());
		}
		if (element instanceof TextDatabase.Sources) {
			final TextDatabase.Sources sources = (TextDatabase.Sources) element;
			return new BoxElement(sources.sources, sources.poster);
		}
		// A word start is where white space was: a space the line may break at. The model's
		// space stands for a no-break space character. A line break becomes a breakable space.
		if (element == TextDatabase.ParagraphElement.WORD_START || element == TextDatabase.ParagraphElement.LINE_BREAK) {
			return ParagraphElement.SPACE;
		}
		if (element == TextDatabase.ParagraphElement.SPACE) {
			return ParagraphElement.NB_SPACE;
		}
		if (element == TextDatabase.ParagraphElement.END_MARK) {
			return NoBreakElement.END_MARK;
		}
		return new AttachedElement(element);
	}

	public int getElementCount() {
		return myElements.size();
	}

	/**
	 * Null outside the paragraph.
	 */
	public ParagraphElement getElement(int elementIndex) {
		return elementIndex >= 0 && elementIndex < myElements.size() ? myElements.get(elementIndex) : null;
	}

	public boolean isFirst() {
		return index == 0;
	}

	public boolean isLast() {
		return index + 1 >= myModel.size;
	}

	/**
	 * A paragraph of the end-of-section kind closes a section; the next one starts a new page.
	 */
	public boolean isEndOfSection() {
		return index >= 0 && index < myModel.size && myModel.kindAt(index) == TextModel.KIND_END_OF_SECTION;
	}

	/**
	 * Null at the end of the text.
	 */
	public ParagraphCursor next() {
		return isLast() ? null : myCache.get(index + 1);
	}

	/**
	 * Null at the start of the text.
	 */
	public ParagraphCursor previous() {
		return isFirst() ? null : myCache.get(index - 1);
	}

	ParagraphCursorCache getCache() {
		return myCache;
	}
}
