/*
 * Represents one entry inside an archive UriFile. The concrete entry class is chosen from the high
 * byte of the archive's myArchiveType: 0x100 gives ZipEntryFile, 0x200 gives NestedArchiveFile and
 * 0x300 gives ComicEntryFile. create normalizes the entry name first, and an archive of any other
 * type is probed as ZIP before null is returned. Each entry gets its own Uri derived from the
 * archive Uri. Location queries such as containingRegularFile and lastModified walk back through
 * the archive chain.
 */
package org.zenvovel.filesystem;

import android.net.Uri;

import archive.NestedArchiveFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ArchiveEntryFile extends UriFile {
    protected final UriFile archive;
    protected final String entryPath;

    /**
     * Only bits 0xff00 of myArchiveType are compared, so types that differ in the low byte fall
     * into the same case. Comic names are used as read from the archive, without normalizePath. An
     * unrecognized type yields an empty list rather than null.
     */
    static List listEntries(UriFile file) {
        switch(file.myArchiveType & 0xff00) {
            case 0x100:
                return ZipEntryFile.listEntries(file);
            case 0x200:
                return NestedArchiveFile.listEntries(file);
            case 0x300:
                final List<ComicEntryFile> retComic = new ArrayList<>();
                for (String name : UriFile.archiveEntryNames(file)) {
                    retComic.add(new ComicEntryFile(file, name));
                }
                return retComic;
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Returns null for a null archive, or when the default case finds no ZIP entries.
     */
    public static ArchiveEntryFile create(UriFile archive, String name) {
        if (archive == null) {
            return null;
        }

        final String path = normalizePath(name);
        switch(archive.myArchiveType & 0xff00) {
            case 0x100:
                return new ZipEntryFile(archive, path);
            case 0x200:
                return new NestedArchiveFile(archive, path);
            case 0x300:
                return new ComicEntryFile(archive, path);
            default: // best guess - file is not ".zip" but ZIP
                if (ZipEntryFile.listEntries(archive).isEmpty()) {
                    return null;
                }
                // Runs only after the probe above found at least one ZIP entry.
                archive.forceZipArchive();
                return new ZipEntryFile(archive, path);
        }
    }

    /**
     * Strips leading "./", collapses each "/./" ("a/./b" becomes "a" + "/b"), then folds "dir/../"
     * pairs. For "x/y/../z", "/../" is at 3 and the slash before it is at 1, giving "x" + "/z" =
     * "x/z". For "a/../b" there is no earlier slash, so only what follows "/../" is returned: "b".
     * A "/../" at index 0 ends the loop and is kept.
     */
    public static String normalizePath(String file) {
        while (file.startsWith("./")) {
            file = file.substring(2);
        }

        while (true) {
            final int indexOf = file.lastIndexOf("/./");
            if (indexOf == -1) {
                break;
            }
            file = file.substring(0, indexOf) + file.substring(indexOf + 2);
        }
        while (true) {
            final int indexOf = file.indexOf("/../");
            if (indexOf <= 0) {
                break;
            }
            final int previous = file.lastIndexOf('/', indexOf - 1);
            if (previous == -1) {
                return file.substring(indexOf + 4);
            }
            file = file.substring(0, previous) + file.substring(indexOf + 3);
        }
        return file;
    }

    protected ArchiveEntryFile(String type, UriFile archive, String name) {
        // The type becomes the scheme, the encoded archive Uri the authority and the entry name
        // the path, so equal names in different archives still get distinct Uris.
        super(archive.applicationContext, new Uri.Builder().scheme(type).authority(Uri.encode(archive.uri.toString())).path(name).build());
        this.archive = archive;
        this.entryPath = name;
        // Called last, once archive and entryPath are assigned.
        init();
    }

    @Override
    public UriFile containingFolder() {
        return getParent();
    }

    @Override
    public RegularFile containingRegularFile() {
        // Starts at the archive rather than this entry and climbs getParent to the first
        // RegularFile. An entry of an entry therefore resolves to the real file underneath, or to
        // null if the chain holds none.
        UriFile parent = archive;
        while (parent != null) {
            if (parent instanceof RegularFile) {
                return (RegularFile)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        // For entry "img/a.png" in an archive displayed as "book.cbz", this gives
        // "book.cbz:img/a.png". Nested entries add one prefix per level.
        return getParent().getDisplayName() + ":" + entryPath;
    }

    @Override
    public String getEntryPath() {
        return entryPath;
    }

    @Override
    public UriFile getParent() {
        return archive;
    }

    @Override
    public String getShortName() {
        // With no slash, lastIndexOf returns -1 and the whole path is kept.
        return entryPath.substring(entryPath.lastIndexOf('/') + 1);
    }

    @Override
    public long lastModified() {
        final RegularFile file = containingRegularFile();
        // Entries carry no timestamp of their own, and 0 is used when no regular file contains
        // them.
        return file != null ? file.lastModified() : 0;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
