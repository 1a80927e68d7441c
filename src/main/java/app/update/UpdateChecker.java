package app.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.zalnemex.R;
import app.zalnemex.update.ReleaseManifest;

/**
 * Checks for a newer signed release of the app (ReleaseManifestFetcher) and offers it in the
 * header of the What's new page: the version, the release notes and a button that downloads and
 * verifies the APK (ApkUpdater) and then opens the folder it was saved to. A failed check, as on a
 * device without network, only leaves the header hidden.
 */
public final class UpdateChecker implements AboutScreen.HeaderBinder {
	private static final UpdateChecker instance = new UpdateChecker();
	/**
	 * One thread: checks and the download run one at a time, off the main thread.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "ZalneMex-Updater");
		// A check still waiting for the network never keeps the process alive.
		thread.setDaemon(true);
		return thread;
	});
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The verified newer release, or null.
	 */
	private static volatile ReleaseManifest available;
	/**
	 * The outcome of the last download of the available release, or null.
	 */
	private static volatile IndexedItem result;
	/**
	 * Percent downloaded while a download runs, otherwise -1.
	 */
	private static volatile int progress = -1;

	private UpdateChecker() {
	}

	/**
	 * Looks for a newer release on a background thread; the result is kept for the header.
	 */
	public static void checkInBackground(Context context) {
		final Context appContext = context.getApplicationContext();
		executor.execute(() -> refresh(appContext));
	}

	/**
	 * Installs the header hook for a newly built About screen and forgets a failed download, so
	 * the new screen offers it again.
	 */
	public static void reset() {
		final IndexedItem last = result;
		if (progress < 0 && last != null && last.manifest == null) {
			result = null;
		}
		AboutScreen.setLogoBinder(instance);
	}

	/**
	 * Like checkInBackground. When the release may be offered automatically (see
	 * ReleaseManifestFetcher.shouldOfferUpdate), the activity's What's new page is opened with it.
	 */
	public static void check(Activity activity) {
		final Context appContext = activity.getApplicationContext();
		final WeakReference<Activity> reference = new WeakReference<>(activity);
		executor.execute(() -> {
			final ReleaseManifest manifest = refresh(appContext);
			if (manifest == null || !ReleaseManifestFetcher.shouldOfferUpdate(appContext, manifest)) {
				return;
			}
			mainHandler.post(() -> {
				final Activity target = reference.get();
				if (target != null && !target.isFinishing() && AboutScreen.reopenWhatsNew(target)) {
					ReleaseManifestFetcher.markAutomaticPanelShown(appContext);
				}
			});
		});
	}

	/**
	 * The cached manifest while it is fresh, else the server's. Any failure keeps what was known.
	 */
	private static ReleaseManifest refresh(Context context) {
		try {
			ReleaseManifest manifest = null;
			try {
				manifest = ReleaseManifestFetcher.loadCachedManifest(context);
			} catch (Exception e) {
				// An unusable cache (expired or rejected manifest) is replaced by the server's.
				Log.w("ZalneMexUpdater", "Cannot use cached release manifest", e);
			}
			if (manifest == null) {
				manifest = ReleaseManifestFetcher.fetchManifest(context);
			}
			final ReleaseManifest newer = ReleaseManifestFetcher.isNewerVersion(context, manifest) ? manifest : null;
			final ReleaseManifest previous = available;
			if (newer == null || previous == null || newer.versionCode != previous.versionCode) {
				if (progress < 0) {
					result = null;
				}
			}
			available = newer;
		} catch (Exception | LinkageError e) {
			Log.w("ZalneMexUpdater", "Cannot check for updates", e);
		}
		return available;
	}

	@Override
	public void bindHeader(Activity activity, View logoView, TextView versionText, TextView subtitleText, Button actionButton) {
		final ReleaseManifest manifest = available;
		if (manifest == null) {
			logoView.setVisibility(View.GONE);
			return;
		}
		final Runnable rebind = () -> bindHeader(activity, logoView, versionText, subtitleText, actionButton);
		logoView.setVisibility(View.VISIBLE);
		versionText.setText(activity.getString(R.string.update_available, manifest.versionName));
		final IndexedItem last = result;
		final int percent = progress;
		if (percent >= 0) {
			subtitleText.setText(activity.getString(R.string.update_downloading, percent));
			actionButton.setText(R.string.update_download);
			actionButton.setEnabled(false);
		} else if (last != null && last.manifest != null) {
			final PendingUpdate update = last.manifest;
			subtitleText.setText(activity.getString(R.string.update_saved, update.folderName + "/" + update.fileName));
			actionButton.setText(R.string.open);
			actionButton.setEnabled(true);
			actionButton.setOnClickListener(v -> openFolder(activity, update));
		} else {
			// After a failed download the step that failed is shown, else the release notes.
			subtitleText.setText(last != null ? activity.getString(last.index) : manifest.whatsNew);
			actionButton.setText(R.string.update_download);
			actionButton.setEnabled(true);
			actionButton.setOnClickListener(v -> startDownload(activity, manifest, rebind));
		}
	}

	private static void startDownload(Activity activity, ReleaseManifest manifest, Runnable rebind) {
		if (progress >= 0) {
			return;
		}
		progress = 0;
		result = null;
		rebind.run();
		final Context appContext = activity.getApplicationContext();
		executor.execute(() -> {
			IndexedItem item = null;
			try {
				item = ApkUpdater.prepareUpdate(appContext, manifest, downloadedBytes -> {
					final int percent = (int) Math.min(100, downloadedBytes * 100 / manifest.apkSize);
					// The header is redrawn only when the shown percentage changes.
					if (percent != progress) {
						progress = percent;
						mainHandler.post(rebind);
					}
				});
			} catch (RuntimeException | LinkageError e) {
				Log.e("ZalneMexUpdater", "Update failed", e);
				item = new IndexedItem(null, Strings.downloadFailed);
			} finally {
				result = item;
				progress = -1;
				mainHandler.post(rebind);
			}
		});
	}

	/**
	 * The public Downloads folder opens in the downloads app, any other in a file browser. Without
	 * one, the place of the file is shown.
	 */
	private static void openFolder(Activity activity, PendingUpdate update) {
		final Intent intent;
		if (update.publicFolder) {
			intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		} else if ("content".equals(update.folderUri.getScheme())) {
			intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(update.folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(update.folderUri, "resource/folder");
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.update_saved,
					update.folderName + "/" + update.fileName), Toast.LENGTH_LONG).show();
		}
	}
}
