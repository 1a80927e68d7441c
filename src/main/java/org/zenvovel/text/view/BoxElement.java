package org.zenvovel.text.view;

import java.util.Map;

/**
 * A framed box standing for embedded media (the model's sources element): the page view draws
 * an outlined rectangle, and a tap on it hands the sources on.
 */
public final class BoxElement extends ParagraphElement {
	public final Map sources;
	public final String poster;

	BoxElement(Map sources, String poster) {
		this.sources = sources;
		this.poster = poster;
	}
}
