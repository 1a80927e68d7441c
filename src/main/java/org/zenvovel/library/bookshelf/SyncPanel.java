/*
 * Drives a settings panel, found in the activity layout, that shows either the book-folder section
 * or the sync section depending on whether showFiles or showSync was last called. The folder
 * section edits the books path list and the downloads folder through BookFolders settings. Clicks
 * open a folder chooser with request code 106 or 107, and the host must forward results to
 * onActivityResult, which validates the returned Uri, stores it and redraws. The sync section
 * turns cloud sync on through authorization or off through logout, and picks the sync mode. The
 * three Runnables let the host react when the panel is dismissed, before a shelf opens, and after
 * sync is switched.
 */
package org.zenvovel.library.bookshelf;

import settings.StringListSetting;

import ui.MediaControls;

import app.actions.StringRes;
import app.files.BookFolders;
import app.files.SchemeSupport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.common.NetworkUtils;
import org.zenvovel.filechooser.LocalFileChooser;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanningService;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.sync.SyncSettings;

final class SyncPanel {
  /**
   * True while refreshSyncMode writes the switch, so onSyncSwitchChanged ignores changes made by
   * code rather than by the user.
   */
  private boolean updatingSwitch;

  private final Activity activity;
  private final Runnable onHidden;
  private final Runnable onOpenLibrary;
  private final Runnable onSyncChanged;
  private final View panelView;
  private final TextView titleView;
  private final NestedScrollView scrollView;
  private final View syncContainer;
  private final View filesContainer;
  private final SwitchMaterial syncSwitch;
  private final View syncRow;
  private final TextView syncStatusView;
  private final View failedUploadsRow;
  private final TextView failedUploadsCountView;
  private final LinearLayout pathList;
  private final TextView pathSummaryView;
  private final SwitchMaterial scanSwitch;
  private final TextView scanLabelView;

  /**
   * View against which the panel scroll is fitted on every show and refresh.
   */
  private final View anchorView;

  /**
   * Index of the books path entry that the pending chooser result replaces; -1 (the add button)
   * means append. It is set in pickPathAt and read in onActivityResult.
   */
  private int selectedIndex = -1;
  /**
   * Tells refreshIfVisible which section to redraw.
   */
  private SourceMode mode = SourceMode.FILES;

  SyncPanel(
      Activity activity,
      Runnable onHidden,
      Runnable onOpenLibrary,
      Runnable onSyncChanged,
      View anchorView) {
    this.activity = activity;
    this.onHidden = onHidden;
    this.onOpenLibrary = onOpenLibrary;
    this.onSyncChanged = onSyncChanged;
    // Views are looked up once, so the activity layout must already contain them when the panel is
    // constructed.
    panelView = activity.findViewById(BookshelfResourceIds.settingsPanel);
    titleView = activity.findViewById(BookshelfResourceIds.settingsPanelTitle);
    scrollView = activity.findViewById(BookshelfResourceIds.settingsPanelScroll);
    syncContainer = activity.findViewById(BookshelfResourceIds.syncSection);
    filesContainer = activity.findViewById(BookshelfResourceIds.foldersSection);
    syncSwitch = activity.findViewById(BookshelfResourceIds.syncSwitch);
    syncRow = activity.findViewById(BookshelfResourceIds.syncPolicyRow);
    syncStatusView = activity.findViewById(BookshelfResourceIds.syncPolicyValue);
    failedUploadsRow = activity.findViewById(BookshelfResourceIds.failedUploadsRow);
    failedUploadsCountView = activity.findViewById(BookshelfResourceIds.failedUploadsCount);
    pathList = activity.findViewById(BookshelfResourceIds.folderList);
    pathSummaryView = activity.findViewById(BookshelfResourceIds.downloadsFolderValue);
    scanSwitch = activity.findViewById(BookshelfResourceIds.scanSwitch);
    scanLabelView = activity.findViewById(BookshelfResourceIds.scanSummary);
    this.anchorView = anchorView;

    (activity.findViewById(BookshelfResourceIds.settingsPanelBack)).setOnClickListener(this::onBackClicked);
    (activity.findViewById(BookshelfResourceIds.addFolderButton)).setOnClickListener(this::onAddFileClicked);
    (activity.findViewById(BookshelfResourceIds.downloadsFolderRow)).setOnClickListener(this::onDefaultPathClicked);
    (activity.findViewById(BookshelfResourceIds.scanRow)).setOnClickListener(this::onScanToggleClicked);
    (activity.findViewById(BookshelfResourceIds.failedUploadsButton)).setOnClickListener(this::onFailedUploadsClicked);
    syncRow.setOnClickListener(this::onSyncPolicyClicked);
    syncSwitch.setOnCheckedChangeListener(this::onSyncSwitchChanged);
  }

  void showFiles() {
    mode = SourceMode.FILES;
    titleView.setText(ResourceIds.bookFoldersTitle);
    syncContainer.setVisibility(View.GONE);
    filesContainer.setVisibility(View.VISIBLE);
    refreshPaths();
    showPanel();
  }

  void showSync() {
    mode = SourceMode.SYNC;
    titleView.setText(syncresources.SyncStrings.syncTitle);
    filesContainer.setVisibility(View.GONE);
    syncContainer.setVisibility(View.VISIBLE);
    refreshSyncMode();
    showPanel();
  }

  /**
   * Hides the panel without calling onHidden and reports whether it was visible. dismissPanel adds
   * the callback.
   */
  boolean hidePanel() {
    if (panelView.getVisibility() != View.VISIBLE) {
      return false;
    }
    panelView.setVisibility(View.GONE);
    return true;
  }

  boolean dismissPanel() {
    if (!hidePanel()) {
      return false;
    }
    onHidden.run();
    return true;
  }

  void refreshIfVisible() {
    if (panelView.getVisibility() == View.VISIBLE) {
      if (mode == SourceMode.SYNC) {
        refreshSyncMode();
      } else {
        refreshPaths();
      }
      scrollToAnchor();
    }
  }

  /**
   * Returns false for request codes the panel does not own, so the caller can pass them on. Every
   * 106 or 107 result is consumed, including cancelled or rejected picks.
   */
  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!isFileRequest(requestCode)) {
      return false;
    }
    if (resultCode == Activity.RESULT_OK && data != null && LocalFileChooser.getSelectedUri(data) != null) {
      final Uri uri = LocalFileChooser.getSelectedUri(data);

      final String scheme = uri.getScheme();
      // A content Uri keeps access by taking a persistable permission limited to the read and
      // write flags granted in the result. If that throws, the message is shown and nothing is
      // saved. Schemes other than content and file are rejected.
      if ("content".equals(scheme)) {
        try {
          final int perms = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          activity.getContentResolver().takePersistableUriPermission(uri, perms);
        } catch (RuntimeException e) {
          MediaControls.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
          return true;
        }
      } else if (!"file".equals(scheme)) {
        MediaControls.makeText(activity, ResourceIds.folderNotSet, Toast.LENGTH_LONG).show();
        return true;
      }
      final BookFolders folders = BookFolders.getInstance(activity);
      // Downloads folder: a file Uri must name an existing directory that is both readable and
      // writable. A content Uri is stored without that check.
      if (requestCode == 107) {
        if ("file".equals(scheme)) {
          final File outFolder = uri.getPath() != null ? new File(uri.getPath()) : null;
          if (outFolder == null || !outFolder.isDirectory() || !outFolder.canRead() || !outFolder.canWrite()) {
            MediaControls.makeText(activity, ResourceIds.folderNotWritable, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        folders.getDownloadsFolderSetting().setString(uri.toString());
      } else {
        final StringListSetting setting = folders.getBooksPathSetting();
        final List<String> list = new ArrayList<>(setting.getList());
        final String uriName = uri.toString();
        // A duplicate passes only when it is the entry being replaced. Example: with list [A, B]
        // and selectedIndex 1, picking A fails because A sits at index 0, while picking B again
        // passes and rewrites index 1 in place.
        if (list.indexOf(uriName) >= 0 && list.indexOf(uriName) != selectedIndex) {
          MediaControls.makeText(activity, activity.getString(ResourceIds.folderAlreadyInList, displayNameOf(uri)), Toast.LENGTH_LONG)
              .show();
          return true;
        }

        // A valid index replaces that entry. Otherwise, for an add or an index that has gone
        // stale, the Uri is appended unless it is already present. Either change starts a rescan.
        if (selectedIndex >= 0 && selectedIndex < list.size()) {
          list.set(selectedIndex, uriName);
        } else if (!list.contains(uriName)) {
          list.add(uriName);
        }
        setting.setList(list);
        showScanBusyMessage();
      }
      refreshPaths();
    }
    return true;
  }

  private void showPanel() {
    // Resets to the top so a previous scroll position does not carry over. bringToFront keeps the
    // panel above sibling views.
    scrollView.scrollTo(0, 0);
    panelView.bringToFront();
    panelView.setVisibility(View.VISIBLE);
    scrollToAnchor();
  }

  /**
   * Rebuilds the folder rows from scratch. Unparseable entries are skipped, but i still counts
   * them, so each row's index matches the stored list position that pickPathAt and removePath use.
   */
  private void refreshPaths() {
    final BookFolders folders = BookFolders.getInstance(activity);
    final StringListSetting pathsSetting = folders.getBooksPathSetting();
    final List<String> paths = pathsSetting.getList();
    pathList.removeAllViews();
    for (int i = 0; i < paths.size(); i++) {
      final Uri uri;
      try {
        uri = Uri.parse(paths.get(i));
      } catch (RuntimeException e) {
        continue;
      }
      final View row = LayoutInflater.from(activity).inflate(BookshelfResourceIdsSet.folderItemLayout,
          pathList,
          false);

      final String displayName = displayNameOf(uri);
      ((TextView) row.findViewById(BookshelfResourceIds.folderItemTitle)).setText(displayName);

      final int index = i;
      row.setOnClickListener(v -> onPathItemClicked(index, v));

      final ImageButton remove = row.findViewById(BookshelfResourceIds.folderItemRemove);
      // The remove button is hidden when only one folder is stored, and removePath enforces the
      // same rule. The count includes any skipped entries.
      remove.setVisibility(paths.size() > 1 ? View.VISIBLE : View.GONE);
      remove.setOnClickListener(v -> onPathRemoveClicked(index, displayName, v));
      pathList.addView(row);
    }

    final String defaultPath = folders.getDownloadsFolderSetting().getString();
    pathSummaryView.setText(TextUtils.isEmpty(defaultPath)
        ? activity.getText(ResourceIds.folderNotSet)
        : displayNameOf(Uri.parse(defaultPath)));

    final boolean scanEnabled = AppComponent.get(activity).scanEnabled.getValue();
    scanSwitch.setChecked(scanEnabled);
    updateScanLabel(scanEnabled);
  }

  private void onAddFileClicked(View v) {
    pickPathAt(-1);
  }

  private void onDefaultPathClicked(View v) {
    pickDefaultPath();
  }

  /**
   * The whole row acts as the toggle. The new state is the inverse of the switch; it is saved
   * first, then mirrored in the switch and its label.
   */
  private void onScanToggleClicked(View v) {
    final boolean enabled = !scanSwitch.isChecked();
    AppComponent.get(activity).scanEnabled.setValue(enabled);
    scanSwitch.setChecked(enabled);
    updateScanLabel(enabled);
  }

  private void onFailedUploadsClicked(View v) {
    openFailedUploads();
  }

  private void onSyncPolicyClicked(View v) {
    showSyncPolicyDialog();
  }

  private void updateScanLabel(boolean enabled) {
    scanLabelView.setText(enabled ? ResourceIds.scanEnabledSummary : ResourceIds.scanDisabledSummary);
  }

  private void onSyncSwitchChanged(CompoundButton buttonView, boolean enabled) {
    if (updatingSwitch) {
      return;
    }
    applySyncEnabled(enabled);
  }

  private void onPathItemClicked(int index, View v) {
    pickPathAt(index);
  }

  private void onPathRemoveClicked(int index, String name, View v) {
    showRemovePathDialog(index, name);
  }

  /**
   * Starts a library scan after a folder change. Only when a scan is already running does the user
   * see a notice.
   */
  private void showScanBusyMessage() {
    final LibraryScanningService.ScanResult result = LibraryScanningService.startScanWithProgress(activity);
    if (result == LibraryScanningService.ScanResult.AlreadyRunning) {
      MediaControls.makeText(activity, ResourceIds.scanAlreadyRunning, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The dialog arguments are unused. The index is rechecked against the current list, and the last
   * remaining folder is never removed.
   */
  private void removePath(int index, DialogInterface dialog, int which) {
    final StringListSetting setting = BookFolders.getInstance(activity).getBooksPathSetting();
    final List<String> list = new ArrayList<>(setting.getList());
    if (index >= 0 && index < list.size() && list.size() > 1) {
      list.remove(index);
      setting.setList(list);
      showScanBusyMessage();
      refreshPaths();
    }
  }

  /**
   * Re-reads all sync state into the views, with updatingSwitch set so that setChecked does not
   * re-enter applySyncEnabled. The failed-uploads row appears only when some book carries the
   * sync-failure label, and it shows a plural count.
   */
  private void refreshSyncMode() {
    final SyncSettings syncSettings = SyncSettings.get(activity);
    updatingSwitch = true;
    syncSwitch.setEnabled(true);
    syncSwitch.setChecked(syncSettings.enabled.isEnabled());
    updateSyncStatus();
    setSyncEnabled(syncSettings.enabled.isEnabled());

    final int failedBooksCount = LibraryClient.getInstance(activity)
        .listBooksForQuery(BookQuery.create(new BookMatcher.LabelMatcher("sync-failure"), Integer.MAX_VALUE))
        .size();
    failedUploadsRow.setVisibility(failedBooksCount > 0 ? View.VISIBLE : View.GONE);
    if (failedBooksCount > 0) {
      failedUploadsCountView.setText(activity.getResources().getQuantityString(
          BookshelfResourceIdsTriple.failedUploadsBooks, failedBooksCount, failedBooksCount));
    }
    updatingSwitch = false;
  }

  private void updateSyncStatus() {
    final SyncSettings.Mode syncAccount =
        (SyncSettings.Mode) SyncSettings.get(activity).booksSyncMode.getEnum();
    syncStatusView.setText(syncAccount.stringResourceId);
  }

  private void setSyncEnabled(boolean enabled) {
    syncRow.setEnabled(enabled);
    MdTintHelper.setViewAlpha(syncRow, enabled ? 1.0f : 0.5f);
  }

  /**
   * Turning sync off takes effect at once: logout, store false, broadcast, dim the mode row and
   * notify. Turning it on needs a network connection and a successful authorization. The switch
   * stays disabled until a callback arrives. Each callback moves to the UI thread and calls
   * refreshSyncMode, which re-enables the switch; on cancel or failure it resets the switch to the
   * stored setting.
   */
  private void applySyncEnabled(boolean enabled) {
    final SyncSettings syncSettings = SyncSettings.get(activity);
    if (!enabled) {
      NativeCloudAuthorization.logout(activity);
      syncSettings.enabled.setEnabled(false);
      SyncBroadcasts.updateSyncState(activity);
      setSyncEnabled(false);
      onSyncChanged.run();
      return;
    }
    // When offline, a toast is shown and refreshSyncMode flips the switch back to the stored
    // value.
    if (!NetworkUtils.isConnected(activity)) {
      MediaControls.makeText(activity, StringRes.noNetworkConnection, Toast.LENGTH_LONG).show();
      refreshSyncMode();
      return;
    }
    syncSwitch.setEnabled(false);
    NativeCloudAuthorization.authorize(activity, new NativeCloudAuthorization.Callback() {
      @Override
      public void onSuccess(String s) {
        activity.runOnUiThread(() -> {
          syncSettings.enabled.setEnabled(true);
          SyncBroadcasts.updateSyncState(activity);
          refreshSyncMode();
          onSyncChanged.run();
        });
      }

      @Override
      public void onCancelled(String s) {
        activity.runOnUiThread(SyncPanel.this::refreshSyncMode);
      }

      @Override
      public void onFailure(ErrorResponse errorResponse) {
        activity.runOnUiThread(() -> {
          final String message = NetworkErrorMessages.describeError(activity, errorResponse);
          if (!TextUtils.isEmpty(message)) {
            MediaControls.makeText(activity, message, Toast.LENGTH_LONG).show();
          }
          refreshSyncMode();
        });
      }
    });
  }

  /**
   * Offers the three modes in a fixed order. curIdx stays 0 (never) if the stored mode matches
   * none of them. Picking a mode saves it, updates the summary and closes the dialog.
   */
  private void showSyncPolicyDialog() {
    final SyncSettings syncSettings = SyncSettings.get(activity);
    final SyncSettings.Mode[] items = {
        SyncSettings.Mode.never,
        SyncSettings.Mode.viaWifi,
        SyncSettings.Mode.always
    };
    int curIdx = 0;
    final CharSequence[] choices = new CharSequence[items.length];
    for (int i = 0; i < items.length; ++i) {
      choices[i] = activity.getText(items[i].stringResourceId);
      if (items[i] == syncSettings.booksSyncMode.getEnum()) {
        curIdx = i;
      }
    }
    new MonochromeDialogBuilder(activity)
        .setTitle(ResourceIds.syncPolicyTitle)
        .setSingleChoiceItems(choices, curIdx, (DialogInterface dialog, int which) -> {
          syncSettings.booksSyncMode.setEnum(items[which]);
          updateSyncStatus();
          dialog.dismiss();
        })
        .show();
  }

  /**
   * Works only when the host is a LibraryActivity. onOpenLibrary runs before the failed-uploads
   * shelf is opened.
   */
  private void openFailedUploads() {
    if (!(activity instanceof LibraryActivity)) {
      return;
    }
    onOpenLibrary.run();
    ((LibraryActivity) activity).openShelf(LibraryShelf.forType(ShelfKind.failedUploads));
  }

  private void onBackClicked(View v) {
    dismissPanel();
  }


  private void scrollToAnchor() {
    org.zenvovel.md.MdLayoutUtils.fitScrollViewToScreen(panelView, scrollView, anchorView);
  }

  /**
   * Uses LocalFileChooser when content Uris are disabled. Otherwise it launches the system
   * document-tree picker, starting at selectedUri after converting it to a document Uri if it is
   * not one already. Any failure while building that start point is ignored. If no activity
   * handles the intent, the file-scheme fallback is turned on and LocalFileChooser is used.
   * Writable access is requested only for request 107.
   */
  private void openFileChooser(int requestCode, Uri selectedUri) {
    if (!SchemeSupport.isContentSchemeEnabled(activity)) {
      LocalFileChooser.startForWritable(activity, selectedUri, requestCode == 107, requestCode);
      return;
    }

    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    if (selectedUri != null && !TextUtils.isEmpty(selectedUri.toString())) {
      try {
        if (!DocumentsContract.isDocumentUri(activity, selectedUri)) {
          selectedUri = DocumentsContract.buildDocumentUriUsingTree(selectedUri,
              DocumentsContract.getTreeDocumentId(selectedUri));
        }
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, selectedUri);
      } catch (Throwable ignored) {
      }
    }
    try {
      activity.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException x) {
      SchemeSupport.enableFileSchemeFallback(activity);
      LocalFileChooser.startForWritable(activity, selectedUri, requestCode == 107, requestCode);
    }
  }

  /**
   * Remembers which entry the result will replace and starts the chooser at that entry. An
   * out-of-range or unparseable entry starts the chooser with no initial Uri.
   */
  private void pickPathAt(int index) {
    selectedIndex = index;
    final List<String> paths = BookFolders.getInstance(activity).getBooksPathSetting().getList();
    final Uri initial;
    if (index < 0 || index >= paths.size()) {
      initial = null;
    } else {
      Uri t;
      try {
        t = Uri.parse(paths.get(index));
      } catch (RuntimeException e) {
        t = null;
      }
      initial = t;
    }
    openFileChooser(106, initial);
  }

  /**
   * Starts the downloads chooser at the current downloads folder, or with none if reading the
   * folder throws.
   */
  private void pickDefaultPath() {
    Uri t;
    try {
      t = BookFolders.getInstance(activity).getDownloadsFolderUri();
    } catch (RuntimeException e) {
      t = null;
    }
    openFileChooser(107, t);
  }

  private void showRemovePathDialog(int index, String name) {
    AlertDialog dialog = new MonochromeDialogBuilder(activity)
        .setTitle(ResourceIds.removeFolder)
        .setMessage(activity.getString(ResourceIds.removeFolderQuestion, name))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(ResourceIds.removeFolder, (d, w) -> removePath(index, d, w))
        .create();
    // Button styling is applied in the show listener, once the dialog's buttons exist.
    dialog.setOnShowListener(d -> org.zenvovel.theme.ThemeButtons.styleDialogButtonPair(
        activity,
        dialog,
        16));
    dialog.show();
  }

  /**
   * Prefers the display name that UriFile reports. If the lookup throws or yields an empty name,
   * the raw Uri string is shown.
   */
  private String displayNameOf(Uri uri) {
    try {
      final String name = UriFile.createFileByUri(activity, uri).getDisplayName();
      if (!TextUtils.isEmpty(name)) {
        return name;
      }
    } catch (Throwable ignored) {
    }
    return uri.toString();
  }

  // 106: books folder chooser, 107: downloads folder chooser
  static boolean isFileRequest(int requestCode) {
    return requestCode == 106 || requestCode == 107;
  }

  private enum SourceMode {
    FILES,
    SYNC
  }
}
