/*
 * An activity that browses the local file system and returns the chosen files, or one folder, as a
 * list of paths in its result intent. Static helpers build the launch intent from a URI, and
 * getSelectedUris turns the result back into file URIs. Each refresh updates the footer on the UI
 * thread, lists the folder on a worker thread, then fills the list back on the UI thread,
 * discarding results from superseded loads by comparing a generation counter. Visited folders kept
 * in history stay reachable in later listings, and the last folder that was listed successfully is
 * saved as the next start folder.
 */
package org.zenvovel.filechooser;

import app.files.BookFolders;
import app.files.UriConverter;

import app.resids.FileSortKey;
import app.resids.FileTypeComparator;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ToolbarIds;

import org.zenvovel.common.BaseActivity;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;

public final class LocalFileChooser extends BaseActivity {
	/**
	 * PATH is read from the launch intent and from saved state; SELECTED holds paths in both saved
	 * state and the result intent.
	 */
	private static final String PATH = "org.zenvovel.local.PATH";
	private static final String FOLDERS = "org.zenvovel.local.FOLDERS";
	private static final String MULTIPLE = "org.zenvovel.local.MULTIPLE";
	private static final String WRITABLE = "org.zenvovel.local.WRITABLE";
	private static final String SELECTED = "org.zenvovel.local.SELECTED";

	private boolean foldersOnly;
	/**
	 * Paths toggled in multi-select mode; they survive recreation through onSaveInstanceState.
	 */
	private final ArrayList<String> selectedPaths = new ArrayList<>();
	private File currentDir;
	/**
	 * Insertion-ordered set of visited folders, seeded with the external storage root;
	 * buildEntryList uses it to add entries the listing does not return.
	 */
	private final Set<File> history = new LinkedHashSet<>();
	/**
	 * Incremented by every refresh; a load result is applied only while its captured generation
	 * still equals this value.
	 */
	private int loadGeneration;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		foldersOnly = getIntent().getBooleanExtra(FOLDERS, false);
		// Saved state wins over the launch extra, so recreation keeps the folder the user
		// navigated to.
		String initDir = savedInstanceState != null
			? savedInstanceState.getString(PATH)
			: getIntent().getStringExtra(PATH);
		currentDir = resolveStartDir(initDir);
		history.add(Environment.getExternalStorageDirectory());
		history.add(currentDir);
		if (savedInstanceState != null && savedInstanceState.getStringArrayList(SELECTED) != null)
			selectedPaths.addAll(savedInstanceState.getStringArrayList(SELECTED));
		findViewById(ToolbarIds.footerMenuId).setOnClickListener(this::goUp);
		findViewById(ToolbarIds.footerTextId).setOnClickListener(this::onCancel);
		findViewById(ToolbarIds.footerIconId).setOnClickListener(this::onConfirm);
	}

	@Override protected void onResume() {
		super.onResume();
		// Without all-files access on Android 11 and later, or write permission before it, the
		// chooser relaunches the app's launch activity and closes instead of listing.
		boolean manageStorage;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			manageStorage = Environment.isExternalStorageManager();
		else
			manageStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (manageStorage)
			refresh();
		else {
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(i);
			finish();
		}
	}

	@Override protected int layoutId() {
		return LayoutIds.footerLayoutId;
	}

	@Override protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PATH, currentDir.getPath());
		outState.putStringArrayList(SELECTED, selectedPaths);
	}

	private void goUp(View v) {
		// At the file system root getParentFile returns null and the tap does nothing; refresh
		// also disables the button there.
		if (currentDir.getParentFile() != null) {
			currentDir = currentDir.getParentFile();
			refresh();
		}
	}

	private void onCancel(View v) {
		finish();
	}

	/**
	 * Anything that is not a directory counts as a file, including a path that does not exist.
	 */
	public static Boolean isFile(File p) {
		return !p.isDirectory();
	}

	/**
	 * Folder selection needs a readable directory, and also a writable one when WRITABLE was set
	 * to true.
	 */
	private boolean canSelectCurrent() {
		return currentDir.isDirectory()
			&& currentDir.canRead()
			&& (!getIntent().getBooleanExtra(WRITABLE, false) || currentDir.canWrite());
	}

	private boolean isVisibleEntry(File f) {
		return f.isDirectory() || !foldersOnly;
	}

	/**
	 * A null listing, e.g. for an unreadable folder, still yields entries from history. Trace for
	 * dir /a with history /a/b/c: the walk checks parent /a/b, then parent /a, which matches, so
	 * /a/b is added. The set drops duplicates of listed entries. The result is sorted by the
	 * FileSortKey key, with ties broken by comparing the FileTypeComparator key
	 * case-insensitively.
	 */
	private static @NonNull List<File> buildEntryList(File dir, File[] raw, Set<File> history) {
		Set<File> entries = new LinkedHashSet<>();
		if (raw != null)
			Collections.addAll(entries, raw);
		// visited folders below dir are reached through their ancestor that is a direct child of dir
		for (File e : history) {
			// History entries that no longer exist or are not directories are skipped.
			if (!e.isDirectory()) continue;
			File p = e;
			do {
				File child = p;
				p = p.getParentFile();
				if (p != null && p.equals(dir)) {
					entries.add(child);
					break;
				}
			} while (p != null);
		}
		List<File> out = new ArrayList<>(entries);
		out.sort(Comparator.comparing(new FileSortKey())
			.thenComparing(new FileTypeComparator(), String.CASE_INSENSITIVE_ORDER));
		return out;
	}

	/**
	 * Folder mode and file mode remember separate start folders; the default value is treated by
	 * existingDirOrNull as no saved folder.
	 */
	private StringSetting savedDirPref() {
		return ContentConfigStore.getInstance(this).newStringSetting("Files",
			foldersOnly ? "localFolderChooserDirectory" : "localFileChooserDirectory",
			"");
	}

	private static File existingDirOrNull(String p) {
		if (p == null || p.isEmpty()) return null;
		File f = new File(p);
		// A path naming a file resolves to its containing folder, e.g. /books/x.epub becomes
		// /books.
		if (f.isFile()) f = f.getParentFile();
		return f != null && f.isDirectory() && f.canRead() ? f : null;
	}

	/**
	 * Tries in order: the given path, the remembered folder, each book folder whose canonical URI
	 * uses the file scheme, then the storage root; the first readable directory wins, and the
	 * storage root is used without checking.
	 */
	private @NonNull File resolveStartDir(String pref) {
		File f;
		if ((f = existingDirOrNull(pref)) != null) return f;
		if ((f = existingDirOrNull(savedDirPref().getString())) != null) return f;
		for (Uri u : (List<Uri>) BookFolders.getInstance(this).getBooksUris()) {
			u = UriConverter.canonicalizeUri(this, u);
			if (u != null && "file".equals(u.getScheme()) && (f = existingDirOrNull(u.getPath())) != null)
				return f;
		}
		return new File(BookFolders.getInstance(this).findStorageRoot());
	}

	/**
	 * Only file-scheme URIs supply a path; for any other scheme, or when canonicalizing gives
	 * null, PATH is left unset and resolveStartDir falls back.
	 */
	public static Intent createStartIntent(Context ctx, Uri u, boolean folders) {
		u = UriConverter.canonicalizeUri(ctx, u);
		return new Intent(ctx, LocalFileChooser.class)
			.putExtra(PATH, u != null && "file".equals(u.getScheme()) ? u.getPath() : null)
			.putExtra(FOLDERS, folders);
	}

	public static void startForResult(Activity a, Uri u, boolean folders, int code) {
		a.startActivityForResult(createStartIntent(a, u, folders), code);
	}

	public static void startForWritable(Activity a, Uri u, boolean folders, int code) {
		// Always opens in folder mode, and the folders argument is passed on as the WRITABLE
		// requirement.
		a.startActivityForResult(createStartIntent(a, u, true).putExtra(WRITABLE, folders), code);
	}

	public static void startForSingle(Activity a, int code) {
		// Sends no PATH extra and sets MULTIPLE to false, so the first file tapped is returned at
		// once and the confirm button is hidden.
		a.startActivityForResult(new Intent(a, LocalFileChooser.class).putExtra(MULTIPLE, false), code);
	}

	public static Uri getSelectedUri(Intent result) {
		// Returns the first selected URI, or null when nothing was selected.
		var role = getSelectedUris(result);
		return role.isEmpty() ? null : role.get(0);
	}

	public static List<Uri> getSelectedUris(Intent result) {
		// An intent carrying data is returned as that single URI; otherwise the SELECTED paths
		// become file URIs, giving an empty list when the extra is absent.
		if (result.getData() != null) {
			return Collections.singletonList(result.getData());
		} else {
			var src = result.getStringArrayListExtra(SELECTED);
			List<Uri> dst = new ArrayList<>();
			if (src != null) {
				for (var path : src)
					dst.add(Uri.fromFile(new File(path)));
			}
			return dst;
		}
	}

	private void onConfirm(View v) {
		// In folder mode, a folder that fails canSelectCurrent disables the button and returns
		// nothing.
		if (foldersOnly && !canSelectCurrent()) {
			v.setEnabled(false);
			return;
		}
		// Folder mode returns only the current folder's path; file mode returns every toggled
		// path.
		ArrayList<String> src = foldersOnly
			? new ArrayList<>(Collections.singletonList(currentDir.getPath()))
			: selectedPaths;
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECTED, src));
		finish();
	}

	private static String labelFor(List<String> selectedPaths, File f) {
		// Selected paths get a check-mark prefix and directories get a trailing slash, e.g. a
		// selected folder /b/c shows as the mark followed by "c/".
		return (selectedPaths.contains(f.getPath()) ? "\u2713 " : "") + f.getName() + (f.isDirectory() ? "/" : "");
	}

	private void refresh() {
		File dir = currentDir;
		// The folder is added to history before the snapshot, so it remains listed when the user
		// later goes back up.
		history.add(dir);
		// Snapshot of history for the worker thread.
		final Set<File> historySnapshot = new LinkedHashSet<>(history);
		TextView path = findViewById(ToolbarIds.footerPanelId);
		path.setText(dir.getPath());
		View menu = findViewById(ToolbarIds.footerMenuId);
		menu.setEnabled(dir.getParentFile() != null);
		Button confirm = findViewById(ToolbarIds.footerIconId);
		// Confirm is shown in folder mode or in multi-select mode; single-select file mode returns
		// a file as soon as it is tapped.
		confirm.setVisibility(foldersOnly || getIntent().getBooleanExtra(MULTIPLE, true)
			? View.VISIBLE : View.GONE);
		confirm.setText(foldersOnly ? StringIds.footerLabelId : StringIds.footerHintId);
		confirm.setEnabled(foldersOnly
			? canSelectCurrent()
			: !selectedPaths.isEmpty());
		ListView list = findViewById(ToolbarIds.footerBarId);
		// Clearing the adapter empties the list while the worker thread loads the new folder.
		list.setAdapter(null);
		final int gen = ++loadGeneration;
		new Thread(() -> loadEntries(dir, historySnapshot, gen, list, confirm), "LocalFileChooser").start();
	}

	private void loadEntries(File dir, Set<File> history,
			final int gen, ListView list, Button confirm) {
		// listFiles returns null when the folder cannot be read.
		File[] raw = dir.listFiles(this::isVisibleEntry);
		List<File> entries = buildEntryList(dir, raw, history);
		runOnUiThread(() -> populateList(gen, raw, dir, entries, list, confirm));
	}

	private void populateList(int gen, File[] raw, File dir,
			List<File> entries, ListView list, Button confirm) {
		// Results are dropped if the activity is closing or a newer refresh has started, so a slow
		// listing cannot overwrite a later folder.
		if (isFinishing() || isDestroyed() || gen != loadGeneration) return;
		// Only a folder that was listed successfully is remembered as the next start folder.
		if (raw != null)
			savedDirPref().setString(dir.getPath());
		List<String> labels = new ArrayList<>();
		for (File f : entries)
			labels.add(labelFor(selectedPaths, f));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
			android.R.layout.simple_list_item_1, labels);
		list.setAdapter(adapter);
		// The listener captures this load's entries and labels, so each position maps to the file
		// shown in that row.
		list.setOnItemClickListener((parent, view, position, id) ->
			onItemClick(entries, labels, adapter, confirm, parent, view, position, id));
	}

	/**
	 * Row label models selection state; {@code labels} mirrors {@code entries}
	 * one-to-one, so {@link #labelFor} can recompute by index.
	 */
	private void onItemClick(List<File> entries, List<String> labels,
			ArrayAdapter<String> adapter, Button confirm,
			android.widget.AdapterView<?> parent, View view, int position, long id) {
		// Tapping a folder navigates into it; in single-select mode a file is returned at once; in
		// multi-select mode it toggles the file's selection and rebuilds only that row's label.
		File f = entries.get(position);
		if (f.isDirectory()) {
			currentDir = f;
			refresh();
		} else if (!getIntent().getBooleanExtra(MULTIPLE, true)) {
			setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECTED,
				new ArrayList<>(Collections.singletonList(f.getPath()))));
			finish();
		} else {
			// remove returns false when the path was not selected, in which case the path is
			// added, so each tap toggles it.
			if (!selectedPaths.remove(f.getPath()))
				selectedPaths.add(f.getPath());
			labels.set(position, labelFor(selectedPaths, f));
			adapter.notifyDataSetChanged();
			// Keeps confirm enabled only while at least one path is selected, matching what
			// refresh sets.
			confirm.setEnabled(!selectedPaths.isEmpty());
		}
	}
}
