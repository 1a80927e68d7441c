package app.textposition;

import org.zenvovel.text.view.Hyperlink;

/**
 * The words of one link as a tappable area; hyperlink tells where it leads.
 */
public final class ElementPosition extends RangePosition {
	public final Hyperlink hyperlink;

	public ElementPosition(int paragraphIndex, int startElementIndex, int endElementIndex, Hyperlink hyperlink) {
		super(paragraphIndex, startElementIndex, endElementIndex);
		this.hyperlink = hyperlink;
	}
}
