package org.zenvovel.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.preference.c_2;

import res.Layouts;

public class ExtendedListPreferenceDialogFragment extends c_2 {
	/**
	 * -1 means nothing was chosen, and h2 then changes nothing.
	 */
	private int selectedIndex = -1;

	private class ChoiceAdapter extends ArrayAdapter {
		public ChoiceAdapter(Context context, CharSequence[] entries) {
			super(context, Layouts.list_item_choice, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
			// Every row is drawn enabled; disabled entries are blocked by isEnabled and
			// onItemChosen, not by how they look.
			view.setEnabled(true);
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Any failure in this lookup, such as a bad cast or index, counts the entry as
			// enabled.
			try {
				final ExtendedListPreference preference = (ExtendedListPreference)d2();
				final String value = preference.Z0()[position].toString();
				if (preference.disabledEntries.contains(value)) {
					return false;
				}
			} catch (Exception e) {
			}
			return true;
		}
	}

	private void onItemChosen(ChoiceAdapter adapter, DialogInterface dialogInterface, int index) {
		// A tap on a disabled entry is ignored and the dialog stays open.
		if (!adapter.isEnabled(index)) {
			return;
		}
		selectedIndex = index;
		// A choice commits at once, as if the positive button were pressed, then the dialog
		// closes.
		onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
		dialogInterface.dismiss();
	}

	public static ExtendedListPreferenceDialogFragment newInstance(String key) {
		final ExtendedListPreferenceDialogFragment fragment = new ExtendedListPreferenceDialogFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.D1(args);
		return fragment;
	}

	@Override
	public Dialog V1(Bundle savedInstanceState) {
		final ExtendedListPreference preference =
			(ExtendedListPreference)d2();
		final int defaultChoice = preference.W0(preference.a1());
		final ChoiceAdapter adapter =
			new ChoiceAdapter(x1(), preference.X0());
		return new androidx.appcompat.app.c_2.a_2(x1())
			.u(preference.P0())
			.r(adapter, defaultChoice, (dialog, index) -> onItemChosen(adapter, dialog, index))
			.l(android.R.string.cancel, null)
			.a();
	}

	@Override
	public void h2(boolean positiveResult) {
		if (positiveResult && selectedIndex >= 0) {
			final ExtendedListPreference preference = (ExtendedListPreference)d2();
			final String value = preference.Z0()[selectedIndex].toString();
			// e1 stores the value only when b(value) returns true.
			if (preference.b(value)) {
				preference.e1(value);
			}
		}
	}
}
