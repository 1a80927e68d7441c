package app.textposition;

import java.util.Map;

/**
 * A media box of a page as a tappable area; data is its sources map.
 */
public final class CustomDataPosition extends RangePosition {
	public final Map data;

	public CustomDataPosition(int paragraphIndex, int elementIndex, Map data) {
		super(paragraphIndex, elementIndex, elementIndex);
		this.data = data;
	}
}
