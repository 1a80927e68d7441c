package org.zenvovel.text.view;

import text.PositionSource;

/**
 * The range the reader asked to see marked (a search hit or a jump target), in the view's
 * highlighting colours.
 */
final class RangeHighlight extends Highlight {
	private final TextPageView myView;

	RangeHighlight(TextPageView view, PositionSource start, PositionSource end) {
		super(start, end);
		myView = view;
	}

	@Override
	public long getBackgroundColor() {
		return myView.getHighlightingColor();
	}

	@Override
	public long getTextColor() {
		return myView.getHighlightingForegroundColor();
	}
}
