/*
 * An edit-text dialog for StringPreference that enables the OK button only while the whole text
 * matches the preference's constraint pattern. Without a pattern, it behaves like the library
 * dialog.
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
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

public class StringPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
    // Called from the text watcher to update the OK button state.
    static void applyOkEnabled(StringPreferenceDialog fragment, boolean enabled) {
        fragment.setOkEnabled(enabled);
    }

    public static StringPreferenceDialog newInstance(String key) {
        final StringPreferenceDialog fragment = new StringPreferenceDialog();
        final Bundle args = new Bundle(1);
        // Stored under "key", the argument name the androidx base dialog uses to find its
        // preference.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private void setOkEnabled(boolean enabled) {
        final Dialog dialog = getDialog();
        // Only an AlertDialog exposes the positive button, so any other dialog type is left
        // unchanged.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final StringPreference preference = (StringPreference)getPreference();
        // Without a pattern, no watcher is attached and OK stays enabled.
        if (preference.constraintPattern == null) {
            return;
        }

        final EditText editor = (EditText)view.findViewById(android.R.id.edit);
        // The check runs only after an edit, so until the first change the OK button keeps its
        // initial state.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // matches() tests the whole text. For example, with "[0-9]+" the text "12" enables
                // OK and "12a" disables it.
                applyOkEnabled(StringPreferenceDialog.this, preference.constraintPattern.matcher(String.valueOf(editable)).matches());
            }
        });
    }
}
