package org.zenvovel.text.view;

import org.zenvovel.text.TextDatabase;

/**
 * An image of a paragraph. path is the model's image reference (the JSON FileImage reads);
 * a page image fills a page of its own.
 */
public final class ImageElement extends ParagraphElement {
	public final String path;
	public final TextDatabase.ImageElement.ImageKind kind;
	final TextDatabase.ImageElement source;
	/**
	 * The image's own size in pixels, read once by DrawState; -1 until then, 0 when the image
	 * cannot be read.
	 */
	int width = -1;
	int height = -1;

	ImageElement(TextDatabase.ImageElement source) {
		this.source = source;
		this.path = source.path;
		this.kind = source.kind;
	}
}
