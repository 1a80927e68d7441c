/*
 * Acts as a dispatching entry activity. On each resume it runs a chain of gates in a fixed order:
 * storage access (persisted document-tree grants, all-files access, or the check used below API
 * 30), then the restored-folder chooser, then the notification permission. Each gate may show a
 * dialog or start another activity and return false, which stops the chain until a later onResume.
 * Once every gate passes, it may enqueue a library scan and then handles the launch intent. A book
 * is resolved on a background thread, and the resulting Runnable runs on the UI thread only while
 * the activity is resumed. Picker results update folder settings, the granted URI list and
 * libraryScanNeeded before the next pass.
 */
package com.zenvovel.android.fbreader;

import app.update.UpdateChecker;

import app.ui.LayoutIds;
import app.ui.StringIds;

import settings.StringListSetting;
import settings.StringSetting;
import settings.BooleanSetting;
import settings.ContentConfigStore;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.files.BookFolders;
import app.files.SchemeSupport;
import app.files.UriConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.download.IntentBooks;

import launch.LaunchGate;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.format.FBReaderExt;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.LastDestination;
import org.zenvovel.common.RestoredBooks;
import org.zenvovel.filechooser.LocalFileChooser;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookException;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.ImageFormatPlugin;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanningService;
import org.zenvovel.library.bookshelf.BookInfoDialogs;
import org.zenvovel.library.bookshelf.ResourceIds;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.statistics.Statistics;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.theme.ThemeButtons;

import routes.ActivityRoute;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FBReader extends BaseActivity {

	/**
	 * Lock held by replaceCurrentDialog while it dismisses the old dialog and installs the new one
	 * in currentDialog.
	 */
	private final Object dialogLock = new Object();
	private AlertDialog currentDialog;
	/**
	 * Holds the action that runWhenResumed received while paused, so onResume can run it later.
	 * Only the most recent action is kept.
	 */
	private Runnable pendingAction;
	/**
	 * Set by handleIntent just before the background resolution thread starts, and cleared in
	 * runWhenResumed right before the resolved action runs. While it is true, handleIntent ignores
	 * further intents.
	 */
	private boolean resolvingBook;
	/**
	 * True between onResume and onPause; runWhenResumed uses it to decide whether to run an action
	 * now or defer it.
	 */
	private boolean resumed;

	/**
	 * Set whenever folder settings or grants change; scanLibraryWhenReady enqueues a scan on each
	 * pass while it is true.
	 */
	private boolean libraryScanNeeded = false;
	/**
	 * Stops ensureBookFolderAccess from starting the chooser again on every resume while its
	 * result is pending; onActivityResult clears it.
	 */
	private boolean fileChooserShown = false;
	private static final int REQUEST_FILE_CHOOSER = 47;
	private static final String BOOKS_INITIALIZED_KEY = "Permission";
	private static final String NOTIFICATIONS_REQUESTED_KEY = "NotificationsRequested:";
	private static final int REQUEST_NOTIFICATION_PERMISSION = 45;

	/**
	 * Persistent flag, false by default, that records whether the notification permission was
	 * already requested. The key includes the package name.
	 */
	private BooleanSetting notificationPrefs() {
		return ContentConfigStore.getInstance(this).newBooleanSetting(
				BOOKS_INITIALIZED_KEY,
				NOTIFICATIONS_REQUESTED_KEY + getPackageName(),
				false);
	}

	/**
	 * WorkManager job that asks LibraryScanningService to start a scan. It reports success
	 * whatever the scan attempt does.
	 */
	public static class LibraryScanningWorker extends Worker {
		public LibraryScanningWorker(Context context, WorkerParameters params) {
			super(context, params);
		}

		@Override
		public ListenableWorker.Result doWork() {
			LibraryScanningService.tryStartScan(getApplicationContext());
			return ListenableWorker.Result.success();
		}
	}

	/**
	 * The zero-length transition and finish() keep this dispatcher out of the back stack, so Back
	 * from the library does not return here.
	 */
	private void goToLibrary() {
		startActivity(ActivityRoute.LIBRARY.createIntent(this));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Runs on the background thread and always returns a Runnable for the UI thread. It uses the
	 * intent's book, or else the most recently opened book (index 0). If there is no book, it goes
	 * to the library. Otherwise pluginForBook is tried with true and then with false, and the
	 * first plugin found opens the book. When both calls fail, the result is an error dialog. A
	 * plain launcher start whose fallback book fails goes quietly to the library instead.
	 */
	private Runnable resolveBookAction(Intent intent) {
		final Context context = getApplicationContext();
		try {
			final LibraryClient library = LibraryClient.getInstance(context);
			Book book = null;
			Bookmark bookmark = null;
			try {
				book = IntentBooks.resolveBook(context, intent);
				bookmark = BookIntents.bookmarkFromIntent(intent);
			} catch (BookException e) {
				Log.d("FBREADER", "BookException", e);
			}
			// Records whether the book came from the intent, before the fallback below can replace
			// book.
			final Book bookFromIntent = book;
			if (book == null) {
				book = library.getRecentlyOpenedBook(0);
			}
			if (book == null) {
				return new Runnable() {
					@Override
					public void run() {
						goToLibrary();
					}
				};
			}

			final Book resolvedBook = book;
			final Bookmark resolvedBookmark = bookmark;
			BookException bookError = null;
			try {
				final FormatPlugin plugin =
					PluginCollection.instance(context).pluginForBook(resolvedBook, true);
				return new Runnable() {
					@Override
					public void run() {
						openBookWithPlugin(intent, resolvedBook, resolvedBookmark, plugin);
					}
				};
			} catch (BookException e) {
				bookError = e;
			}
			// Reached only when the first lookup threw; a failure here replaces the first error in
			// bookError.
			try {
				final FormatPlugin plugin =
					PluginCollection.instance(context).pluginForBook(resolvedBook, false);
				return new Runnable() {
					@Override
					public void run() {
						openBookWithPlugin(intent, resolvedBook, resolvedBookmark, plugin);
					}
				};
			} catch (BookException e) {
				bookError = e;
			}
			final BookException error = bookError;
			// No book was named and the app was opened from the launcher: showing an error for the
			// remembered book would be unexpected, so it opens the library.
			if (bookFromIntent == null && isMainLauncherIntent(intent)) {
				return new Runnable() {
					@Override
					public void run() {
						goToLibrary();
					}
				};
			}
			return new Runnable() {
				@Override
				public void run() {
					openBookWithError(intent, resolvedBook, resolvedBookmark, error);
				}
			};
		} catch (RuntimeException e) {
			Log.d("FBREADER", "Book resolution exception", e);
		}
		return new Runnable() {
			@Override
			public void run() {
				goToLibrary();
			}
		};
	}

	/**
	 * Shows at most one dialog at a time: the previous one is dismissed first. Passing null only
	 * clears the current dialog. Callers run on the UI thread, because dialog.show() needs it.
	 */
	private void replaceCurrentDialog(AlertDialog dialog) {
		synchronized (dialogLock) {
			if (currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}
			if (dialog != null) {
				dialog.show();
				currentDialog = dialog;
			}
		}
	}

	/**
	 * An action arriving after finish or destroy is dropped. While paused, it is stored and
	 * replaces any earlier pending action. When resumed, the pending slot and resolvingBook are
	 * cleared before the action runs, so a navigation inside the action starts from a clean state.
	 */
	private void runWhenResumed(Runnable action) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (!resumed) {
			pendingAction = action;
			return;
		}
		pendingAction = null;
		resolvingBook = false;
		action.run();
	}
	/**
	 * Called on the resolution thread: the slow lookup stays off the UI thread, and only the
	 * resulting Runnable is posted back.
	 */
	private void postResolvedIntent(Intent intent) {
		final Runnable action = resolveBookAction(intent);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runOnResume(action);
			}
		});
	}

	private void openBookWithError(
			Intent intent,
			Book book,
			Bookmark bookmark,
			BookException error) {
		openBook(intent, book, bookmark, null, error);
	}

	private void openBookWithPlugin(
			Intent intent,
			Book book,
			Bookmark bookmark,
			FormatPlugin plugin) {
		openBook(intent, book, bookmark, plugin, null);
	}

	private void onBookErrorConfirmed(DialogInterface dialog, int which) {
		goToLibrary();
	}

	/**
	 * Both error and chooser dialogs style their button with the same value, once the dialog is
	 * shown and its buttons exist.
	 */
	private void themeBookErrorDialog(AlertDialog dialog, DialogInterface unused) {
		ThemeButtons.styleDialogButton(this, dialog, 24);
	}

	private void themeBookChooserDialog(AlertDialog dialog, DialogInterface unused) {
		ThemeButtons.styleDialogButton(this, dialog, 24);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Runs in onCreate, so native formats are initialised before onResume starts the gate
		// chain and any book resolution.
		NativeFormats.initialize(this);
		UpdateChecker.checkInBackground(this);
	}

	@Override
	protected int layoutId() {
		return LayoutIds.activity_fbreader;
	}
	@Override
	protected void onPause() {
		// Cleared before super so that actions posted from the resolution thread from now on are
		// deferred to pendingAction.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// A waiting resolved action takes priority. In that case the gate chain and intent
		// handling are skipped for this resume.
		if (pendingAction != null) {
			runWhenResumed(pendingAction);
		} else {
			scanLibraryWhenReady();
		}
	}

	/**
	 * Either reports an error and shows the book-info dialog, or starts the reader activity that
	 * matches the plugin type. The book is added to the recently opened list only if startActivity
	 * did not throw. Any failure while launching falls back to the library.
	 */
	private void openBook(
			Intent intent,
			Book book,
			Bookmark bookmark,
			FormatPlugin plugin,
			BookException error) {
		final LibraryClient library = LibraryClient.getInstance(this);
		android.util.Log.d("FBREADER", "BOOK TO OPEN: " + book);
		android.util.Log.d("FBREADER", "WITH BOOKMARK: " + bookmark);
		// The error branch expects a non-null book; resolveBookAction only builds the error
		// Runnable after a book was found. Each file of the book is reported with its short name,
		// URI scheme and display name.
		if (error != null) {
			final Statistics s = new Statistics(this);
			s.reportError("GDS " + error.getMessage());
			for (UriFile f : book.files(this)) {
				s.reportError(
						"GDS " + f.getShortName()
						+ "; " + f.uri.getScheme()
						+ "; " + f.getDisplayName()
				);
			}
			final AlertDialog dialog =
					BookInfoDialogs.createInfoDialog(this, book)
						.setPositiveButton(ResourceIds.open_library, (d, w) -> onBookErrorConfirmed(d, w))
						.create();
			dialog.setOnShowListener((d) -> themeBookErrorDialog(dialog, d));
			replaceCurrentDialog(dialog);
			return;
		}

		android.util.Log.d("FBREADER", "Plugin: " + plugin);
		final Intent bookIntent;
		if (plugin instanceof TextFormatPlugin) {
			bookIntent = new Intent(this, FBReaderTextActivity.class);
			String action = intent.getAction();
			// Shared content reaches the text reader as ACTION_VIEW; any other action is passed
			// through unchanged.
			if (android.content.Intent.ACTION_SEND.equals(action)) {
				action = android.content.Intent.ACTION_VIEW;
			}
			bookIntent.setAction(action);
		} else if (plugin instanceof ImageFormatPlugin) {
			// Image-format books always open with ACTION_VIEW. The READ_ALOUD route only adds an
			// extra asking the reader to start reading aloud on open.
			bookIntent = new Intent(this, FBReaderExt.class);
			bookIntent.setAction(android.content.Intent.ACTION_VIEW);
			if (ActivityRoute.READ_ALOUD.action()
					.equals(intent.getAction())) {
				bookIntent.putExtra("org.zenvovel.app.format.READ_ALOUD_ON_OPEN",
					true);
			}
		} else {
			android.util.Log.e("FBREADER", "Unsupported format handler: " + plugin);
			goToLibrary();
			return;
		}

		BookIntents.putBookInIntent(bookIntent, book);
		BookIntents.putBookmarkInIntent(bookIntent, bookmark);
		try {
			startActivity(bookIntent);
			overridePendingTransition(0, 0);
			library.addBookToRecentlyOpened(book);
			finish();
		} catch (Throwable t) {
			android.util.Log.e("FBREADER", "Cannot open reader", t);
			goToLibrary();
		}
	}

	private void onCancelExit(DialogInterface dialog, int which) {
		finish();
	}

	private void onOkExit(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Tries the per-app all-files settings screen first, then the general list, then a dialog that
	 * finishes the activity. Request code 46 has no case in onActivityResult, so its result goes
	 * to the superclass. The grant is checked again when onResume reruns the chain.
	 */
	private void requestAllFilesAccess(DialogInterface dialog, int which) {
		Intent intent;
		try {
			intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 46);
		} catch (ActivityNotFoundException e) {
			try {
				intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				startActivityForResult(intent, 46);
			} catch (ActivityNotFoundException e2) {
				replaceCurrentDialog(new org.zenvovel.md.MonochromeDialogBuilder(this)
					.setMessage(StringIds.f_perm_restart)
					.setPositiveButton(android.R.string.ok, (d, w) -> onOkExit(d, w))
					.create());
			}
		}
	}
	private void themeStorageDialog(AlertDialog dialog, DialogInterface unused) {
		ThemeButtons.styleDialogButtonPair(this, dialog, 16);
	}

	/**
	 * Returns true, after initialising folders through onStoragePermissionGranted(true), only when
	 * all-files access is already held. Otherwise it shows the request dialog, unless a dialog is
	 * already visible, and returns false. isFirst selects the first-time wording;
	 * checkStoragePermission passes true when no document-tree picker exists.
	 */
	private boolean checkAllFilesAccess(boolean isFirst) {
		if (Environment.isExternalStorageManager()) {
			onStoragePermissionGranted(true);
			return true;
		}
		AlertDialog dlg = currentDialog;
		if (dlg == null || !dlg.isShowing()) {
			MaterialAlertDialogBuilder b =
				new org.zenvovel.md.MonochromeDialogBuilder(this)
					.setTitle(isFirst ? StringIds.f_storage_perm_title : StringIds.f_perm_error);
			int msg = isFirst ? StringIds.f_storage_perm_message : StringIds.f_permission_required;
			AlertDialog dialog = b.setMessage(getText(msg))
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, (d, w) -> onCancelExit(d, w))
				.setPositiveButton(isFirst ? StringIds.f_storage_grant : StringIds.f_grant_permission,
					(d, w) -> requestAllFilesAccess(d, w))
				.create();
			dialog.setOnShowListener((d) -> themeStorageDialog(dialog, d));
			replaceCurrentDialog(dialog);
		}
		return false;
	}

	/**
	 * Removes trailing whitespace that the HTML conversion can leave, such as the line breaks
	 * after block tags. A converted "Text\n\n" becomes "Text", so the dialog message ends without
	 * blank space.
	 */
	private CharSequence buildHtmlMessage() {
		SpannableStringBuilder ssb = new SpannableStringBuilder(
			Html.fromHtml(getString(StringIds.f_storage_path_desc)));
		while (ssb.length() > 0
				&& Character.isWhitespace(ssb.charAt(ssb.length() - 1))) {
			ssb.delete(ssb.length() - 1, ssb.length());
		}
		return ssb;
	}

	/**
	 * Gates run in order and each can stop the pass: storage, then the restored-folder chooser,
	 * then notifications. The scan is delayed by one second; if WorkManager cannot enqueue it, the
	 * scan is started directly. When LaunchGate.canRunNow returns false, the intent handler is
	 * passed to it and is not run here.
	 */
	private void scanLibraryWhenReady() {
		if (!checkStoragePermission()) {
			return;
		}
		if (!ensureBookFolderAccess()) {
			return;
		}
		if (!ensureNotificationsAllowed()) {
			return;
		}
		if (libraryScanNeeded) {
			OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(LibraryScanningWorker.class)
				.setInitialDelay(1L, TimeUnit.SECONDS).build();
			try {
				WorkManager.getInstance(this).enqueue(job);
			} catch (Exception e) {
				LibraryScanningService.tryStartScan(getApplicationContext());
			}
		}
		Runnable deferredWork = this::handleCurrentIntent;
		if (LaunchGate.canRunNow(this, deferredWork)) {
			deferredWork.run();
		}
	}

	protected boolean ensureNotificationsAllowed() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions pass this
		// gate at once.
		if (Build.VERSION.SDK_INT >= 33) {
			return ensureNotificationPermission();
		}
		return true;
	}

	/**
	 * Asks at most once per stored flag. The flag is set right after the request, so the next pass
	 * returns true whatever the user answered. Returning false stops the chain until the system
	 * prompt closes and onResume runs again.
	 */
	private boolean ensureNotificationPermission() {
		if (notificationPrefs().isEnabled()) {
			return true;
		}
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm.areNotificationsEnabled()) {
			return true;
		}
		ActivityCompat.requestPermissions(this,
			new String[] { Manifest.permission.POST_NOTIFICATIONS },
			REQUEST_NOTIFICATION_PERMISSION);
		notificationPrefs().setEnabled(true);
		return false;
	}

	/**
	 * Switches to the file-scheme path, clears any dialog and reruns the chain on the next frame.
	 * checkStoragePermission then takes the non-content branch.
	 */
	private void restartStorageCheck() {
		SchemeSupport.enableFileSchemeFallback(this);
		replaceCurrentDialog(null);
		getWindow().getDecorView().post(this::scanLibraryWhenReady);
	}

	/**
	 * Applies only while the restored-folder preference is on. In file-scheme mode it opens
	 * LocalFileChooser once and waits for REQUEST_FILE_CHOOSER. In content mode it clears the
	 * preference and requests a scan.
	 */
	private boolean ensureBookFolderAccess() {
		BooleanSetting folderSetting = RestoredBooks.restoredFolderPreference(this);
		if (!folderSetting.isEnabled()) {
			return true;
		}
		if (!SchemeSupport.isContentSchemeEnabled(this)) {
			if (!fileChooserShown) {
				fileChooserShown = true;
				LocalFileChooser.startForResult(
					this,
					BookFolders.getInstance(this).getDownloadsFolderUri(),
					true,
					REQUEST_FILE_CHOOSER);
			}
			return false;
		}
		folderSetting.setEnabled(false);
		libraryScanNeeded = true;
		return true;
	}
	/**
	 * Queue of folder URIs still waiting for a grant. checkPersistedUris takes them from the
	 * front, one dialog per resume.
	 */
	private final LinkedList pendingTreeUris = new LinkedList();
	/**
	 * Granted tree URIs without duplicates, in the order they were granted. It is written to the
	 * books-path setting once the queue drains.
	 */
	private final LinkedList grantedUris = new LinkedList();

	/**
	 * A tree URI is converted to its root document URI for EXTRA_INITIAL_URI; if the conversion
	 * throws, the URI is passed unchanged. The flags ask for persistable read and write access.
	 */
	private final Intent createOpenTreeIntent(Uri initialUri) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		if (initialUri != null) {
			Uri initial = initialUri;
			if (!android.provider.DocumentsContract.isDocumentUri(this, initial)) {
				try {
					initial = android.provider.DocumentsContract.buildDocumentUriUsingTree(
						initial,
						android.provider.DocumentsContract.getTreeDocumentId(initial));
				} catch (Exception e) {
				}
			}
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
		}
		intent.addFlags(
			Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		return intent;
	}

	/**
	 * Request 43 stores the picked tree as the downloads folder. If no picker activity exists,
	 * storage checking restarts in file-scheme mode.
	 */
	private void launchTreeIntent(Intent intent, DialogInterface d, int which) {
		try {
			startActivityForResult(intent, 43);
		} catch (ActivityNotFoundException ex) {
			restartStorageCheck();
		}
	}

	/**
	 * Request 44 adds the picked tree to grantedUris, with the same file-scheme fallback as
	 * launchTreeIntent.
	 */
	private void launchGrantIntent(Intent intent, DialogInterface d, int which) {
		try {
			startActivityForResult(intent, 44);
		} catch (ActivityNotFoundException ex) {
			restartStorageCheck();
		}
	}

	/**
	 * Checks membership with a linear scan so each URI is stored once, whether it was matched in
	 * the index or returned by the picker.
	 */
	private void addGrantedUri(Uri uri) {
		if (!grantedUris.contains(uri)) {
			grantedUris.add(uri);
		}
	}

	/**
	 * Content-scheme mode without a document-tree picker is switched to file-scheme mode first.
	 * The three branches are then: persisted tree grants in content mode, all-files access from
	 * API 30, and the separate check below API 30.
	 */
	private boolean checkStoragePermission() {
		boolean hasSaf = SchemeSupport.hasDocumentTreeActivity(this);
		if (SchemeSupport.isContentSchemeEnabled(this) && !hasSaf) {
			SchemeSupport.enableFileSchemeFallback(this);
		}
		if (SchemeSupport.isContentSchemeEnabled(this)) {
			return checkPersistedUris();
		}
		if (Build.VERSION.SDK_INT >= 30) {
			return checkAllFilesAccess(!hasSaf);
		}
		return checkStoragePermissionPre29();
	}
	/**
	 * Makes sure the downloads tree and every books folder have persisted read and write grants.
	 * It asks for the first missing one with a dialog and returns false. Each resume after a
	 * picker result continues with the rest of pendingTreeUris. It returns true only when nothing
	 * is left to ask for.
	 */
	private boolean checkPersistedUris() {
		// Index of grants that carry both read and write permission, keyed by URI and by tree
		// document id. Grants whose tree id cannot be read are only kept by URI.
		class UriIndex {
			final Set uris = new HashSet();
			final Map byTreeId = new HashMap();
			UriIndex() {
				for (android.content.UriPermission p : getContentResolver().getPersistedUriPermissions()) {
					if (!p.isReadPermission() || !p.isWritePermission()) {
						continue;
					}
					Uri uri = p.getUri();
					uris.add(uri);
					try {
						byTreeId.put(android.provider.DocumentsContract.getTreeDocumentId(uri), uri);
					} catch (Exception e) {
					}
				}
			}
			/**
			 * An exact URI match always wins. With acceptTreeId, a URI whose document id equals a
			 * granted tree's id maps to that tree's URI; parse failures count as no match.
			 */
			Uri resolve(Uri uri, boolean acceptTreeId) {
				if (uris.contains(uri)) {
					return uri;
				}
				if (!acceptTreeId) {
					return null;
				}
				try {
					return (Uri)byTreeId.get(android.provider.DocumentsContract.getDocumentId(uri));
				} catch (Exception e) {
					return null;
				}
			}
		}
		UriIndex index = new UriIndex();
		BookFolders bookFolders = BookFolders.getInstance(this);
		StringSetting downloadsSetting = bookFolders.getDownloadsFolderSetting();
		Uri downloads = null;
		if (!downloadsSetting.getString().isEmpty()) {
			try {
				downloads = Uri.parse(downloadsSetting.getString());
			} catch (Exception e) {
			}
		}
		if (downloads == null) {
			downloads = UriConverter.getDownloadsDirectoryUri(this);
		}
		Uri resolved = null;
		// While the restored-folder preference is on and no downloads folder is saved, the
		// downloads grant is treated as missing, so the downloads tree dialog below is shown.
		if (RestoredBooks.restoredFolderPreference(this).isEnabled()
			&& downloadsSetting.getString().isEmpty()) {
			resolved = null;
		} else {
			resolved = index.resolve(downloads, true);
		}
		if (resolved != null) {
			downloadsSetting.setString(resolved.toString());
			StringListSetting booksFolders = bookFolders.getBooksPathSetting();
			// All queued folders were handled on earlier passes, so the granted list is saved as
			// the books paths.
			if (pendingTreeUris.isEmpty() && !grantedUris.isEmpty()) {
				ArrayList saved = new ArrayList(grantedUris.size());
				for (Object o : grantedUris) {
					saved.add(((Uri)o).toString());
				}
				booksFolders.setList(saved);
				return true;
			}
			// First pass: the queue is seeded from saved books paths. If there are none, it uses
			// converted books-directory paths, and finally the downloads folder.
			if (pendingTreeUris.isEmpty() && grantedUris.isEmpty()) {
				for (String s : (List<String>)booksFolders.getList()) {
					try {
						pendingTreeUris.add(Uri.parse(s));
					} catch (Exception e) {
					}
				}
				if (!pendingTreeUris.isEmpty()) {
					// nothing to ask for when every saved folder is still granted
					boolean allResolved = true;
					for (Object o : pendingTreeUris) {
						if (index.resolve((Uri)o, false) == null) {
							allResolved = false;
							break;
						}
					}
					if (allResolved) {
						return true;
					}
				}
				if (pendingTreeUris.isEmpty()) {
					// Paths that cannot be converted to content URIs are skipped.
					for (String s : (List<String>)bookFolders.getBooksDirectorySetting().getList()) {
						Uri uri = UriConverter.toContentUri(this, s);
						if (uri != null) {
							pendingTreeUris.add(uri);
						}
					}
				}
				if (pendingTreeUris.isEmpty()) {
					pendingTreeUris.add(bookFolders.getDownloadsFolderUri());
				}
			}
			for (Object o : pendingTreeUris) {
			}
			// Granted entries move to grantedUris. The first one without a grant stops the loop
			// with a dialog; it has already been removed from the queue, and request 44 records
			// its grant.
			while (!pendingTreeUris.isEmpty()) {
				Uri request = (Uri)pendingTreeUris.remove(0);
				Uri resolvedUri = index.resolve(request, true);
				if (resolvedUri != null) {
					addGrantedUri(resolvedUri);
					continue;
				}
				Intent intent = createOpenTreeIntent(request);
				// Label for the dialog: the document id, else the tree id, else the raw path.
				String name;
				try {
					name = android.provider.DocumentsContract.getDocumentId(request);
				} catch (Exception e) {
					try {
						name = android.provider.DocumentsContract.getTreeDocumentId(request);
					} catch (Exception e2) {
						name = request.getPath();
					}
				}
				showThemedDialog(new org.zenvovel.md.MonochromeDialogBuilder(this)
					.setTitle(StringIds.f_perm_title)
					.setMessage(getString(StringIds.f_dir_grant, name))
					.setIcon(0)
					.setCancelable(false)
					.setPositiveButton(StringIds.f_open_tree,
						(d, w) -> launchGrantIntent(intent, d, w))
					.create());
				return false;
			}
			ArrayList saved = new ArrayList(grantedUris.size());
			for (Object o : grantedUris) {
				saved.add(((Uri)o).toString());
			}
			booksFolders.setList(saved);
			return true;
		}
		// The downloads folder has no grant: ask for its tree first. The books folders are handled
		// on later passes.
		Intent intent = createOpenTreeIntent(downloads);
		showThemedDialog(new org.zenvovel.md.MonochromeDialogBuilder(this)
			.setTitle(StringIds.f_storage_perm_title)
			.setMessage(buildHtmlMessage())
			.setIcon(0)
			.setCancelable(false)
			.setPositiveButton(StringIds.f_open_tree,
				(d, w) -> launchTreeIntent(intent, d, w))
			.create());
		return false;
	}

	private void showThemedDialog(AlertDialog dialog) {
		dialog.setOnShowListener((d) -> themeBookChooserDialog(dialog, d));
		replaceCurrentDialog(dialog);
	}

	@Override
	protected void onStoragePermissionGranted(boolean initialize) {
		if (!initialize) {
			return;
		}
		boolean migrated = UriConverter.migratePaths(this);
		libraryScanNeeded |= migrated;

		BookFolders bookFolders = BookFolders.getInstance(this);
		StringSetting downloadsSetting = bookFolders.getDownloadsFolderSetting();
		if (downloadsSetting.getString().isEmpty()) {
			downloadsSetting.setString(
				UriConverter.getDownloadsDirectoryUri(this).toString());
		}

		Uri downloadsUri = bookFolders.getDownloadsFolderUri();
		if (downloadsUri != null && "file".equals(downloadsUri.getScheme())) {
			new File(downloadsUri.getPath()).mkdirs();
		}

		StringListSetting booksFoldersSetting = bookFolders.getBooksPathSetting();
		if (booksFoldersSetting.getList().isEmpty()) {
			List bookFolderList = bookFolders.getBooksDirectorySetting().getList();
			ArrayList convertedUris = new ArrayList();
			for (String path : (List<String>)bookFolderList) {
				Uri uri = UriConverter.toContentUri(this, path);
				if (uri != null) {
					convertedUris.add(uri);
				}
			}
			ArrayList saved = new ArrayList();
			for (Uri uri : (ArrayList<Uri>)convertedUris) {
				saved.add(uri.toString());
			}
			if (saved.isEmpty()) {
				saved.add(downloadsSetting.getString());
			}
			booksFoldersSetting.setList(saved);
		}

		for (String s : (List<String>)booksFoldersSetting.getList()) {
		}
	}

	private void handleCurrentIntent() {
		handleIntent(getIntent());
	}

	private void runOnResume(Runnable action) {
		runWhenResumed(action);
	}

	/**
	 * Ignored while a resolution is in flight. Picker, action-scheme and launcher intents are
	 * handled directly. Anything else is copied and resolved on a background thread.
	 */
	private void handleIntent(final Intent intent) {
		Log.d("FBREADER", "INTENT: " + intent);
		if (resolvingBook) {
			return;
		}
		if (intent == null) {
			goToLibrary();
			return;
		}

		if (ActivityRoute.PICK_FILE.action().equals(intent.getAction())) {
			if (!SchemeSupport.isContentSchemeEnabled(this)) {
				LocalFileChooser.startForSingle(this, 42);
				return;
			}
			// Opens any file type with persistable read and write grants. If nothing handles
			// OPEN_DOCUMENT, it uses GET_CONTENT; setFlags there replaces all flags with the read
			// grant alone.
			Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			chooser.setType("*/*");
			chooser.addCategory(Intent.CATEGORY_OPENABLE);
			chooser.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			chooser.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (chooser.resolveActivity(getPackageManager()) == null) {
				chooser.setAction(Intent.ACTION_GET_CONTENT);
				chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			try {
				startActivityForResult(chooser, 42);
			} catch (ActivityNotFoundException e) {
				goToLibrary();
			}
			return;
		}

		if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			if (data != null) {
				final String scheme = data.getScheme();
				// Only "library" and "preferences" are acted on here; any other action URI falls
				// through to book resolution.
				if ("fbreader-action".equals(scheme)
					|| "com-fbreader-action".equals(scheme)) {
					switch (data.getEncodedSchemeSpecificPart()) {
						case "library":
							goToLibrary();
							return;
						case "preferences": {
							Intent prefs = ActivityRoute.PREFERENCES
								.createIntent(this);
							// The URI fragment names the preferences screen to open.
							prefs.putExtra("open_screen", data.getFragment());
							startActivity(prefs);
							finish();
							return;
						}
					}
				}
			}
		}

		// A plain launcher start goes back to the library when that was the last place the user
		// was.
		if (isMainLauncherIntent(intent)
			&& LastDestination.getLastDestination(this)
				== LastDestination.Destination.LIBRARY) {
			goToLibrary();
			return;
		}

		final Intent resolvedIntent = new Intent(intent);
		resolvingBook = true;
		new Thread(() -> postResolvedIntent(resolvedIntent),
			"FBReader book resolution").start();
	}
	/**
	 * True only for ACTION_MAIN with neither data nor MIME type, as a launcher icon sends; a MAIN
	 * intent carrying a file URI does not match.
	 */
	private static boolean isMainLauncherIntent(Intent intent) {
		return android.content.Intent.ACTION_MAIN.equals(intent.getAction())
			&& intent.getData() == null
			&& intent.getType() == null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs before the onResume that follows, so the state set here is seen when the gate chain
		// runs again.
		switch (requestCode) {
			case REQUEST_FILE_CHOOSER: {
				fileChooserShown = false;
				// A chosen folder becomes both the downloads folder and the only books path. A
				// cancel finishes the activity.
				if (resultCode == RESULT_OK && data != null
					&& LocalFileChooser.getSelectedUri(data) != null) {
					String configured = LocalFileChooser.getSelectedUri(data).toString();
					BookFolders bookFolders = BookFolders.getInstance(this);
					bookFolders.getDownloadsFolderSetting().setString(configured);
					bookFolders.getBooksPathSetting()
						.setList(Collections.singletonList(configured));
					RestoredBooks.restoredFolderPreference(this).setEnabled(false);
					libraryScanNeeded = true;
				} else {
					finish();
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION: {
				break;
			}
			case 43: // tree URI
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					// If taking the grant fails, nothing is stored, and the next pass shows the
					// downloads dialog again.
					try {
						getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						libraryScanNeeded = true;
						BookFolders.getInstance(this).getDownloadsFolderSetting()
							.setString(uri.toString());
					} catch (Exception e) {
					}
				}
				break;
			case 42: // file picker result
				if (resultCode == RESULT_OK && data != null) {
					// The picked document is re-dispatched as a view request; resolvingBook is
					// still false because the PICK_FILE branch returned before setting it.
					data.setAction(ActivityRoute.VIEW.action());
					handleIntent(data);
				} else {
					goToLibrary();
				}
				break;
			case 44: // grant URI
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					try {
						getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						libraryScanNeeded = true;
						addGrantedUri(uri);
					} catch (Exception e) {
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
    }
}
