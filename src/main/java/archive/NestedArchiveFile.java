package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.zenvovel.filesystem.ArchiveEntryFile;
import org.zenvovel.filesystem.UriFile;

/**
 * Entry of an archive that is not a ZIP (archive kind 0x200: RAR, 7z, tar), addressed by a
 * "tar-entry" URI. Like the other entries, it is read through the archive manager.
 */
public final class NestedArchiveFile extends ArchiveEntryFile {
	public NestedArchiveFile(UriFile archive, String name) {
		super("tar-entry", archive, name);
	}

	/**
	 * One entry file per name the archive reports, in the same order.
	 */
	public static List<NestedArchiveFile> listEntries(UriFile archive) {
		final String[] names = UriFile.archiveEntryNames(archive);
		final List<NestedArchiveFile> entries = new ArrayList<>(names.length);
		for (String name : names) {
			entries.add(new NestedArchiveFile(archive, name));
		}
		return entries;
	}

	/**
	 * A negative entry size means the entry is missing.
	 */
	@Override
	public boolean exists() {
		return getEntrySize(archive, entryPath) >= 0;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return getEntryInputStream(archive, entryPath);
	}

	@Override
	public long size() {
		return Math.max(0, getEntrySize(archive, entryPath));
	}
}
