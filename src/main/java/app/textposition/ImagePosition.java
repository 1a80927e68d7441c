package app.textposition;

import org.zenvovel.text.view.ImageElement;

/**
 * An image of a page as a tappable area.
 */
public final class ImagePosition extends RangePosition {
	public final ImageElement image;

	public ImagePosition(int paragraphIndex, int elementIndex, ImageElement image) {
		super(paragraphIndex, elementIndex, elementIndex);
		this.image = image;
	}
}
