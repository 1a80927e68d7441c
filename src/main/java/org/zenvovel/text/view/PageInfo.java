package org.zenvovel.text.view;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the current selection lies on the screen: all its rectangles (regions) and, in the
 * two-column view, the rectangles of each column (start: left column, end: right column; useRange
 * is then set). The selection itself is kept for the popup's actions.
 */
public final class PageInfo {
	public final SelectionInfo selection;
	public final boolean useRange;
	public final List<Rect> start;
	public final List<Rect> end;
	public final List<Rect> regions;

	public PageInfo(SelectionInfo selection, boolean twoColumns, int width) {
		this.selection = selection;
		this.regions = selection.rects;
		this.start = new ArrayList<>();
		this.end = new ArrayList<>();
		for (Rect rect : selection.rects) {
			if (rect.centerX() < width / 2) {
				start.add(rect);
			} else {
				end.add(rect);
			}
		}
		this.useRange = twoColumns;
	}
}
