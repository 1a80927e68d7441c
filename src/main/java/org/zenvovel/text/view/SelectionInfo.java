package org.zenvovel.text.view;

import android.graphics.Rect;

import app.textposition.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pages.PageBase;

/**
 * The selected text: its range, the bounds it covers on the page (one rect per column) and the
 * text itself.
 */
public final class SelectionInfo extends PageBase {
	public final List<Rect> rects;
	private final String myText;

	public SelectionInfo(Position start, Position end, List bounds, String text) {
		super(start, end);
		this.rects = Collections.unmodifiableList(new ArrayList<Rect>(bounds));
		myText = text;
	}

	public SelectionInfo(Position start, Position end, List firstColumn, List secondColumn, String text) {
		super(start, end);
		final List<Rect> rects = new ArrayList<Rect>(firstColumn);
		rects.addAll(secondColumn);
		this.rects = Collections.unmodifiableList(rects);
		myText = text;
	}

	@Override
	public String getText() {
		return myText;
	}
}
