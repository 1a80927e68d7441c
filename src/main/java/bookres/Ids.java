package bookres;

import app.zalnemex.R;

/**
 * View ids of the item list editor (R.id).
 */
public final class Ids {
	public static int title = R.id.ile_title;
	public static int itemsSection = R.id.ile_items_section;
	public static int addItem = R.id.ile_add_item;
	public static int addItemText = R.id.ile_add_item_text;
	public static int itemText = R.id.ile_item_text;
	public static int removeItem = R.id.ile_remove_item;
}
