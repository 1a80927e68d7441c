package org.zenvovel.text.view;

import org.zenvovel.image.FileImage;

import android.graphics.RectF;

/**
 * The one page image a page shows: the book's id, the image file of the model, the placed
 * element and the image's bounds on the page.
 */
public final class ImageRect {
	public final String id;
	public final FileImage image;
	public final PositionedElement position;
	public final RectF bounds;

	public ImageRect(String id, FileImage image, PositionedElement position, RectF bounds) {
		this.id = id;
		this.image = image;
		this.position = position;
		this.bounds = bounds;
	}
}
