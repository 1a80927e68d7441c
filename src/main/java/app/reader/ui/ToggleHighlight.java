package app.reader.ui;

import app.textposition.RangePosition;

import model.FixedPosition;

import org.zenvovel.text.view.Highlight;
import org.zenvovel.text.view.TextPageView;

/**
 * The outline over a tapped link or box while it is pressed; drawn over the page, not into it.
 */
final class ToggleHighlight extends Highlight implements Highlight.Decoration {
	private final TextPageView myView;

	ToggleHighlight(TextPageView view, RangePosition range) {
		super(new FixedPosition(range.paragraphIndex, range.startElementIndex, 0),
			new FixedPosition(range.paragraphIndex, range.endElementIndex, Integer.MAX_VALUE));
		myView = view;
	}

	@Override
	public long getBorderColor() {
		return myView.getHighlightingColor();
	}
}
