/*
 * An Android activity that lets the user browse local storage and return either several chosen
 * file paths or one folder path to its caller. The start directory comes from saved state or the
 * launch path, then the stored last directory, the configured book folders, and finally the
 * storage root. Each refresh updates the header and buttons on the UI thread and then lists the
 * directory on a worker thread. That worker also adds entries leading toward earlier visited
 * directories and posts the list back, where results from stale requests are dropped. Static
 * helpers build launch intents and turn the result intent's path list into Uris.
 */
package org.zenvovel.library.util;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zenvovel.common.BaseActivity;

import resources.ButtonStrings;
import resources.LayoutIds;
import resources.ViewIds;

import app.files.BookFolders;
import app.files.UriConverter;

public final class LocalFileChooser extends BaseActivity {
    /**
     * Paths toggled in multi-select mode, kept in click order; this same list is returned on
     * confirm and saved across recreation.
     */
    private final ArrayList selectedPaths = new ArrayList();
    /**
     * Every directory shown so far plus the external storage root; refreshView hands the worker a
     * copy, not this set.
     */
    private final Set visitedDirs = new LinkedHashSet();

    private File currentDir;
    private boolean foldersOnly;
    // incremented on every refresh so that results of outdated loads are dropped
    private int requestCounter;

    /**
     * Stops at the file system root, where getParentFile is null; refreshView also disables the up
     * button there.
     */
    private void navigateUp(View view) {
        if (currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            refreshView();
        }
    }

    /**
     * Used as the first sort key: false orders before true, so directories come before files.
     */
    public static Boolean isNotDirectory(File file) {
        return !file.isDirectory();
    }

    /**
     * Merges the listing of dir with the child of dir lying on the path to each visited directory,
     * so those routes stay navigable even when listFiles omits them. Example: dir /storage,
     * visited /storage/emulated/0; the walk checks /storage/emulated, then /storage, which
     * matches, so /storage/emulated is added. The set drops the copy when the listing already has
     * it, since File equality compares paths.
     */
    private static List collectEntries(
            File dir,
            File[] existingEntries,
            Set visitedDirs
    ) {
        Set entries = new LinkedHashSet();

        // listFiles gives null when dir cannot be read; then only the visited-path entries appear.
        if (existingEntries != null) {
            Collections.addAll(entries, existingEntries);
        }

        // keep the path to previously visited directories reachable from this one
        for (File visitedDir : (Set<File>) visitedDirs) {
            // Skips visited directories that no longer exist.
            if (!visitedDir.isDirectory()) continue;

            for (
                    File parent = visitedDir.getParentFile(), child = visitedDir;
                    parent != null;
                    child = parent, parent = parent.getParentFile()
            ) {
                if (parent.equals(dir)) {
                    entries.add(child);
                    break;
                }
            }
        }

        List result = new ArrayList(entries);
        result.sort(
                Comparator.comparing(LocalFileChooser::isNotDirectory)
                        .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER)
        );

        return result;
    }

    /**
     * Each candidate is accepted only if it resolves to an existing, readable directory via
     * toExistingDir.
     */
    private File resolveStartDir(String path) {
        File pathDir = toExistingDir(path);
        if (pathDir != null) {
            return pathDir;
        }

        File prefsDir = toExistingDir(getPrefs().getString());
        if (prefsDir != null) {
            return prefsDir;
        }

        for (Uri treeUri : (List<Uri>) BookFolders.getInstance(this).getBooksUris()) {
            Uri docUri = UriConverter.canonicalizeUri(this, treeUri);

            // Only file-scheme URIs map to a file system path; content and other URIs are skipped.
            if (docUri == null || !"file".equals(docUri.getScheme())) continue;

            File treeDir = toExistingDir(docUri.getPath());
            if (treeDir != null) {
                return treeDir;
            }
        }

        // Last resort, returned without checking that it exists.
        return new File(BookFolders.getInstance(this).findStorageRoot());
    }

    private void onCancel(View view) {
        finish();
    }

    /**
     * Folder mode returns the current directory as a one-element list; file mode returns the
     * toggled paths.
     */
    private void onConfirm(View view) {
        ArrayList result = foldersOnly
                ? new ArrayList(Collections.singletonList(currentDir.getPath()))
                : selectedPaths;

        setResult(RESULT_OK, new Intent().putStringArrayListExtra("org.zenvovel.local.SELECTED", result));
        finish();
    }

    /**
     * Filter for listFiles: in folder mode plain files are hidden.
     */
    private boolean isVisibleEntry(File file) {
        return file.isDirectory() || !foldersOnly;
    }

    private void onEntryClick(
            List visibleFiles,
            AdapterView parent,
            View view,
            int position,
            long id
    ) {
        File selectedFile = (File) visibleFiles.get(position);

        if (selectedFile.isDirectory()) {
            currentDir = selectedFile;
            refreshView();
            return;
        }

        // MULTIPLE defaults to true; in single-select mode the first tapped file ends the
        // activity.
        if (!getIntent().getBooleanExtra("org.zenvovel.local.MULTIPLE", true)) {
            setResult(
                    RESULT_OK,
                    new Intent().putStringArrayListExtra(
                            "org.zenvovel.local.SELECTED",
                            new ArrayList(Collections.singletonList(selectedFile.getPath()))
                    )
            );

            finish();
        } else {
            String selectedPath = selectedFile.getPath();

            // Toggle: remove returns false when the path was absent, so it is added instead. The
            // refresh redraws check marks and the OK button state.
            if (!selectedPaths.remove(selectedPath)) {
                selectedPaths.add(selectedPath);
            }

            refreshView();
        }
    }

    private void showEntries(
            int requestId,
            File[] existingEntries,
            File dir,
            List allEntries,
            ListView entriesList
    ) {
        // Drops the result if the activity is closing or a newer refresh has started since this
        // one took its id.
        if (isFinishing() || isDestroyed() || requestId != requestCounter) return;

        // Only remembers the directory when it could actually be listed.
        if (existingEntries != null) {
            getPrefs().setString(dir.getPath());
        }

        List labels = new ArrayList();

        for (Object e : allEntries) {
            File file = (File) e;

            // Example: a selected file a.epub shows as "✓ a.epub", a directory Books as "Books/".
            labels.add(
                    (
                            selectedPaths.contains(file.getPath())
                                    ? "\u2713 "
                                    : ""
                    )
                            + file.getName()
                            + (file.isDirectory() ? "/" : "")
            );
        }

        entriesList.setAdapter(
                new ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        );

        // Click positions index into the same list the labels were built from, so they line up.
        entriesList.setOnItemClickListener(
                (parent, view, position, id) ->
                        onEntryClick(allEntries, parent, view, position, id)
        );
    }

    /**
     * Runs on the worker thread, keeping file access off the main thread; only the display step is
     * posted back.
     */
    private void loadEntries(
            File dir,
            Set visitedDirs,
            int requestId,
            ListView entriesList
    ) {
        File[] existingEntries = dir.listFiles(this::isVisibleEntry);
        List allEntries = collectEntries(dir, existingEntries, visitedDirs);

        runOnUiThread(
                () ->
                        showEntries(
                                requestId,
                                existingEntries,
                                dir,
                                allEntries,
                                entriesList
                        )
        );
    }

    /**
     * Folder mode and file mode keep separate last directories, each defaulting to an empty
     * string.
     */
    private StringSetting getPrefs() {
        return ContentConfigStore.getInstance(this)
                .newStringSetting(
                        "Files",
                        foldersOnly
                                ? "localFolderChooserDirectory"
                                : "localFileChooserDirectory",
                        ""
                );
    }

    /**
     * A path naming a file resolves to its parent folder; missing or unreadable paths give null.
     */
    private static File toExistingDir(String path) {
        if (path == null || path.isEmpty()) return null;

        File file = new File(path);

        if (file.isFile()) {
            file = file.getParentFile();
        }

        if (file != null && file.isDirectory() && file.canRead()) {
            return file;
        }

        return null;
    }

    private void refreshView() {
        File dir = currentDir;

        // Added before the copy so the worker's snapshot includes the directory being shown.
        visitedDirs.add(dir);
        Set visitedPaths = new LinkedHashSet(visitedDirs);

        ((TextView) findViewById(ViewIds.pathText)).setText(dir.getPath());

        View upButton = findViewById(ViewIds.upButton);
        upButton.setEnabled(dir.getParentFile() != null);

        Button actionButton = (Button) findViewById(ViewIds.okButton);
        // Hidden in single-select file mode, where tapping a file already returns the result.
        actionButton.setVisibility(
                foldersOnly || getIntent().getBooleanExtra("org.zenvovel.local.MULTIPLE", true)
                        ? View.VISIBLE
                        : View.GONE
        );
        actionButton.setText(foldersOnly ? ButtonStrings.chooseFolder : ButtonStrings.chooseFiles);
        // Folder mode needs a readable directory; file mode needs at least one selected path.
        actionButton.setEnabled(
                foldersOnly
                        ? dir.canRead()
                        : !selectedPaths.isEmpty()
        );

        ListView entriesList = (ListView) findViewById(ViewIds.fileList);
        // Clears the old entries so they cannot be clicked while the new listing loads.
        entriesList.setAdapter(null);

        // The id is taken after incrementing, so only the latest request matches requestCounter in
        // showEntries.
        int requestId = ++requestCounter;

        new Thread(
                () -> loadEntries(dir, visitedPaths, requestId, entriesList),
                "LocalFileChooser"
        ).start();
    }

    /**
     * A URI that does not canonicalize to a file URI yields a null path, so resolveStartDir falls
     * back to the stored directory.
     */
    public static Intent createIntent(Context context, Uri initial, boolean foldersOnly) {
        Uri docUri = UriConverter.canonicalizeUri(context, initial);

        return new Intent(context, LocalFileChooser.class)
                .putExtra(
                        "org.zenvovel.local.PATH",
                        docUri != null && "file".equals(docUri.getScheme())
                                ? docUri.getPath()
                                : null
                )
                .putExtra("org.zenvovel.local.FOLDERS", foldersOnly);
    }

    public static void startForResult(
            Activity activity,
            Uri initial,
            boolean foldersOnly,
            int requestCode
    ) {
        activity.startActivityForResult(
                createIntent(activity, initial, foldersOnly),
                requestCode
        );
    }

    /**
     * Sets neither PATH nor FOLDERS, so it opens in file mode at the stored last directory.
     */
    public static void startSingleSelect(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, LocalFileChooser.class)
                        .putExtra("org.zenvovel.local.MULTIPLE", false),
                requestCode
        );
    }

    /**
     * A data URI on the result takes precedence; otherwise each returned path becomes a file Uri,
     * giving an empty list when there are none.
     */
    public static List getSelectedUris(Intent intent) {
        if (intent.getData() != null) {
            return Collections.singletonList(intent.getData());
        }

        ArrayList<String> paths = intent.getStringArrayListExtra("org.zenvovel.local.SELECTED");
        List result = new ArrayList();

        if (paths != null) {
            for (String path : paths) {
                result.add(Uri.fromFile(new File(path)));
            }
        }

        return result;
    }

    public static Uri getFirstUri(Intent intent) {
        List uris = getSelectedUris(intent);
        return uris.isEmpty() ? null : (Uri) uris.get(0);
    }

    @Override
    protected int layoutId() {
        return LayoutIds.localFileChooser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before resolveStartDir, because getPrefs picks its key from foldersOnly.
        foldersOnly = getIntent().getBooleanExtra("org.zenvovel.local.FOLDERS", false);

        // After recreation the saved path wins over the path from the launch intent.
        currentDir = resolveStartDir(
                savedInstanceState != null
                        ? savedInstanceState.getString("org.zenvovel.local.PATH")
                        : getIntent().getStringExtra("org.zenvovel.local.PATH")
        );

        // Seeding the storage root lets collectEntries show a route down to it from directories
        // above it.
        visitedDirs.add(Environment.getExternalStorageDirectory());
        visitedDirs.add(currentDir);

        if (savedInstanceState != null
                && savedInstanceState.getStringArrayList("org.zenvovel.local.SELECTED") != null) {
            selectedPaths.addAll(savedInstanceState.getStringArrayList("org.zenvovel.local.SELECTED"));
        }

        findViewById(ViewIds.upButton).setOnClickListener(this::navigateUp);
        findViewById(ViewIds.cancelButton).setOnClickListener(this::onCancel);
        findViewById(ViewIds.okButton).setOnClickListener(this::onConfirm);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android R and later need all-files access; older versions check the external storage
        // write permission. Without access the app's launch activity is opened and this one
        // closes.
        boolean accessGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (!accessGranted) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        } else {
            // Refreshing on every resume picks up file changes made while the activity was in the
            // background.
            refreshView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("org.zenvovel.local.PATH", currentDir.getPath());
        outState.putStringArrayList("org.zenvovel.local.SELECTED", selectedPaths);
    }
}
