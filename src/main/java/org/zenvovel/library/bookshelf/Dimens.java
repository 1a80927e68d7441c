package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

/**
 * Dimensions of the shelf list (R.dimen).
 */
public abstract class Dimens {
	public static int coverSpacing = R.dimen.shelf_cover_spacing;
	public static int itemSpacing = R.dimen.shelf_item_spacing;
}
