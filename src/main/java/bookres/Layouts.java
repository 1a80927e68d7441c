package bookres;

import app.zalnemex.R;

/**
 * Layouts of the item list editor (R.layout).
 */
public final class Layouts {
	public static int itemListEditor = R.layout.item_list_editor;
	public static int itemListEditorItem = R.layout.item_list_editor_item;
	public static int itemEditDialog = R.layout.item_edit_dialog;
}
