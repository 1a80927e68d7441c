/*
 * Text-edit dialog for a StringPreference. When the preference has a constraintPattern, the OK
 * button is enabled only while the whole entered text matches it.
 */
package org.zenvovel.prefs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class PatternEditDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
	private void updatePositiveButton(boolean enable) {
		final Dialog dialog = getDialog();
		// getDialog may be null or another dialog type, in which case the button is left
		// unchanged.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
		}
	}

	public static PatternEditDialogFragment newInstance(String key) {
		final PatternEditDialogFragment fragment = new PatternEditDialogFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final StringPreference preference = (StringPreference) getPreference();
		// Without a pattern the dialog acts as a plain text editor.
		if (preference.constraintPattern == null) {
			return;
		}

		final EditText editText = view.findViewById(android.R.id.edit);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// matches() needs the entire text to fit: with pattern [0-9]+, "12a" disables OK
				// and "12" enables it. The check only runs after an edit, so the initial text is
				// not validated.
				updatePositiveButton(preference.constraintPattern.matcher(String.valueOf(s)).matches());
			}
		});
	}
}
