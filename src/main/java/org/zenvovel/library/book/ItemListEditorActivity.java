/*
 * Lets the user edit a list of items that subclasses load, parse, format and save: the list shows
 * in a ListView, the add row and row clicks open a text dialog, and each row has a remove control.
 * Edits go to the working copy in items, while originalItems keeps the loaded snapshot. The Save
 * button is enabled only while the two lists differ, and saving passes subclasses a read-only view
 * of the working copy before finishing. Cancel finishes without saving. Titles, suggestions and
 * the text-to-item conversion come from the abstract methods.
 */
package org.zenvovel.library.book;

import util.ViewFinder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bookres.Ids;
import bookres.Layouts;
import bookres.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public abstract class ItemListEditorActivity extends org.zenvovel.common.OrientedLocalizedActivity {
	private ItemAdapter adapter;
	/**
	 * Snapshot of the loaded items, filled only in onCreate; it is compared with items element by
	 * element, in order, to decide whether Save is enabled.
	 */
	private final List originalItems = new ArrayList();
	protected final List items = new ArrayList();

	@Override
	protected int layoutId() {
		return Layouts.itemListEditor;
	}

	private void setListAdapter(ItemAdapter listAdapter) {
		final android.widget.ListView list = findViewById(android.R.id.list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(listAdapter);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle(getWindowTitleRes());

		List loadedItems = loadItems();
		// A null load means there is nothing to edit, so the activity closes before any view is
		// wired up.
		if (loadedItems == null) {
			finish();
			return;
		}

		originalItems.addAll(loadedItems);
		items.addAll(loadedItems);

		adapter = new ItemAdapter();
		setListAdapter(adapter);

		View addView = ViewFinder.find(this, Ids.addItem);
		((TextView) ViewFinder.find(addView, Ids.addItemText))
			.setText(getAddTitleRes());
		addView.setOnClickListener(v -> onAddClick(v));

		Button cancelButton = (Button) ViewFinder.find(this, org.zenvovel.common.ResourceIdsA.idFirst);
		cancelButton.setAllCaps(false);
		cancelButton.setLetterSpacing(0);
		cancelButton.setOnClickListener(v -> onCancelClicked(v));

		Button saveButton = (Button) ViewFinder.find(this, org.zenvovel.common.ResourceIdsA.idSecond);
		saveButton.setAllCaps(false);
		saveButton.setLetterSpacing(0);
		saveButton.setText(Strings.saveButtonText);
		saveButton.setOnClickListener(v -> onSaveClicked(v));
		// Runs once here so Save starts disabled, because the lists are still equal, and the items
		// section starts hidden if the list is empty.
		updateButtons();
	}

	@Override
	public void setTitle(int titleRes) {
		super.setTitle(titleRes);
		((TextView) ViewFinder.find(this, Ids.title)).setText(titleRes);
	}

	private void onAddClick(View view) {
		showEditDialog(null);
	}

	/**
	 * Returns the first index whose entry isSameItem as item, skipping ignoredIndex; pass -1 to
	 * check every entry.
	 */
	private int findDuplicateIndex(Object item, int ignoredIndex) {
		for (int i = 0; i < items.size(); ++i) {
			if (i != ignoredIndex && isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns false only to keep the edit dialog open: a null item, or an oldItem that is no
	 * longer in the list. Adding a duplicate returns true without adding it. Editing an entry into
	 * a value that matches another entry removes the edited entry instead, so with [a, b], editing
	 * a to b leaves [b].
	 */
	protected final boolean replaceItem(Object item, Object oldItem) {
		if (item == null) {
			return false;
		}
		if (item.equals(oldItem)) {
			return true;
		}
		if (oldItem == null) {
			if (findDuplicateIndex(item, -1) == -1) {
				items.add(item);
				onItemsChanged();
			}
			return true;
		}
		int oldIndex = items.indexOf(oldItem);
		if (oldIndex == -1) {
			return false;
		}
		if (findDuplicateIndex(item, oldIndex) != -1) {
			items.remove(oldIndex);
		} else {
			items.set(oldIndex, item);
		}
		onItemsChanged();
		return true;
	}

	/**
	 * Duplicate test used by findDuplicateIndex; subclasses can override it to widen what counts
	 * as the same item.
	 */
	protected boolean isSameItem(Object first, Object second) {
		return first.equals(second);
	}

	private void onItemsChanged() {
		adapter.notifyDataSetChanged();
		updateButtons();
	}

	/**
	 * Save state comes from List.equals, so a reorder enables Save and restoring the exact
	 * original list disables it again.
	 */
	private void updateButtons() {
		ViewFinder.find(this, org.zenvovel.common.ResourceIdsA.idSecond)
			.setEnabled(!items.equals(originalItems));
		ViewFinder.find(this, Ids.itemsSection)
			.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void onCancelClicked(View view) {
		finish();
	}

	private void onSaveClicked(View view) {
		saveItems(Collections.unmodifiableList(items));
		finish();
	}

	protected abstract int getWindowTitleRes();

	protected abstract int getAddTitleRes();

	protected abstract int getEditTitleRes();

	protected abstract List loadItems();

	protected abstract void saveItems(List items);

	protected abstract Object parseItem(String value);

	protected abstract String itemToText(Object item);

	protected abstract Collection getSuggestions();

	/**
	 * A null oldItem means add, otherwise edit. The buttons get null listeners here because the
	 * positive click is rebound once the dialog is shown.
	 */
	protected void showEditDialog(Object oldItem) {
		View dialogView = getLayoutInflater().inflate(Layouts.itemEditDialog, null);
		AutoCompleteTextView input = BookDialogs.setupSearchField(
			dialogView,
			oldItem == null ? getAddTitleRes() : getEditTitleRes()
		);

		androidx.appcompat.app.AlertDialog.Builder builder =
			new org.zenvovel.md.MonochromeDialogBuilder(this)
				.setCancelable(false)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(d -> onEditDialogShown(
			dialog,
			input,
			oldItem,
			d
		));
		dialog.show();
	}

	private void onEditDialogShown(AlertDialog dialog,
		AutoCompleteTextView view, Object itemToReplace, DialogInterface dialogInterface) {
		BookDialogs.setupDialogInput(this, dialog, view);

		if (itemToReplace != null) {
			String text = itemToText(itemToReplace);
			view.setText(text);
			view.setSelection(text.length());
		}

		// The TreeSet sorts the suggestions and drops duplicates before they reach the adapter.
		view.setAdapter(new ArrayAdapter<String>(this,
			android.R.layout.simple_dropdown_item_1line,
			new ArrayList<String>(new TreeSet<String>(getSuggestions()))));

		Runnable commit = () -> commitInput(view, itemToReplace, dialog);
		// Replacing the default handler means the dialog is dismissed only when the input is
		// accepted. getButton needs a shown dialog, which is why this runs from the show listener.
		dialog.getButton(dialog.BUTTON_POSITIVE).setOnClickListener(v -> commit.run());
		// Returns true for every editor action, so all of them are consumed; only Done commits.
		view.setOnEditorActionListener((tv, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				commit.run();
			}
			return true;
		});
	}

	private void commitInput(AutoCompleteTextView view, Object itemToReplace,
		AlertDialog dialog) {
		if (applyInput(view.getText().toString(), itemToReplace)) {
			dialog.dismiss();
		}
	}

	private boolean applyInput(String input, Object oldItem) {
		if (input == null) {
			return false;
		}
		// Trims and collapses whitespace runs, so "  New \t York " becomes "New York". Blank input
		// returns false and keeps the dialog open.
		String value = input.trim().replaceAll("\\s+", " ");
		if (value.isEmpty()) {
			return false;
		}
		Object item = parseItem(value);
		if (item == null) {
			return false;
		}
		return replaceItem(item, oldItem);
	}

	/**
	 * Refreshes the list and buttons of host; the adapter calls it after a row is removed.
	 */
	static void notifyItemsChanged(ItemListEditorActivity host) {
		host.onItemsChanged();
	}

	private final class ItemAdapter extends BaseAdapter
		implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift after a removal.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(Layouts.itemListEditorItem, parent, false);
			}
			Object item = getItem(position);
			((TextView) ViewFinder.find(rowView, Ids.itemText)).setText(itemToText(item));
			// The listener is rebound on every bind because recycled rows show other positions.
			// Removal is by value and takes the first equal entry.
			ViewFinder.find(rowView, Ids.removeItem).setOnClickListener(v -> removeItem(item, v));
			return rowView;
		}

		private void removeItem(Object item, View view) {
			items.remove(item);
			ItemListEditorActivity.notifyItemsChanged(ItemListEditorActivity.this);
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			showEditDialog(getItem(position));
		}
	}
}
