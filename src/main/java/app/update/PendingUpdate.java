package app.update;

import android.net.Uri;

/**
 * A verified update APK stored for the user: its file name, the folder that holds it, the
 * folder's display path and whether that folder is the public Downloads directory.
 */
final class PendingUpdate {
	final String fileName;
	final Uri folderUri;
	final String folderName;
	final boolean publicFolder;

	PendingUpdate(String fileName, Uri folderUri, String folderName, boolean publicFolder) {
		this.fileName = fileName;
		this.folderUri = folderUri;
		this.folderName = folderName;
		this.publicFolder = publicFolder;
	}
}
