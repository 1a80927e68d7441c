/*
 * Picks the file that stands for a book from the book's file list, skipping LCP license files.
 * Both methods scan the list in order and return null for a null book or when no file qualifies.
 */
package org.zenvovel.format;

import mime.MimeType;

import android.content.Context;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;

public class BookFileUtil {
	public static UriFile fileByBook(Context context, AbstractBook abstractBook) {
		if (abstractBook != null) {
			for (UriFile uriFile : abstractBook.files(context)) {
				// The name test is only a quick filter. A .lcpl file is skipped only when its
				// detected MIME type is also the LCP license type; otherwise it is returned like
				// any other file.
				if (uriFile.getShortName().toLowerCase().endsWith(".lcpl")) {
					// skip LCP license files, they are not the book itself
					if (MimeType.LCP_LICENSE.name.equals(FormatDetector.instance(context).detectMime(uriFile))) {
						continue;
					}
				}
				return uriFile;
			}
		}

		return null;
	}

	public static RegularFile physicalFileByBook(Context context, AbstractBook abstractBook) {
		if (abstractBook != null) {
			for (UriFile uriFile : abstractBook.files(context)) {
				if (uriFile.getShortName().toLowerCase().endsWith(".lcpl")) {
					if (MimeType.LCP_LICENSE.name.equals(FormatDetector.instance(context).detectMime(uriFile))) {
						continue;
					}
				}
				RegularFile containingRegularFile = uriFile.containingRegularFile();
				// A file with no containing regular file, or whose regular file is missing, is
				// passed over and the scan continues.
				if (containingRegularFile != null && containingRegularFile.exists()) {
					return containingRegularFile;
				}
			}
		}

		return null;
	}
}
