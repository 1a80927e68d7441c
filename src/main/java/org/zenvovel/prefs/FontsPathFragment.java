/*
 * Shows the stored font folder list as a preference screen and lets the user add, replace or
 * remove folders through a system folder picker or a local file chooser. Tapping the add row or a
 * folder row launches the picker, and replacingFolder records which entry the pick should replace;
 * that value survives recreation through the saved instance state. The picker result is checked,
 * read permission is persisted for content URIs, and the list is edited on a copy. Every change is
 * written back to the fonts path setting, the font manager is reset and refreshed, and the screen
 * is rebuilt from the new list.
 */
package org.zenvovel.prefs;

import ui.MediaControls;

import app.fonts.FontManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.files.BookFolders;
import app.files.SchemeSupport;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.filechooser.LocalFileChooser;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.bookshelf.ResourceIds;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;

import preferences.Ids;
import preferences.Layouts;
import preferences.Strings;

// Verwaltet die Liste der Schriftverzeichnisse mit Hinzufügen, Ersetzen und Entfernen per Verzeichnisauswahl.
public final class FontsPathFragment extends BaseFragment {
    /**
     * Registered in a field initializer so the launcher exists before the fragment is created,
     * which the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> folderPicker =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onFolderPickerResult(result));

    /**
     * Folder string the pending pick should replace, or null when the pick adds a new folder;
     * launchPicker sets it and onFolderPickerResult clears it.
     */
    private String replacingFolder;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending replacement target across recreation, because the picker result can
        // arrive at a new instance of the fragment.
        outState.putString("replacingFolder", replacingFolder);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Restores the target saved in onSaveInstanceState, so a result that arrives after
        // recreation still replaces the right entry.
        replacingFolder = savedInstanceState != null
                ? savedInstanceState.getString("replacingFolder")
                : null;

        // The screen is built in code, not from XML, and every row comes from populateFolders.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        getPreferenceScreen().setTitle(Strings.fontsPathTitle);
        populateFolders(BookFolders.getInstance(requireContext()).getFontsPathSetting().getList());
    }

    // Baut den Bildschirm neu auf: zuerst der Eintrag zum Hinzufügen, danach ein Eintrag je Verzeichnis.
    private void populateFolders(List<String> folders) {
        // Clears the old rows so that rebuilding after each save never leaves duplicates.
        getPreferenceScreen().removeAll();

        Preference addFolder = new Preference(requireContext());
        addFolder.setKey("prefs:fonts:addFolder");
        addFolder.setOrder(0);
        addFolder.setTitle(ResourceIds.addFolderTitle);
        addFolder.setSummary(Strings.addFolderSummary);
        addFolder.setOnPreferenceClickListener(preference -> onAddFolderClick(preference));
        addToScreen(addFolder);

        int order = 1;
        for (String folder : folders) {
            // Anonymous subclass so that each bind attaches a remove listener to the widget's
            // button, capturing this row's folder string.
            Preference preference = new Preference(requireContext()) {
                @Override
                public void onBindViewHolder(PreferenceViewHolder holder) {
                    super.onBindViewHolder(holder);
                    holder.findViewById(Ids.removeButton).setOnClickListener(
                            view -> onRemoveClick(folder, view));
                }
            };
            // The folder string doubles as the key, and rows after the add entry get orders 1, 2,
            // 3 in list order, so the screen keeps the stored sequence.
            preference.setKey(folder);
            preference.setOrder(order++);
            preference.setTitle(getFolderName(requireContext(), folder));
            preference.setWidgetLayoutResource(Layouts.folderWidget);
            preference.setOnPreferenceClickListener(clicked -> onFolderClick(folder, clicked));
            addToScreen(preference);
        }
    }

    private boolean onAddFolderClick(Preference preference) {
        // A null target means the picked folder is appended rather than replacing an entry.
        launchPicker(null);
        return true;
    }

    private boolean onFolderClick(String folder, Preference preference) {
        launchPicker(folder);
        return true;
    }

    private void onFolderPickerResult(ActivityResult result) {
        // Reads and clears the target before checking the result, so a cancelled pick leaves no
        // stale target for the next launch.
        String folderToReplace = replacingFolder;
        replacingFolder = null;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        handlePickedFolder(result.getData(), folderToReplace);
    }

    /**
     * Stores the replace target, then prefers the system tree picker when content URIs are
     * enabled, asking for a read grant that can be persisted. If no activity handles the tree
     * intent, the file-scheme fallback is switched on and control falls through to the local file
     * chooser, which is also used directly when content URIs are off.
     */
    private void launchPicker(String initialUri) {
        replacingFolder = initialUri;
        Uri startUri = initialUri != null ? Uri.parse(initialUri) : null;

        if (SchemeSupport.isContentSchemeEnabled(requireContext())) {
            Intent intent =
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                            .addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Only a content start folder can become an initial document URI; if the tree helpers
            // reject it, the picker just opens at its default location.
            if (startUri != null && "content".equals(startUri.getScheme())) {
                try {
                    intent.putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUriUsingTree(
                                    startUri, DocumentsContract.getTreeDocumentId(startUri)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            try {
                folderPicker.launch(intent);
                return;
            } catch (android.content.ActivityNotFoundException ignored) {
                SchemeSupport.enableFileSchemeFallback(requireContext());
            }
        }
        folderPicker.launch(LocalFileChooser.createStartIntent(requireContext(), startUri, true));
    }

    private void onRemoveClick(String folder, View anchor) {
        showRemoveConfirmation(folder);
    }

    /**
     * Asks before removing; only the positive button calls removeFolder, and cancel just closes
     * the dialog.
     */
    private void showRemoveConfirmation(String folder) {
        final AlertDialog dialog =
                new MonochromeDialogBuilder(requireContext())
                        .setTitle(ResourceIds.removeFolder)
                        .setMessage(getString(ResourceIds.removeFolderQuestion, getFolderName(requireContext(), folder)))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(ResourceIds.removeFolder, (d, w) -> removeFolder(folder, d, w))
                        .create();
        // Buttons are styled in the show listener, once the dialog's button views exist.
        dialog.setOnShowListener(d -> applyDialogTheme(dialog, d));
        dialog.show();
    }

    private void applyDialogTheme(AlertDialog dialog, DialogInterface d) {
        ThemeButtons.styleDialogButtonPair(requireActivity(), dialog, 16);
    }

    /**
     * Edits a copy of the stored list, removing the first matching string; if the folder is
     * already gone, the unchanged list is saved and the screen is rebuilt.
     */
    private void removeFolder(String folder, DialogInterface dialog, int which) {
        List<String> folders =
                new ArrayList<>(BookFolders.getInstance(requireContext()).getFontsPathSetting().getList());
        folders.remove(folder);
        saveFolders(folders);
    }

    /**
     * Uses the display name of the URI's file object and falls back to the raw folder string when
     * that name is empty or any runtime exception occurs.
     */
    private static String getFolderName(Context context, String folder) {
        try {
            String name = UriFile.createFileByUri(context, Uri.parse(folder)).getDisplayName();
            if (!TextUtils.isEmpty(name)) return name;
        } catch (RuntimeException ignored) {
        }
        return folder;
    }

    /**
     * Accepts only content and file URIs; a null selection or any other scheme is dropped
     * silently.
     */
    private void handlePickedFolder(Intent data, String replaceFolder) {
        Uri uri = LocalFileChooser.getSelectedUri(data);
        if (uri == null) {
            return;
        }
        if ("content".equals(uri.getScheme())) {
            // Persists only the read grant the picker actually returned, by masking the result
            // intent's flags with the read flag; on failure the message is shown and nothing is
            // saved.
            try {
                requireContext().getContentResolver()
                        .takePersistableUriPermission(
                                uri,
                                data.getFlags()
                                        & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                MediaControls.makeText(requireContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        } else if (!"file".equals(uri.getScheme())) {
            return;
        }

        List<String> folders =
                new ArrayList<>(
                        BookFolders.getInstance(requireContext()).getFontsPathSetting().getList());
        String uriAsString = uri.toString();

        // A folder that is already listed is refused unless it is the one being replaced, so
        // picking the same folder for its own row is allowed.
        if (folders.contains(uriAsString) && !uriAsString.equals(replaceFolder)) {
            MediaControls.makeText(
                            requireContext(),
                            getString(
                                    ResourceIds.folderAlreadyAdded,
                                    getFolderName(requireContext(), uriAsString)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // With list [A, B], replacing B with C gives [A, C]. When replaceFolder is null or no
        // longer listed, indexOf gives -1 and C is appended to the end.
        int index = folders.indexOf(replaceFolder);
        if (index >= 0) {
            folders.set(index, uriAsString);
        } else if (!folders.contains(uriAsString)) {
            folders.add(uriAsString);
        }
        saveFolders(folders);
    }

    /**
     * The setting is written before the font manager is reset and refreshed and before the rows
     * are rebuilt from the same list.
     */
    private void saveFolders(List<String> folders) {
        BookFolders.getInstance(requireContext()).getFontsPathSetting().setList(folders);
        FontManager.getInstance(requireContext()).resetAndRefresh();
        populateFolders(folders);
    }

    /**
     * Shared row styling: titles may wrap and no icon space is reserved.
     */
    private void addToScreen(Preference preference) {
        preference.setSingleLineTitle(false);
        preference.setIconSpaceReserved(false);
        getPreferenceScreen().addPreference(preference);
    }
}
