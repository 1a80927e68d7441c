package org.zenvovel.text.view;

/**
 * The link a piece of text belongs to: type 0 none, 1 a label inside the book, 2 an external
 * address; id is the label or the address.
 */
public final class Hyperlink {
	public static final Hyperlink NO_LINK = new Hyperlink((byte) 0, null);

	public final byte type;
	public final String id;

	Hyperlink(byte type, String id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * An href with a URI scheme (http:, mailto:...) is external; a bare label or "#label" is
	 * inside the book.
	 */
	static Hyperlink forHref(String href) {
		if (href == null || href.isEmpty()) {
			return NO_LINK;
		}
		final int colon = href.indexOf(':');
		if (colon > 0 && href.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			return new Hyperlink((byte) 2, href);
		}
		return new Hyperlink((byte) 1, href.startsWith("#") ? href.substring(1) : href);
	}
}
