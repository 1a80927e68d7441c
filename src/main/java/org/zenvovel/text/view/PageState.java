package org.zenvovel.text.view;

import java.util.ArrayList;

/**
 * One page of the text view: its start and end cursors, the lines between them, the elements
 * placed from those lines, and what is known of its layout. splitIndex is the number of lines
 * of the first column in two-column layout (0 otherwise).
 */
public final class PageState {
	public final TextCursor start = new TextCursor();
	public final TextCursor end = new TextCursor();
	public final ArrayList<LineLayout> lines = new ArrayList<LineLayout>();
	public final PageElements elements = new PageElements();
	public int splitIndex;
	public ImageRect imageRect;
	private LayoutState myState = LayoutState.nothingToPaint;
	private int myColumnWidth;
	private int myHeight;
	private boolean myTwoColumns;

	public LayoutState getState() {
		return myState;
	}

	public void setState(LayoutState state) {
		myState = state;
	}

	/**
	 * Forgets the page: no cursors, lines or elements.
	 */
	public void clear() {
		start.reset();
		end.reset();
		lines.clear();
		elements.clear();
		splitIndex = 0;
		imageRect = null;
		myState = LayoutState.nothingToPaint;
	}

	/**
	 * Starts the page at the start of the paragraph.
	 */
	public void setCursor(ParagraphCursor paragraph) {
		start.setFrom(new TextCursor(paragraph));
		end.reset();
		lines.clear();
		elements.clear();
		myState = LayoutState.startIsKnown;
	}

	/**
	 * Starts the page at the position; an empty start takes its paragraphs from the end.
	 */
	public void moveStartCursor(int paragraphIndex, int elementIndex, int charIndex) {
		if (start.isEmpty()) {
			start.setFrom(end);
		}
		start.setParagraphIndex(paragraphIndex);
		start.setPosition(elementIndex, charIndex);
		end.reset();
		lines.clear();
		elements.clear();
		myState = LayoutState.startIsKnown;
	}

	/**
	 * Ends the page at the position; an empty end takes its paragraphs from the start.
	 */
	public void moveEndCursor(int paragraphIndex, int elementIndex, int charIndex) {
		if (end.isEmpty()) {
			end.setFrom(start);
		}
		end.setParagraphIndex(paragraphIndex);
		end.setPosition(elementIndex, charIndex);
		start.reset();
		lines.clear();
		elements.clear();
		myState = LayoutState.endIsKnown;
	}

	/**
	 * Sets the size of the text area; in two-column layout each column takes half the width.
	 * When the size changes, a laid-out page is laid out again from its start, or from its end
	 * when keepEnd is set (the page before the current one).
	 */
	public void prepare(int width, int height, boolean twoColumns, boolean keepEnd) {
		final int columnWidth = twoColumns ? width / 2 : width;
		if (columnWidth == myColumnWidth && height == myHeight && twoColumns == myTwoColumns) {
			return;
		}
		myColumnWidth = columnWidth;
		myHeight = height;
		myTwoColumns = twoColumns;
		if (myState != LayoutState.nothingToPaint) {
			lines.clear();
			if (keepEnd ? !end.isEmpty() : start.isEmpty()) {
				start.reset();
				myState = LayoutState.endIsKnown;
			} else {
				end.reset();
				myState = LayoutState.startIsKnown;
			}
		}
	}

	public boolean isMultiColumn() {
		return myTwoColumns;
	}

	/**
	 * Width of a column.
	 */
	public int getWidth() {
		return myColumnWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	/**
	 * A page with no visible line.
	 */
	public boolean isEmptyPage() {
		for (LineLayout line : lines) {
			if (line.visible) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Places cursor after the first count lines (the start of line count); empty when the page
	 * has no lines.
	 */
	public void findLineFromStart(TextCursor cursor, int count) {
		if (lines.isEmpty() || count <= 0) {
			cursor.reset();
			return;
		}
		final LineLayout line = lines.get(Math.min(count, lines.size()) - 1);
		cursor.setFrom(new TextCursor(line.cursor));
		cursor.setPosition(line.endElement, line.endOffset);
	}

	/**
	 * Places cursor at the start of the count-th line from the end; empty when the page has no
	 * lines.
	 */
	public void findLineFromEnd(TextCursor cursor, int count) {
		if (lines.isEmpty() || count <= 0) {
			cursor.reset();
			return;
		}
		final LineLayout line = lines.get(Math.max(0, lines.size() - count));
		cursor.setFrom(new TextCursor(line.cursor));
		cursor.setPosition(line.realStartElement, line.realStartOffset);
	}

	/**
	 * Places cursor at the start of the first line below percent of the page height.
	 */
	public void findPercentFromStart(TextCursor cursor, int percent) {
		if (lines.isEmpty()) {
			cursor.reset();
			return;
		}
		final int limit = myHeight * percent / 100;
		int height = 0;
		LineLayout previous = null;
		for (LineLayout line : lines) {
			height += line.heightAfter(previous) + line.descent + line.trailingGap;
			previous = line;
			if (height > limit) {
				cursor.setFrom(new TextCursor(line.cursor));
				cursor.setPosition(line.endElement, line.endOffset);
				return;
			}
		}
		cursor.setFrom(new TextCursor(previous.cursor));
		cursor.setPosition(previous.endElement, previous.endOffset);
	}

	/**
	 * Names the page's content for the bitmap cache: start, end and size. Null when either
	 * boundary is unknown.
	 */
	public String getKey() {
		if (start.isEmpty() || end.isEmpty()) {
			return null;
		}
		return start.getParagraphIndex() + ":" + start.getElementIndex() + ":" + start.getOffset() + "-" + end.getParagraphIndex() + ":" + end.getElementIndex() + ":" + end.getOffset() + "@" + myColumnWidth + "x" + myHeight + (myTwoColumns ? "c" : "");
	}
}
