/*
 * Shows an ExtendedListPreference's entries as a single-choice list where values in
 * disabledEntries cannot be picked. Tapping an enabled item records its index, counts as a
 * positive press and dismisses the dialog. onDialogClosed then passes the matching entry value
 * through the change listener before storing it.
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

import res.Layouts;

public class ExtendedListPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
	/**
	 * Stays -1 until an item is chosen, so closing without a choice stores nothing.
	 */
	private int selectedIndex = -1;

	private class ChoiceAdapter extends ArrayAdapter {
		public ChoiceAdapter(Context context, CharSequence[] entries) {
			super(context, Layouts.list_item_choice, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
			// Rows are drawn enabled regardless; isEnabled below decides whether a row accepts a
			// choice.
			view.setEnabled(true);
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Any failure, such as a missing preference or an index beyond the entry values,
			// counts as enabled.
			try {
				final ExtendedListPreference preference = (ExtendedListPreference)getPreference();
				final String value = preference.getEntryValues()[position].toString();
				if (preference.disabledEntries.contains(value)) {
					return false;
				}
			} catch (Exception e) {
			}
			return true;
		}
	}

	private void onItemChosen(ChoiceAdapter adapter, DialogInterface dialogInterface, int index) {
		// A disabled row leaves the selection and the dialog as they are.
		if (!adapter.isEnabled(index)) {
			return;
		}
		selectedIndex = index;
		// Forwarding a positive click makes the base fragment report positiveResult as true when
		// the dialog closes.
		onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
		dialogInterface.dismiss();
	}

	public static ExtendedListPreferenceDialogFragment newInstance(String key) {
		final ExtendedListPreferenceDialogFragment fragment = new ExtendedListPreferenceDialogFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ExtendedListPreference preference =
			(ExtendedListPreference)getPreference();
		// Preselects the current value's row; findIndexOfValue gives -1 when nothing matches,
		// leaving no row checked.
		final int defaultChoice = preference.findIndexOfValue(preference.getValue());
		final ChoiceAdapter adapter =
			new ChoiceAdapter(requireContext(), preference.getEntries());
		return new AlertDialog.Builder(requireContext())
			.setTitle(preference.getDialogTitle())
			.setSingleChoiceItems(adapter, defaultChoice, (dialog, index) -> onItemChosen(adapter, dialog, index))
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult && selectedIndex >= 0) {
			final ExtendedListPreference preference = (ExtendedListPreference)getPreference();
			final String value = preference.getEntryValues()[selectedIndex].toString();
			if (preference.callChangeListener(value)) {
				preference.setValue(value);
			}
		}
	}
}
