/*
 * Single-choice list dialog for an ExtendedListPreference in which entries whose value is in
 * disabledEntries can't be picked. Tapping an enabled entry records its index, reports a positive
 * click and dismisses the dialog. That leads to onDialogClosed(true), which stores the entry's
 * value if the change listener accepts it. Cancel or an outside dismissal stores nothing.
 */
package org.zenvovel.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import resources.Layouts;

public class ExtendedListPreferenceDialog extends PreferenceDialogFragmentCompat {
	/**
	 * Index of the tapped entry; it stays -1 until an enabled entry is tapped, and -1 makes
	 * onDialogClosed store nothing.
	 */
	private int selectedIndex = -1;
	
	private class ExtendedListAdapter extends ArrayAdapter {
		public ExtendedListAdapter(Context context, CharSequence[] items) {
			super(context, Layouts.extendedListItem, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
			view.setEnabled(true);
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Any failure, such as a position past the entry values or a preference of another
			// type, counts as enabled.
			try {
				final ExtendedListPreference preference = (ExtendedListPreference) getPreference();
				final String value = preference.getEntryValues()[position].toString();
				return !preference.disabledEntries.contains(value);
			} catch (Exception e) {
				return true;
			}
		}
	}

	private void onItemChosen(ExtendedListAdapter adapter, DialogInterface dialog, int which) {
		// Taps on disabled entries do nothing and leave the dialog open.
		if (adapter.isEnabled(which)) {
			selectedIndex = which;
			// Reporting the positive button marks the result as positive, so the dismissal then
			// calls onDialogClosed(true).
			onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			dialog.dismiss();
		}
	}

	public static ExtendedListPreferenceDialog newInstance(String key) {
		final ExtendedListPreferenceDialog fragment = new ExtendedListPreferenceDialog();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ExtendedListPreference preference = (ExtendedListPreference) getPreference();
		// This local shadows the field and only chooses the pre-checked row; findIndexOfValue
		// gives -1 for a value not among the entries, so no row is checked.
		final int selectedIndex = preference.findIndexOfValue(preference.getValue());
		final ExtendedListAdapter adapter = new ExtendedListAdapter(requireContext(), preference.getEntries());
		return new AlertDialog.Builder(requireContext())
			.setTitle(preference.getDialogTitle())
			.setSingleChoiceItems(adapter, selectedIndex, (dialog, index) -> ExtendedListPreferenceDialog.this.onItemChosen(adapter, dialog, index))
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult && selectedIndex >= 0) {
			final ExtendedListPreference preference = (ExtendedListPreference) getPreference();
			final String value = preference.getEntryValues()[selectedIndex].toString();
			// The value is stored only if the change listener accepts it.
			if (preference.callChangeListener(value)) {
				preference.setValue(value);
			}
		}
	}
}
