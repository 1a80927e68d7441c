/*
 * Lists library catalogues in a preference category and lets the user add, edit, enable or delete
 * them. onCreatePreferences fills the category from cached infos or a loading message, then asks
 * CatalogueManager.reloadDefaults, whose result arrives in onCataloguesLoaded. Add and edit share
 * one dialog built in code: Save goes through onSaveClicked to CatalogueManager with a
 * CatalogueCallback, which either shows the error inside the dialog or rebuilds the list and
 * closes it. Every rebuild clears cataloguesCategory and puts the "add" entry first, so that field
 * must be looked up before any list-building call.
 */
package org.zenvovel.prefs;

import ui.MediaControls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zenvovel.library.bookshelf.CatalogueManager;
import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.theme.ThemeButtons;

import res.PreferenceXml;
import res.Strings;

public class LibraryCataloguesFragment extends BaseFragment {

    /**
     * Assigned in onCreatePreferences from the screen by key; populateCatalogues and
     * addMessagePreference clear and refill it, so both depend on that lookup having run.
     */
    private PreferenceCategory cataloguesCategory;

    /**
     * Turns an add or edit failure into text for the dialog. Network and certificate errors prefer
     * the described network message when it is non-empty; for example NETWORK_ERROR with a null
     * message falls back to errorLoadFailed. NOT_OPDS reuses the same load-failed text.
     */
    private CharSequence errorMessage(CatalogueManager.AddError error, String message) {
        return switch (error) {
            case INVALID_ADDRESS -> getString(Strings.errorInvalidAddress);
            case ALREADY_EXISTS -> getString(Strings.errorAlreadyExists);
            case NETWORK_ERROR -> message != null && !message.isEmpty() ? message : getString(Strings.errorLoadFailed);
            case CERTIFICATE_ERROR -> message != null && !message.isEmpty() ? message : getString(Strings.errorCertificate);
            case NOT_OPDS -> getString(Strings.errorLoadFailed);
            default -> getString(Strings.errorUnknown);
        };
    }

    /**
     * Receives the outcome of one add or edit request and holds that dialog's views so it can
     * update them when the request finishes; a null info means add mode.
     */
    private class CatalogueCallback implements CatalogueManager.AddCatalogueCallback {
        final AlertDialog dialog;
        final Context context;
        final TextView errorView;
        final EditText urlEdit;
        final EditText titleEdit;
        final CatalogueManager.CatalogueInfo info;

        CatalogueCallback(
                AlertDialog dialog,
                Context context,
                TextView errorView,
                EditText urlEdit,
                EditText titleEdit,
                CatalogueManager.CatalogueInfo info) {
            this.dialog = dialog;
            this.context = context;
            this.errorView = errorView;
            this.urlEdit = urlEdit;
            this.titleEdit = titleEdit;
            this.info = info;
        }

        @Override
        public void onError(CatalogueManager.AddError error, ErrorResponse response) {
            // A null response leaves the description null, so errorMessage falls back to its fixed
            // string.
            final String errorDescription =
                    response == null ? null : NetworkErrorMessages.describeError(context, response);
            // The dialog is touched only while the fragment is attached and the dialog is still
            // open; otherwise the error is dropped. Passing info == null restores the Add or Save
            // label.
            if (isAdded() && dialog.isShowing()) {
                setDialogBusy(dialog, errorView, urlEdit, titleEdit, false, info == null);
                errorView.setText(errorMessage(error, errorDescription));
                errorView.setVisibility(View.VISIBLE);
                urlEdit.requestFocus();
            }
        }

        @Override
        public void onCatalogues(List<CatalogueManager.CatalogueInfo> result) {
            // The list is rebuilt only while attached, but the dialog is dismissed either way, so
            // a success always closes it.
            if (isAdded()) {
                populateCatalogues(result);
            }
            dialog.dismiss();
        }
    }

    /**
     * A null info opens the dialog in add mode; returning true marks the click as handled.
     */
    private boolean onAddClicked(Preference preference) {
        showCatalogueDialog(null);
        return true;
    }

    /**
     * Positive-button handler of the delete dialog. After a successful removal the list is rebuilt
     * from CatalogueManager's current infos; on failure the list stays as it is and a generic
     * error message is shown.
     */
    private void onDeleteConfirmed(
            Context context,
            CatalogueManager.CatalogueInfo info,
            DialogInterface dialogInterface,
            int which) {
        if (CatalogueManager.removeCatalogue(context, info.url)) {
            populateCatalogues(CatalogueManager.getCatalogueInfos(context));
            return;
        }
        MediaControls.makeText(context, Strings.errorUnknown, 0).show();
    }

    private void applyDialogTheme(AlertDialog dialog, DialogInterface dialogInterface) {
        ThemeButtons.styleDialogButtons(requireActivity(), dialog);
    }

    /**
     * Result of reloadDefaults, which can arrive after the fragment is detached, hence the isAdded
     * check. An empty result replaces the list with a message row under the add entry.
     */
    private void onCataloguesLoaded(List<CatalogueManager.CatalogueInfo> result) {
        if (!isAdded()) {
            return;
        }
        if (result.isEmpty()) {
            addMessagePreference(Strings.noCataloguesFound);
        } else {
            populateCatalogues(result);
        }
    }

    private void onSaveClicked(
            AlertDialog dialog,
            TextView errorView,
            EditText urlEdit,
            EditText titleEdit,
            CatalogueManager.CatalogueInfo info,
            Context context,
            View button) {
        // Disabling the inputs and the button first keeps a second tap from sending another
        // request while this one runs.
        setDialogBusy(dialog, errorView, urlEdit, titleEdit, true, info == null);
        final CatalogueCallback callback =
                new CatalogueCallback(dialog, context, errorView, urlEdit, titleEdit, info);
        // Only the title is trimmed; the URL is sent as typed. Example: editing a non-custom
        // catalogue titled "News" with input " News " trims to "News", which equals info.title, so
        // an empty titleArg is sent; in add mode or for custom entries the trimmed title is always
        // sent.
        final String title = titleEdit.getText().toString().trim();
        // An unchanged title of a non-custom catalogue is sent as empty
        final String titleArg = info == null || info.custom || !title.equals(info.title) ? title : "";
        // Edit mode passes the existing info.url along with the new URL text.
        if (info == null) {
            CatalogueManager.addCatalogue(context, urlEdit.getText().toString(), titleArg, callback);
        } else {
            CatalogueManager.addCustomCatalogue(
                    context, info.url, urlEdit.getText().toString(), titleArg, callback);
        }
    }

    /**
     * Runs once the dialog is visible, when its buttons exist. The positive button was built with
     * a null handler, which AlertDialog would follow by dismissing; replacing its click listener
     * here keeps the dialog open until CatalogueCallback decides.
     */
    private void onDialogShown(
            AlertDialog dialog,
            TextView errorView,
            EditText urlEdit,
            EditText titleEdit,
            CatalogueManager.CatalogueInfo info,
            Context context,
            DialogInterface dialogInterface) {
        ThemeButtons.styleDialogButtons(requireActivity(), dialog);
        // -1 is DialogInterface.BUTTON_POSITIVE.
        dialog.getButton(-1).setOnClickListener(
                button -> onSaveClicked(dialog, errorView, urlEdit, titleEdit, info, context, button));
        urlEdit.requestFocus();
        // getWindow can be null; when present the keyboard is forced open so the URL field can be
        // typed into at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Toggle handler for stored entries; returns CatalogueManager's result.
     */
    private boolean setCatalogueEnabled(
            CatalogueManager.CatalogueInfo info, boolean enabled) {
        return CatalogueManager.setCatalogueEnabled(requireContext(), info.url, enabled);
    }

    private void onEditClicked(CatalogueManager.CatalogueInfo info) {
        showCatalogueDialog(info);
    }

    private void onDeleteClicked(CatalogueManager.CatalogueInfo info) {
        showDeleteDialog(info);
    }

    private boolean onSwitchChanged(
            CatalogueManager.CatalogueInfo info,
            Preference preference,
            Object newValue) {
        // Boolean.TRUE.equals treats null or any non-Boolean value as false. Returning the
        // manager's result means a failed store rejects the switch change and leaves it as it was.
        final boolean enabled = Boolean.TRUE.equals(newValue);
        return CatalogueManager.setCatalogueEnabled(requireContext(), info.url, enabled);
    }

    /**
     * Switches the dialog between busy and editable. Busy hides any earlier error and shows the
     * "checking" label; idle restores Add in add mode or Save otherwise. The error view is never
     * re-shown here; onError does that after calling this.
     */
    private void setDialogBusy(
            AlertDialog dialog,
            TextView errorView,
            EditText urlEdit,
            EditText titleEdit,
            boolean busy,
            boolean addMode) {
        if (busy) {
            errorView.setVisibility(View.GONE);
        }
        urlEdit.setEnabled(!busy);
        titleEdit.setEnabled(!busy);
        dialog.getButton(-1).setEnabled(!busy);
        dialog.getButton(-1).setText(
                busy ? Strings.buttonChecking : addMode ? Strings.buttonAdd : Strings.buttonSave);
    }

    /**
     * Builds the form in code: URL field, an error line right under it, then the title field 8dp
     * lower, all inside 24dp side padding. A null info gives empty fields; otherwise both are
     * prefilled with the cursor at the end of the URL. setCancelable(false) stops back presses and
     * outside touches from closing it, so only Cancel or a successful save does.
     */
    private void showCatalogueDialog(CatalogueManager.CatalogueInfo info) {
        final Context context = requireContext();
        final EditText urlEdit = new EditText(context);
        urlEdit.setHint(Strings.catalogueUrlHint);
        urlEdit.setInputType(
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
        urlEdit.setSingleLine(true);
        urlEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (info != null) {
            urlEdit.setText(info.url);
            urlEdit.setSelection(urlEdit.length());
        }
        final EditText titleEdit = new EditText(context);
        titleEdit.setHint(Strings.catalogueTitleHint);
        titleEdit.setInputType(
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        titleEdit.setSingleLine(true);
        if (info != null) {
            titleEdit.setText(info.title);
        }
        final TextView errorView = new TextView(context);
        errorView.setGravity(Gravity.END);
        errorView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        errorView.setTextColor(
                MdThemeUtils.resolveColorAttr(context, android.R.attr.textColorSecondary));
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        errorView.setVisibility(View.GONE);
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(urlEdit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(errorView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Density converts dp to pixels; at density 2.0 this is 16 px.
        titleParams.topMargin =
                Math.round(getResources().getDisplayMetrics().density * 8);
        container.addView(titleEdit, titleParams);
        final FrameLayout wrapper = new FrameLayout(context);
        final int sideMargin =
                Math.round(getResources().getDisplayMetrics().density * 24);
        wrapper.setPadding(sideMargin, 0, sideMargin, 0);
        wrapper.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final AlertDialog dialog =
                new org.zenvovel.md.MonochromeDialogBuilder(context)
                        .setTitle(info == null ? Strings.addCatalogue : Strings.editCatalogue)
                        .setView(wrapper)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(
                                info == null ? Strings.buttonAdd : Strings.buttonSave,
                                null)
                        .setCancelable(false)
                        .create();
        dialog.setOnShowListener(d -> onDialogShown(dialog, errorView, urlEdit, titleEdit, info, context, d));
        dialog.show();
    }

    /**
     * Rebuilds the category from scratch: the add entry first, then each catalogue in the given
     * order. Stored entries get a CheckedActionPreference with toggle, edit and delete actions and
     * a "custom" key; others get a plain switch with no edit or delete. Both keys end in the
     * catalogue URL.
     */
    private void populateCatalogues(List<CatalogueManager.CatalogueInfo> result) {
        cataloguesCategory.removeAll();
        addAddPreference();
        for (final CatalogueManager.CatalogueInfo info : result) {
            if (info.stored) {
                final Preference preference = new CheckedActionPreference(
                        requireContext(),
                        info.enabled,
                        checked -> setCatalogueEnabled(info, checked),
                        () -> onEditClicked(info),
                        () -> onDeleteClicked(info));
                preference.setKey("prefs:library:catalogue:custom:" + info.url);
                preference.setTitle(info.title);
                preference.setSummary(info.url);
                preference.setIconSpaceReserved(false);
                preference.setSingleLineTitle(false);
                cataloguesCategory.addPreference(preference);
            } else {
                final SwitchPreferenceCompat preference =
                        new SwitchPreferenceCompat(requireContext());
                preference.setKey("prefs:library:catalogue:" + info.url);
                preference.setTitle(info.title);
                preference.setSummary(info.url);
                preference.setChecked(info.enabled);
                preference.setIconSpaceReserved(false);
                preference.setSingleLineTitle(false);
                preference.setOnPreferenceChangeListener((p, newValue) -> onSwitchChanged(info, p, newValue));
                cataloguesCategory.addPreference(preference);
            }
        }
    }

    /**
     * Replaces the list with the add entry plus one disabled text row, so the user can still add a
     * catalogue while the message shows.
     */
    private void addMessagePreference(int textId) {
        cataloguesCategory.removeAll();
        addAddPreference();
        final Preference preference = new Preference(requireContext());
        preference.setTitle(textId);
        preference.setEnabled(false);
        preference.setIconSpaceReserved(false);
        preference.setSingleLineTitle(false);
        cataloguesCategory.addPreference(preference);
    }

    private void addAddPreference() {
        final Preference preference = new Preference(requireContext());
        preference.setKey("prefs:library:catalogue:add");
        preference.setTitle(Strings.addCatalogue);
        preference.setSummary(Strings.addCatalogueSummary);
        preference.setIconSpaceReserved(false);
        preference.setSingleLineTitle(false);
        preference.setOnPreferenceClickListener(this::onAddClicked);
        cataloguesCategory.addPreference(preference);
    }

    /**
     * Confirmation dialog naming the catalogue; only the positive button deletes. Button styling
     * is applied on show because the buttons exist only then.
     */
    private void showDeleteDialog(CatalogueManager.CatalogueInfo info) {
        final Context context = requireContext();
        final AlertDialog dialog =
                new org.zenvovel.md.MonochromeDialogBuilder(context)
                        .setTitle(Strings.deleteCatalogue)
                        .setMessage(
                                getString(Strings.deleteCatalogueMessage, info.title))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(
                                Strings.deleteCatalogue,
                                (dialogInterface, which) ->
                                        onDeleteConfirmed(context, info, dialogInterface, which))
                        .create();
        dialog.setOnShowListener(d -> applyDialogTheme(dialog, d));
        dialog.show();
    }

    /**
     * Adds 8dp above the first row on top of the existing padding; with clipToPadding off, rows
     * still scroll through that gap.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final RecyclerView list = getListView();
        final int topPadding =
                Math.round(getResources().getDisplayMetrics().density * 8);
        list.setPaddingRelative(
                list.getPaddingStart(),
                list.getPaddingTop() + topPadding,
                list.getPaddingEnd(),
                list.getPaddingBottom());
        list.setClipToPadding(false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(PreferenceXml.libraryCatalogues);
        cataloguesCategory =
                getPreferenceScreen().findPreference("prefs:library:catalogues");
        // Cached infos are shown at once, or a loading message when there are none; the reload
        // below later replaces either with fresh results.
        final List<CatalogueManager.CatalogueInfo> cached =
                CatalogueManager.getCatalogueInfos(requireContext());
        if (cached.isEmpty()) {
            addMessagePreference(Strings.cataloguesLoading);
        } else {
            populateCatalogues(cached);
        }
        CatalogueManager.reloadDefaults(requireContext(), this::onCataloguesLoaded);
    }
}
