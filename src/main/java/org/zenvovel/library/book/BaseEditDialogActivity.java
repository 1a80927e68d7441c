package org.zenvovel.library.book;

import java.util.Collection;

/**
 * Base of the dialogs that edit one list of a book (authors, tags, series): a window title, the
 * text of the add row and add dialog, the label of the edit field, and the values offered as
 * suggestions; the list handling is ItemListEditorActivity's.
 */
public abstract class BaseEditDialogActivity extends ItemListEditorActivity {
	protected abstract int getTitleResId();

	protected abstract int getMessageResId();

	protected abstract int getHintResId();

	/** The values known in the library, offered while typing. */
	protected abstract Collection currentValues();

	/** Opens the edit dialog for an item, or for a new one when item is null. */
	protected void showEditItem(Object item) {
		super.showEditDialog(item);
	}

	@Override
	protected final int getWindowTitleRes() {
		return getTitleResId();
	}

	@Override
	protected final int getAddTitleRes() {
		return getMessageResId();
	}

	@Override
	protected final int getEditTitleRes() {
		return getHintResId();
	}

	@Override
	protected final Collection getSuggestions() {
		return currentValues();
	}

	@Override
	protected void showEditDialog(Object oldItem) {
		showEditItem(oldItem);
	}
}
