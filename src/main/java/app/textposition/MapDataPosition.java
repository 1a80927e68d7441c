package app.textposition;

import java.util.Map;

/**
 * A shape of a page that carries a data map (such as a read-aloud message) as a tappable area.
 */
public final class MapDataPosition extends RangePosition {
	public final Map data;

	public MapDataPosition(int paragraphIndex, int elementIndex, Map data) {
		super(paragraphIndex, elementIndex, elementIndex);
		this.data = data;
	}
}
