/*
 * Static helpers that open dialogs for editing one book's title, text encoding and language. Each
 * dialog changes the Book in place, saves it through LibraryClient, and then runs the caller's
 * afterSave callback. The title and language dialogs do this on every confirmation; the encoding
 * dialog does it only when the choice differs. Encoding options come from the format plugin for
 * the book, sorted by display name. Language options come from the configured language codes plus
 * "other". The encoding dialog and the single-choice helper style their buttons once shown.
 * setupDialogInput and setupSearchField are shared with the series editor.
 */
package org.zenvovel.library.book;

import util.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import resources.ViewIds;
import resources.LayoutIds;
import resources.StringIds;

import language.Language;
import language.LanguageRegistry;
import hyphenation.LanguageSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.zenvovel.book.Book;
import org.zenvovel.encoding.Encoding;
import org.zenvovel.format.BookException;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;

abstract class BookDialogs {
    /**
     * encodings and displayNames are parallel and in the same sorted order. selectedIndex indexes
     * both.
     */
    private static final class EncodingChoice {
        final List encodings;
        final CharSequence[] displayNames;
        final int selectedIndex;

        EncodingChoice(List encodings, CharSequence[] displayNames, int selectedIndex) {
            this.encodings = encodings;
            this.displayNames = displayNames;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Receives the index of the row selected when OK was pressed in showChoiceDialog.
     */
    private interface IndexCallback {
        void onIndexChosen(int index);
    }

    /**
     * Prefills the title and puts the cursor at its end. OK saves whatever text is in the field,
     * even if unchanged or empty.
     */
    static void showEditTitleDialog(Activity activity, Book book, Runnable afterSave) {
        View view = activity.getLayoutInflater().inflate(LayoutIds.editTitleDialog, null);
        AutoCompleteTextView field = setupSearchField(view, StringIds.bookTitleLabel);
        field.setText(book.getTitle());
        field.setSelection(field.length());
        final AlertDialog dialog = new MonochromeDialogBuilder(activity)
            .setView(view)
            .setPositiveButton(
                android.R.string.ok,
                (dialogInterface, which) -> {
                    book.setTitle(field.getText().toString());
                    LibraryClient.instance(activity).saveBook(book);
                    afterSave.run();
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // Styling and focus run in the show listener because the dialog's buttons exist only once
        // it is shown.
        dialog.setOnShowListener(
            dialogInterface -> setupDialogInput(activity, dialog, field)
        );
        dialog.show();
    }

    /**
     * Styles the buttons, focuses the field and forces the soft keyboard open. The window can be
     * null, so the mode is set only when it exists.
     */
    static void setupDialogInput(Activity activity, AlertDialog dialog, AutoCompleteTextView field) {
        ThemeButtons.styleDialogButtons(activity, dialog);
        field.requestFocus();
        if (dialog.getWindow() != null) {
            // 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE
            dialog.getWindow().setSoftInputMode(5);
        }
    }

    /**
     * Returns the display name of the book's current encoding, or null when the plugin lookup
     * fails or at most one encoding is offered. This matches the case in which showEncodingDialog
     * does nothing.
     */
    static String selectedEncodingName(Context context, Book book) {
        EncodingChoice choice = buildEncodingChoice(context, book);
        return choice != null && choice.encodings.size() > 1
            ? choice.displayNames[choice.selectedIndex].toString()
            : null;
    }

    /**
     * Returns null when no plugin handles the book or it offers no encodings. The plugin's
     * encoding list is copied before sorting. If the book's encoding matches no Name
     * (case-insensitive), or is null, index 0 is preselected.
     */
    private static EncodingChoice buildEncodingChoice(Context context, Book book) {
        FormatPlugin plugin;
        try {
            plugin = PluginCollection.instance(context).pluginForBook(book, true);
        } catch (BookException e) {
            return null;
        }
        List encodings = new ArrayList(plugin.supportedEncodings().encodings());
        Collections.sort(
            encodings,
            (first, second) -> ((Encoding) first).DisplayName.compareTo(((Encoding) second).DisplayName)
        );
        if (encodings.isEmpty()) {
            return null;
        }
        CharSequence[] names = new CharSequence[encodings.size()];
        String bookEncoding = book.getEncoding();
        int selectedIndex = 0;
        for (int i = 0; i < encodings.size(); i++) {
            Encoding encoding = (Encoding) encodings.get(i);
            names[i] = encoding.DisplayName;
            // The match is on Name but the dialog shows DisplayName. For example, a book encoding
            // "utf-8" matches Name "UTF-8".
            if (bookEncoding != null && bookEncoding.equalsIgnoreCase(encoding.Name)) {
                selectedIndex = i;
            }
        }
        return new EncodingChoice(encodings, names, selectedIndex);
    }

    /**
     * Prefers an exact code match. Otherwise it takes the first listed language whose code is
     * among the codes related to the book's. It falls back to "other" when the book has no
     * language or nothing matches. The returned code may therefore differ from the book's own
     * code.
     */
    private static String findLanguageCode(Book book, List languages) {
        String bookLanguage = book.getLanguage();
        if (bookLanguage != null) {
            Iterator it = languages.iterator();
            while (it.hasNext()) {
                Language language = (Language) it.next();
                if (bookLanguage.equals(language.code)) {
                    return bookLanguage;
                }
            }
            List equivalentCodes = Language.relatedCodes(bookLanguage);
            it = languages.iterator();
            while (it.hasNext()) {
                Language language = (Language) it.next();
                if (equivalentCodes.contains(language.code)) {
                    return language.code;
                }
            }
        }
        return "other";
    }

    /**
     * The TreeSet orders languages by their natural ordering and drops duplicates. Codes the
     * registry does not know are skipped. "other" is appended only if the registry resolves it.
     */
    private static List collectLanguages(Context context) {
        TreeSet collectedLanguages = new TreeSet();
        Iterator it = LanguageSettings.instance(context).languageCodes().iterator();
        while (it.hasNext()) {
            Language language = LanguageRegistry.byCode(context, (String) it.next());
            if (language != null) {
                collectedLanguages.add(language);
            }
        }
        Language other = LanguageRegistry.byCode(context, "other");
        if (other != null) {
            collectedLanguages.add(other);
        }
        return new ArrayList(collectedLanguages);
    }

    /**
     * Sets the label text from hintId and makes the underline's selected state follow the field's
     * focus.
     */
    static AutoCompleteTextView setupSearchField(View view, int hintId) {
        ((TextView) ViewFinder.find(view, ViewIds.fieldLabel)).setText(hintId);
        View underline = ViewFinder.find(view, ViewIds.fieldUnderline);
        AutoCompleteTextView field = (AutoCompleteTextView) ViewFinder.find(view, ViewIds.textField);
        field.setOnFocusChangeListener(
            (view2, hasFocus) -> underline.setSelected(hasFocus)
        );
        return field;
    }

    /**
     * The choice is kept in a one-element array so the item-click lambda can update it. OK reports
     * the last tapped row, or defaultIndex if none was tapped. Cancel reports nothing.
     */
    private static void showChoiceDialog(
        Activity activity,
        int titleId,
        CharSequence[] names,
        int defaultIndex,
        IndexCallback callback
    ) {
        int[] selected = new int[]{defaultIndex};
        AlertDialog dialog = new MonochromeDialogBuilder(activity)
            .setTitle(titleId)
            .setSingleChoiceItems(names, defaultIndex, (dialogInterface, which) -> selected[0] = which)
            .setPositiveButton(
                android.R.string.ok,
                (dialogInterface, which) -> callback.onIndexChosen(selected[0])
            )
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        dialog.setOnShowListener(
            dialogInterface -> ThemeButtons.styleDialogButtons(activity, dialog)
        );
        dialog.show();
    }

    /**
     * Shows nothing when there are fewer than two encodings to choose from.
     */
    static void showEncodingDialog(Activity activity, Book book, Runnable afterSave) {
        final EncodingChoice choice = buildEncodingChoice(activity, book);
        if (choice == null || choice.encodings.size() <= 1) {
            return;
        }
        showChoiceDialog(
            activity,
            StringIds.encodingDialogTitle,
            choice.displayNames,
            choice.selectedIndex,
            index -> {
                String encodingName = ((Encoding) choice.encodings.get(index)).Name;
                // equalsIgnoreCase returns false for a null argument, so a book with no encoding
                // is always saved with the chosen one.
                if (!encodingName.equalsIgnoreCase(book.getEncoding())) {
                    book.setEncoding(encodingName);
                    LibraryClient.instance(activity).saveBook(book);
                    afterSave.run();
                }
            }
        );
    }

    /**
     * Builds a custom dialog with a filter field, a radio list, and its own close and apply
     * buttons. The dialog is returned so the caller can hold or dismiss it.
     */
    static AlertDialog showLanguageDialog(Activity activity, Book book, Runnable afterSave) {
        // The one-element array lets the list and apply listeners change the current selection.
        // initialCodeAlias keeps the starting code for comparison.
        final String[] selectionAlias = new String[1];
        final List languages = collectLanguages(activity);
        String initialCode = findLanguageCode(book, languages);
        selectionAlias[0] = initialCode;
        final String initialCodeAlias = selectionAlias[0];
        View view = activity.getLayoutInflater().inflate(LayoutIds.languageDialog, null);
        view.requestFocus();
        final EditText filterField = (EditText) ViewFinder.find(view, ViewIds.languageFilterField);
        final View filterUnderline = ViewFinder.find(view, ViewIds.languageFilterUnderline);
        final ImageButton clearFilterButton = (ImageButton) ViewFinder.find(view, ViewIds.languageFilterClear);
        final ListView listView = (ListView) ViewFinder.find(view, ViewIds.languageList);
        final TextView emptyView = (TextView) ViewFinder.find(view, ViewIds.languageEmptyView);
        final Button applyButton = (Button) ViewFinder.find(view, ViewIds.languageApplyButton);
        final LanguageListAdapter adapter = new LanguageListAdapter(activity, languages, selectionAlias[0]);
        listView.setAdapter(adapter);
        // Apply is enabled only when the selection differs from the starting code. Running it once
        // here starts the button disabled.
        Runnable updateApply = () -> applyButton.setEnabled(!initialCodeAlias.equals(selectionAlias[0]));
        listView.setOnItemClickListener(
            (parent, view2, position, id) -> {
                // position indexes the adapter's filtered items, so the code is read through the
                // adapter rather than the full list.
                selectionAlias[0] = adapter.getItem(position).code;
                adapter.setSelectedCode(selectionAlias[0]);
                updateApply.run();
            }
        );
        updateApply.run();
        filterField.setOnFocusChangeListener(
            (view2, hasFocus) -> filterUnderline.setSelected(hasFocus)
        );
        filterField.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // After filtering, the list and the empty-message view are toggled by whether
                    // anything matched. The clear button appears only while the filter has text.
                    adapter.filter(charSequence.toString());
                    boolean hasItems = adapter.getCount() > 0;
                    listView.setVisibility(hasItems ? 0 : 8);
                    emptyView.setVisibility(hasItems ? 8 : 0);
                    clearFilterButton.setVisibility(charSequence.length() == 0 ? 8 : 0);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            }
        );
        // Clearing the text fires onTextChanged, which restores the full list.
        clearFilterButton.setOnClickListener(
            view2 -> filterField.setText("")
        );
        // Any editor action hides the keyboard and drops focus. Returning true consumes the
        // action.
        filterField.setOnEditorActionListener(
            (view2, i, keyEvent) -> {
                ((InputMethodManager) activity.getSystemService("input_method"))
                    .hideSoftInputFromWindow(filterField.getWindowToken(), 0);
                filterField.clearFocus();
                return true;
            }
        );
        // No builder buttons are added; closing and applying go through the buttons in the layout.
        final AlertDialog dialog = new MonochromeDialogBuilder(activity)
            .setView(view)
            .create();
        ViewFinder.find(view, ViewIds.languageCloseButton).setOnClickListener(
            view2 -> dialog.dismiss()
        );
        applyButton.setOnClickListener(
            view2 -> {
                // An unchanged selection closes the dialog without saving.
                if (!initialCodeAlias.equals(selectionAlias[0])) {
                    book.setLanguage(selectionAlias[0]);
                    LibraryClient.instance(activity).saveBook(book);
                    afterSave.run();
                }
                dialog.dismiss();
            }
        );
        dialog.setOnShowListener(
            dialogInterface -> {
                if (dialog.getWindow() != null) {
                    // 19 is SOFT_INPUT_ADJUST_RESIZE | SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    dialog.getWindow().setSoftInputMode(19);
                }
                // scroll the initially selected language to the middle of the list
                listView.post(
                    () -> {
                        // Returns -1 when the starting code is not in the list, for example
                        // "other" returned by findLanguageCode but absent from the registry. In
                        // that case no scroll happens.
                        int selectedIndex = adapter.indexOfCode(initialCodeAlias);
                        if (selectedIndex >= 0) {
                            int topPosition = (int) TypedValue.applyDimension(
                                1,
                                48.0f,
                                activity.getResources().getDisplayMetrics()
                            );
                            listView.setSelectionFromTop(
                                selectedIndex,
                                Math.max(0, (listView.getHeight() - topPosition) / 2)
                            );
                        }
                    }
                );
            }
        );
        dialog.show();
        return dialog;
    }

    /**
     * languages is the full list in display order. items is the subset currently shown after
     * filtering. selectedCode decides which radio button is checked.
     */
    private static final class LanguageListAdapter extends BaseAdapter {
        private final Activity activity;
        private final List languages;
        private final List items = new ArrayList();
        private String selectedCode;

        LanguageListAdapter(Activity activity, List languages, String selectedCode) {
            this.activity = activity;
            this.languages = languages;
            this.selectedCode = selectedCode;
            this.items.addAll(languages);
        }

        /**
         * The query is trimmed and lower-cased in the default locale, then matched as a substring
         * of each display name, in the original order. Example: "  ENG " matches a name containing
         * "eng". An empty query restores all languages.
         */
        void filter(String query) {
            String normalized = query.trim().toLowerCase(Locale.getDefault());
            this.items.clear();
            if (normalized.isEmpty()) {
                this.items.addAll(this.languages);
            } else {
                Iterator it = this.languages.iterator();
                while (it.hasNext()) {
                    Language language = (Language) it.next();
                    if (language.displayName.toLowerCase(Locale.getDefault()).contains(normalized)) {
                        this.items.add(language);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Language getItem(int position) {
            return (Language) this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Searches only the currently filtered items, and code must not be null.
         */
        int indexOfCode(String code) {
            for (int i = 0; i < this.items.size(); i++) {
                if (code.equals(((Language) this.items.get(i)).code)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Reuses the recycled view when one is given. The radio button is recomputed on each bind
         * so reused rows do not keep a stale check.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.activity.getLayoutInflater().inflate(LayoutIds.languageListItem, parent, false);
            }
            Language language = getItem(position);
            ((RadioButton) ViewFinder.find(view, ViewIds.languageRadioButton))
                .setChecked(language.code.equals(this.selectedCode));
            ((TextView) ViewFinder.find(view, ViewIds.languageName)).setText(language.displayName);
            return view;
        }

        /**
         * Redraws the rows so only the new code's radio button is checked.
         */
        void setSelectedCode(String selectedCode) {
            this.selectedCode = selectedCode;
            notifyDataSetChanged();
        }
    }
}
