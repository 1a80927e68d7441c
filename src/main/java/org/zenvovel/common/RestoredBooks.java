/*
 * Records, with a marker file in the no-backup directory, that book storage came from a restored
 * backup, and undoes that state. clearRestoredState drops stored local book locations, resets
 * file-path settings, saves the library as the last destination, and flags that a books folder
 * must be chosen again.
 */
package org.zenvovel.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.zenvovel.library.LibraryClient;

import settings.BooleanSetting;
import settings.ContentConfigStore;

public abstract class RestoredBooks {
	static void createMarker(Context context) throws IOException {
		// createNewFile leaves an existing marker untouched.
		markerFile(context).createNewFile();
	}

	private static File markerFile(Context context) {
		// Files in the no-backup directory are excluded from backups, so the marker exists only on
		// the device that created it.
		return new File(context.getNoBackupFilesDir(), "restored-book-storage");
	}

	public static BooleanSetting restoredFolderPreference(Context context) {
		return ContentConfigStore.getInstance(context).newBooleanSetting("Files",
				"restoredBooksFolderRequired", false);
	}

	public static void clearRestoredState(Context context) {
		File marker = markerFile(context);
		// Without a marker there is nothing to undo.
		if (!marker.exists()) {
			return;
		}
		if (!LibraryClient.getInstance(context).deleteLocalUris()) {
			// Failing here throws before any setting changes and leaves the marker, so a later
			// call retries the full reset.
			throw new IllegalStateException("Could not clear restored local book locations");
		}
		ContentConfigStore store = ContentConfigStore.getInstance(context);
		String[] keys = new String[] {
				"booksPath", "downloadsFolder", "fontsPath", "rescannedBooksPath",
				"BooksDirectory", "DownloadsDirectory", "FontPathOption",
				"fileSchemeFallback", "useContentScheme"
		};
		for (String key : keys) {
			store.newStringSetting("Files", key, "").reset();
		}
		// Resetting the last scan time to its "0" default forces the library to treat the folder
		// as never scanned.
		store.newStringSetting("library", "lastSuccessfulFolderScanAt", "0").reset();
		LastDestination.saveLibraryDestination(context);
		restoredFolderPreference(context).setEnabled(true);
		// The marker is removed last; a failed delete is only logged, so the next call repeats the
		// reset.
		if (!marker.delete()) {
			Log.w("FBReader", "Could not clear restored storage marker");
		}
	}
}
