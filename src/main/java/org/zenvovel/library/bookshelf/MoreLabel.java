package org.zenvovel.library.bookshelf;

import android.content.Context;

import app.zalnemex.R;

/**
 * The label of the action that opens all books of a shelf group.
 */
final class MoreLabel {
	private MoreLabel() {
	}

	static CharSequence get(Context context) {
		return context.getText(R.string.shelf_show_all);
	}
}
