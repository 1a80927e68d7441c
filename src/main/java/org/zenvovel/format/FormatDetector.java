/*
 * Lazily creates one detector for the process that maps a UriFile to a MIME type string, using
 * native detection for readable regular files.
 */
package org.zenvovel.format;

import android.content.Context;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.NativeFormats;

public class FormatDetector {
	private FormatDetector(Context context) {
		NativeFormats.initialize(context);
	}

	public native String detectMimeNative(UriFile uriFile);

	private static volatile FormatDetector _instance = null;

	public static FormatDetector instance(Context context) {
		// Double-checked locking on the volatile field. Only the first caller's context is used to
		// initialize NativeFormats.
		if (_instance == null) {
			synchronized (FormatDetector.class) {
				if (_instance == null) {
					_instance = new FormatDetector(context);
				}
			}
		}
		return _instance;
	}

	public String detectMime(UriFile uriFile) {
		// Readability is checked first, so an unreadable directory gets the inaccessible type.
		if (!uriFile.isReadable()) {
			return "application/x-unaccessible";
		}
		if (uriFile.isDirectory()) {
			return "vnd.android.document/directory";
		}
		return detectMimeNative(uriFile);
	}
}
