package org.zenvovel.filesystem;

import android.content.Context;
import android.net.Uri;

import archive.NestedArchiveFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base of the app's file hierarchy. A file is addressed by its URI: "file" (LocalFile),
 * "content" (DocumentFile), "asset" (AssetFile) and the archive entry schemes "zip-entry",
 * "tar-entry" and "comic-entry" (ArchiveEntryFile), whose authority is the encoded URI of the
 * archive and whose path is the entry name. Archive contents come through the ArchiveManager that
 * NativeFormats.initialize registers.
 */
public abstract class UriFile {
	/**
	 * Receives the diagnostic messages of the file it is set on (see setLogger).
	 */
	public interface UriLogger {
		void log(String message);
	}

	/**
	 * Options passed with an archive entry stream. The id goes to the archive engine; 0 (no
	 * options) reads the entry as stored, epubEntry reads it as a resource of an EPUB publication.
	 */
	public static final class ArchiveInfo {
		public static final ArchiveInfo epubEntry = new ArchiveInfo(1);

		public final int id;

		private ArchiveInfo(int id) {
			this.id = id;
		}
	}

	/**
	 * Archive access: entry names in archive order, entry sizes (negative for a missing entry) and
	 * entry streams, opened either from an entry file or from the archive and an entry name.
	 */
	public interface ArchiveManager {
		long entrySize(UriFile archive, String entryName);

		String[] entryNames(UriFile archive);

		InputStream openStream(UriFile entry, ArchiveInfo info) throws IOException;

		InputStream openEntryStream(UriFile archive, String entryName, ArchiveInfo info) throws IOException;
	}

	/**
	 * Archive kinds kept in the high byte of myArchiveType (see ArchiveEntryFile.listEntries); for
	 * comics the low byte tells CBZ (1), CBR (2) and CB7 (3).
	 */
	static final int ARCHIVE_NONE = 0;
	static final int ARCHIVE_ZIP = 0x100;
	static final int ARCHIVE_OTHER = 0x200;
	static final int ARCHIVE_COMIC = 0x300;

	/**
	 * Loggers set through setLogger, by file URI; file streams and wrappers report to them.
	 */
	public static final Map<Uri, UriLogger> loggers = new ConcurrentHashMap<>();

	private static volatile ArchiveManager ourArchiveManager;

	public final Uri uri;
	protected final Context applicationContext;
	int myArchiveType = ARCHIVE_NONE;

	protected UriFile(Context context, Uri uri) {
		final Context appContext = context.getApplicationContext();
		this.applicationContext = appContext != null ? appContext : context;
		this.uri = uri;
	}

	/**
	 * Called by each subclass at the end of its constructor, once the fields that name the file
	 * are set: the archive kind is taken from the file extension.
	 */
	protected void init() {
		myArchiveType = archiveTypeForExtension(extension().toLowerCase(Locale.ROOT));
	}

	private static int archiveTypeForExtension(String ext) {
		switch (ext) {
			case "zip":
				return ARCHIVE_ZIP;
			case "rar":
			case "7z":
			case "tar":
				return ARCHIVE_OTHER;
			case "cbz":
				return ARCHIVE_COMIC | 1;
			case "cbr":
				return ARCHIVE_COMIC | 2;
			case "cb7":
				return ARCHIVE_COMIC | 3;
			default:
				return ARCHIVE_NONE;
		}
	}

	/**
	 * Treats this file as a ZIP archive whatever its extension (EPUB, FB2.ZIP, a ZIP named
	 * otherwise).
	 */
	public void forceZipArchive() {
		myArchiveType = ARCHIVE_ZIP;
	}

	/**
	 * Resolves a URI to a file object: null for a null URI or a scheme no file class handles. An
	 * archive entry URI resolves its archive first.
	 */
	public static UriFile createFileByUri(Context context, Uri uri) {
		if (uri == null || uri.getScheme() == null) {
			return null;
		}
		switch (uri.getScheme()) {
			case "file":
				return uri.getPath() != null ? new LocalFile(context, uri.getPath()) : null;
			case "content":
				return DocumentFile.of(context.getApplicationContext(), uri);
			case "asset":
				return AssetFile.obtain(context, stripLeadingSlash(uri.getPath()));
			case "zip-entry":
			case "tar-entry":
			case "comic-entry": {
				// The archive URI is stored encoded in the authority (see ArchiveEntryFile and
				// UriHelper.getArchiveUri).
				final String authority = uri.getAuthority();
				final String entry = stripLeadingSlash(uri.getPath());
				if (authority == null || entry == null) {
					return null;
				}
				final UriFile archive = createFileByUri(context, Uri.parse(Uri.decode(authority)));
				if (archive == null) {
					return null;
				}
				final String path = ArchiveEntryFile.normalizePath(entry);
				switch (uri.getScheme()) {
					case "zip-entry":
						archive.forceZipArchive();
						return new ZipEntryFile(archive, path);
					case "tar-entry":
						return new NestedArchiveFile(archive, path);
					default:
						return new ComicEntryFile(archive, path);
				}
			}
			default:
				return null;
		}
	}

	/**
	 * An entry of the given archive, or null when there is no archive or it cannot be read as one.
	 */
	public static UriFile createFile(Context context, UriFile archive, String entryName) {
		if (archive == null || entryName == null) {
			return null;
		}
		return ArchiveEntryFile.create(archive, entryName);
	}

	private static String stripLeadingSlash(String path) {
		if (path == null) {
			return null;
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public static void setArchiveManager(ArchiveManager manager) {
		ourArchiveManager = manager;
	}

	public static boolean isArchiveManagerSet() {
		return ourArchiveManager != null;
	}

	/**
	 * The archive's entry names in archive order; empty when the archive cannot be read or no
	 * archive manager is set.
	 */
	public static String[] archiveEntryNames(UriFile archive) {
		final ArchiveManager manager = ourArchiveManager;
		final String[] names = manager != null ? manager.entryNames(archive) : null;
		return names != null ? names : new String[0];
	}

	/**
	 * Uncompressed size of the entry; negative when the entry is missing or no archive manager is
	 * set.
	 */
	protected static long getEntrySize(UriFile archive, String entryName) {
		final ArchiveManager manager = ourArchiveManager;
		return manager != null ? manager.entrySize(archive, entryName) : -1;
	}

	protected static InputStream getEntryInputStream(UriFile archive, String entryName) throws IOException {
		return requireArchiveManager().openEntryStream(archive, entryName, null);
	}

	private static ArchiveManager requireArchiveManager() throws IOException {
		final ArchiveManager manager = ourArchiveManager;
		if (manager == null) {
			throw new IOException("No archive manager is set");
		}
		return manager;
	}

	/**
	 * Copies the stream into the file, replacing its content. The stream is left open.
	 */
	public static void copyToFile(InputStream stream, RegularFile file) throws IOException {
		try (OutputStream output = file.openOutputStream2()) {
			final byte[] buffer = new byte[65536];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
		}
	}

	/**
	 * Renames the file within its folder without replacing another file: when the name is taken,
	 * "name_1.ext", "name_2.ext", ... are tried. Returns the renamed file, or the file itself when
	 * it already has the name or cannot be renamed.
	 */
	public static UriFile safelyRenameTo(RegularFile file, String name) {
		if (file == null || name == null || name.equals(file.getShortName())) {
			return file;
		}
		final Set<String> taken = new HashSet<>();
		final UriFile folder = file.containingFolder();
		if (folder != null) {
			for (UriFile sibling : folder.children()) {
				taken.add(sibling.getShortName());
			}
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String ext = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for (int i = 1; taken.contains(candidate); ++i) {
			if (i >= 1024) {
				return file;
			}
			candidate = base + "_" + i + ext;
		}
		return file.resolveAbsolute(candidate);
	}

	/**
	 * Deletes a regular file; entries of archives and assets cannot be removed.
	 */
	public static boolean removeFile(UriFile file) {
		return file instanceof RegularFile && ((RegularFile) file).delete();
	}

	public abstract String getShortName();

	/**
	 * Human-readable location of the file; the entry path unless a subclass knows better.
	 */
	public String getDisplayName() {
		return getEntryPath();
	}

	/**
	 * The regular file this file is or is stored in (an archive's file for an entry); null when
	 * there is none.
	 */
	public abstract RegularFile containingRegularFile();

	public abstract UriFile containingFolder();

	public abstract UriFile getParent();

	public abstract String getEntryPath();

	public abstract boolean exists();

	public boolean isReadable() {
		return exists();
	}

	public abstract boolean isDirectory();

	public abstract long size();

	public abstract long lastModified();

	public abstract InputStream openInputStream() throws IOException;

	/**
	 * With options, an archive entry is opened through the archive manager with them; without, or
	 * for any other file, this is openInputStream().
	 */
	public InputStream openInputStream(ArchiveInfo info) throws IOException {
		if (info != null && this instanceof ArchiveEntryFile) {
			return requireArchiveManager().openStream(this, info);
		}
		return openInputStream();
	}

	/**
	 * The files of a directory; empty for a file class that has no directories.
	 */
	protected List<? extends UriFile> directoryEntries() {
		return Collections.emptyList();
	}

	/**
	 * The files of a directory, or the entries of an archive (see forceZipArchive); empty for
	 * anything else.
	 */
	public List<UriFile> children() {
		if (isDirectory()) {
			return new ArrayList<>(directoryEntries());
		}
		if (myArchiveType != ARCHIVE_NONE) {
			return new ArrayList<UriFile>(ArchiveEntryFile.listEntries(this));
		}
		return Collections.emptyList();
	}

	/**
	 * Text after the last dot of the short name, as written (case kept); "" when there is none.
	 */
	public String extension() {
		final String name = getShortName();
		if (name == null) {
			return "";
		}
		final int index = name.lastIndexOf('.');
		return index >= 0 ? name.substring(index + 1) : "";
	}

	public String scheme() {
		return uri.getScheme();
	}

	/**
	 * Sets or, with null, removes the logger that receives this file's diagnostic messages.
	 */
	public void setLogger(UriLogger logger) {
		if (logger != null) {
			loggers.put(uri, logger);
		} else {
			loggers.remove(uri);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof UriFile && uri.equals(((UriFile) other).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
