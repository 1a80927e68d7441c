/*
 * Represents one named entry inside a zip archive; its existence, size and content all come from
 * the inherited archive helpers.
 */
package org.zenvovel.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ZipEntryFile extends ArchiveEntryFile {
	ZipEntryFile(UriFile uriFile, String str) {
		super("zip-entry", uriFile, str);
	}

	/**
	 * Builds one entry object for each name reported for the archive, in the order the names are
	 * given.
	 */
	static List listEntries(UriFile uriFile) {
		String[] archiveEntryNames = UriFile.archiveEntryNames(uriFile);
		ArrayList arrayList = new ArrayList(archiveEntryNames.length);
		for (String str : archiveEntryNames) {
			arrayList.add(new ZipEntryFile(uriFile, str));
		}
		return arrayList;
	}

	public boolean exists() {
		// An entry whose size is 0 counts as missing.
		return getEntrySize(archive, entryPath) > 0;
	}

	public InputStream openInputStream() throws IOException {
		return getEntryInputStream(archive, entryPath);
	}

	public long size() {
		long entrySize = getEntrySize(archive, entryPath);
		// A zero or negative entry size is reported as 0.
		if (entrySize > 0) {
			return entrySize;
		}
		return 0;
	}
}
