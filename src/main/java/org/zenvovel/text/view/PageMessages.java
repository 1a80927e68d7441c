package org.zenvovel.text.view;

import app.zalnemex.R;

/**
 * String resource ids of the texts that stand for a page without words in a preview.
 */
public final class PageMessages {
	public static final int IMAGE_ONLY = R.string.page_image_only;
	public static final int BLANK = R.string.page_blank;

	private PageMessages() {
	}
}
