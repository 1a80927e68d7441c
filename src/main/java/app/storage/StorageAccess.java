package app.storage;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.files.BookFolders;
import app.files.SchemeSupport;

import org.zenvovel.filechooser.LocalFileChooser;

/**
 * Storage paths of the device, and the way back to the app's own file chooser when the system
 * document picker is missing.
 */
public final class StorageAccess {
	private final Activity myActivity;

	private StorageAccess(Activity activity) {
		myActivity = activity;
	}

	public static StorageAccess of(Activity activity) {
		return new StorageAccess(activity);
	}

	/**
	 * The paths of the shared storage that is mounted and readable (the primary external storage
	 * and the public downloads folder on it); empty when none is.
	 */
	public static List<String> getPaths() {
		final List<String> paths = new ArrayList<String>();
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return paths;
		}
		final File root = Environment.getExternalStorageDirectory();
		if (root != null && root.canRead()) {
			paths.add(root.getPath());
		}
		final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads != null && downloads.canRead() && !paths.contains(downloads.getPath())) {
			paths.add(downloads.getPath());
		}
		return paths;
	}

	/**
	 * No system picker can take the request: the app switches to file paths and opens its own
	 * chooser at the downloads folder; its result arrives under the same request code.
	 */
	public void fallback(int requestCode) {
		SchemeSupport.enableFileSchemeFallback(myActivity);
		LocalFileChooser.startForResult(
			myActivity,
			BookFolders.getInstance(myActivity).getDownloadsFolderUri(),
			false,
			requestCode
		);
	}
}
