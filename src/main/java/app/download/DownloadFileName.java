package app.download;

import android.net.Uri;

import filetype.FileType;
import filetype.FileTypes;
import mime.MimeType;

/**
 * The name under which a downloaded book is saved: the last segment of the URL's path, without
 * the characters that file names may not hold, ending with the extension of the book's format
 * (e.g. "fb2.zip" for a zipped FictionBook) when the format is a known book type.
 */
final class DownloadFileName {
	private static final String DEFAULT_NAME = "book";

	private DownloadFileName() {
	}

	static String create(String url, MimeType format) {
		String name = null;
		if (url != null) {
			try {
				name = Uri.parse(url).getLastPathSegment();
			} catch (RuntimeException e) {
				name = null;
			}
		}
		if (name != null) {
			name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
			// Leading dots would hide the file.
			while (name.startsWith(".")) {
				name = name.substring(1);
			}
		}
		if (name == null || name.isEmpty()) {
			name = DEFAULT_NAME;
		}
		final FileType type = format != null ? FileTypes.instance().typeForMime(format.name) : null;
		if (type != null) {
			final String extension = type.defaultExtension(format.name);
			if (!name.toLowerCase(java.util.Locale.ROOT).endsWith("." + extension.toLowerCase(java.util.Locale.ROOT))) {
				name = name + "." + extension;
			}
		}
		return name;
	}
}
