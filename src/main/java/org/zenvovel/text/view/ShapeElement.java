package org.zenvovel.text.view;

import java.util.Map;

/**
 * A drawn shape described by a property map of the model (a map element that is no link
 * target), such as a rule or a frame; "shape" names it ("line" or a frame by default).
 */
public final class ShapeElement extends ParagraphElement {
	public final Map properties;

	ShapeElement(Map properties) {
		this.properties = properties;
	}

	/**
	 * "line" draws a horizontal rule through the middle; anything else a frame.
	 */
	public boolean isLine() {
		return "line".equals(properties.get("shape"));
	}
}
