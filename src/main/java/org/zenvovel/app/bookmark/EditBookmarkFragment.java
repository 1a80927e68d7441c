/*
 * Edits the text of the bookmark held by the host EditBookmarkActivity. The save button starts
 * disabled. The text watcher enables it whenever the field differs from the stored text. On click
 * it writes the text to the bookmark, saves it through the library and disables itself again.
 */
package org.zenvovel.app.bookmark;

import app.ui.LayoutIds;
import app.ui.ViewIds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;

/**
 * Fragment for editing a single bookmark.
 */
public final class EditBookmarkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final EditBookmarkActivity activity = (EditBookmarkActivity) getActivity();
        // Returns no view when the host or the container is missing, or when the host has no
        // bookmark.
        if (activity == null || parent == null) return null;

        final Bookmark bookmark = activity.bookmark;
        if (bookmark == null) return null;

        final View view = inflater.inflate(LayoutIds.layoutC, parent, false);

        final EditText textField = (EditText) view.findViewById(ViewIds.controlIdK);
        textField.setText(bookmark.getText());
        final int length = textField.getText().length();
        // Places the cursor at the end of the prefilled text.
        textField.setSelection(length, length);

        final View saveButton = view.findViewById(ViewIds.controlIdI);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(v -> {
            bookmark.setText(textField.getText().toString());
            LibraryClient.getInstance(activity).saveBookmark(bookmark);
            saveButton.setEnabled(false);
        });

        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String current = bookmark.getText();
                // Compares against the bookmark's stored text, so typing the saved text back
                // disables the button again.
                saveButton.setEnabled(!current.equals(textField.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }
}
