package org.zenvovel.text.view;

/**
 * One element of a paragraph as the page view lays it out: a word, an image, a space, a style
 * change... The elements with no data of their own are the shared constants below, compared by
 * identity.
 */
public abstract class ParagraphElement {
	/**
	 * A space where the line may break; stretched in justified lines.
	 */
	public static final ParagraphElement SPACE = new Constant();
	/**
	 * A space that keeps the elements on both sides on one line.
	 */
	public static final ParagraphElement NB_SPACE = new Constant();
	/**
	 * Forbids a line break before the next element.
	 */
	public static final ParagraphElement NO_BREAK = new Constant();

	private static final class Constant extends ParagraphElement {
	}
}
