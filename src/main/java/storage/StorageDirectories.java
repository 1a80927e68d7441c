package storage;

import android.content.Context;
import android.net.Uri;

import app.files.BookFolders;

import java.io.File;

import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;

/**
 * The app's own book directory: the configured downloads folder or, while none is set, the
 * "Books" folder in the app's files directory. Books imported from other places are copied there.
 */
public final class StorageDirectories {
	private static volatile StorageDirectories ourInstance;

	private final Context myContext;

	private StorageDirectories(Context context) {
		myContext = context.getApplicationContext();
	}

	public static StorageDirectories instance(Context context) {
		if (ourInstance == null) {
			synchronized (StorageDirectories.class) {
				if (ourInstance == null) {
					ourInstance = new StorageDirectories(context);
				}
			}
		}
		return ourInstance;
	}

	/**
	 * URI of the book directory.
	 */
	public Uri booksDirectoryUri() {
		final Uri configured = BookFolders.getInstance(myContext).getDownloadsFolderUri();
		if (configured != null && configured.getScheme() != null) {
			return configured;
		}
		return Uri.fromFile(new File(BookFolders.getInstance(myContext).getAppFilesDir(), "Books"));
	}

	/**
	 * The book directory as a folder that imports are copied into, created if it is a local path;
	 * null when it cannot be had.
	 */
	public RegularFile importDirectory() {
		final Uri uri = booksDirectoryUri();
		if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			new File(uri.getPath()).mkdirs();
		}
		final UriFile directory = UriFile.createFileByUri(myContext, uri);
		if (directory instanceof RegularFile && directory.exists() && directory.isDirectory()) {
			return (RegularFile) directory;
		}
		return null;
	}
}
