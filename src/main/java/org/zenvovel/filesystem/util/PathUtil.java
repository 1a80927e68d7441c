/*
 * Builds per-app storage locations: a cookies file in the no-backup directory, the data and
 * downloads directories from BookFolders, and a tmp folder under the data directory.
 */
package org.zenvovel.filesystem.util;

import android.content.Context;

import androidx.annotation.Keep;

import app.files.BookFolders;

import java.io.File;

import org.zenvovel.filesystem.UriFile;

@Keep
public class PathUtil {
	public static String cookiesFile(Context context) {
		return new File(context.getNoBackupFilesDir(), "cookies.txt").getPath();
	}

	public static String dataDirectory(Context context) {
		return BookFolders.getInstance(context).getAppFilesDir().getPath();
	}

	public static UriFile downloadsDirectory(Context context) {
		return BookFolders.getInstance(context).getDownloadsFile();
	}

	public static String tempDirectory(Context context) {
		String path = dataDirectory(context) + "/tmp";
		// Runs on every call and ignores the mkdirs result, so a folder that already exists causes
		// no problem.
		new File(path).mkdirs();
		return path;
	}
}
