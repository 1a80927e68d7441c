/*
 * Archive entry whose existence, size and stream come from UriFile's entry lookups on the archive
 * and entry path.
 */
package org.zenvovel.filesystem;

import java.io.IOException;
import java.io.InputStream;

final class ComicEntryFile extends ArchiveEntryFile {
    ComicEntryFile(UriFile archive, String name) {
        super("comic-entry", archive, name);
    }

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
        // A negative size marks a missing entry, which exists reports as false and which is
        // clamped to 0 here.
        return Math.max(0, getEntrySize(archive, entryPath));
    }
}
