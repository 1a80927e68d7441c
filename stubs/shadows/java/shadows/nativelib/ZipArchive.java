/*
 * Stand-in code (Robolectric host only): ZIP archive access for the shadows that replace the native
 * engine's archive and MIME code (ShadowNativeInputStream, ShadowFormatDetector). It covers the
 * ZIP family (ZIP, EPUB, CBZ, FB2.ZIP, LCP packages) with java.util.zip: a local file is read
 * through ZipFile, any other file (a content document, an asset, an entry of another archive)
 * through a ZipInputStream over its stream. Entry names are read as UTF-8 and, where they are not
 * valid UTF-8, as the ZIP default code page 437. RAR and 7z archives are not read.
 */
package shadows.nativelib;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.zenvovel.filesystem.ArchiveEntryFile;
import org.zenvovel.filesystem.UriFile;

final class ZipArchive {
	/**
	 * An open entry: its stream and its uncompressed size (-1 when the archive does not say).
	 */
	static final class OpenEntry {
		final InputStream stream;
		final long size;

		OpenEntry(InputStream stream, long size) {
			this.stream = stream;
			this.size = size;
		}
	}

	private static final Charset[] NAME_CHARSETS = nameCharsets();

	private ZipArchive() {
	}

	private static Charset[] nameCharsets() {
		Charset fallback;
		try {
			fallback = Charset.forName("IBM437");
		} catch (Exception e) {
			fallback = StandardCharsets.ISO_8859_1;
		}
		return new Charset[] { StandardCharsets.UTF_8, fallback };
	}

	/**
	 * The file behind a "file" URI when it is a plain readable file; null otherwise.
	 */
	static File localFile(UriFile archive) {
		if (archive == null || !"file".equals(archive.uri.getScheme()) || archive.uri.getPath() == null) {
			return null;
		}
		final File file = new File(archive.uri.getPath());
		return file.isFile() && file.canRead() ? file : null;
	}

	private static ZipFile openZipFile(File file) throws IOException {
		IOException failure = null;
		for (Charset charset : NAME_CHARSETS) {
			try {
				return new ZipFile(file, charset);
			} catch (ZipException e) {
				failure = e;
			} catch (IllegalArgumentException e) {
				failure = new ZipException(String.valueOf(e.getMessage()));
			}
		}
		throw failure;
	}

	private interface EntryVisitor {
		/**
		 * Returns false to stop the walk.
		 */
		boolean visit(ZipEntry entry, InputStream data) throws IOException;
	}

	/**
	 * Walks the entries of a non-local archive in stream order, retrying with the fallback name
	 * charset when a name is not valid UTF-8.
	 */
	private static void walkStream(UriFile archive, EntryVisitor visitor) throws IOException {
		IOException failure = null;
		for (Charset charset : NAME_CHARSETS) {
			try (ZipInputStream zip = new ZipInputStream(archive.openInputStream(), charset)) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (!visitor.visit(entry, zip)) {
						break;
					}
				}
				return;
			} catch (IllegalArgumentException e) {
				failure = new ZipException(String.valueOf(e.getMessage()));
			}
		}
		throw failure;
	}

	private static boolean sameName(String entryName, String wanted) {
		return entryName.equals(wanted)
			|| ArchiveEntryFile.normalizePath(entryName).equals(ArchiveEntryFile.normalizePath(wanted));
	}

	private static ZipEntry findEntry(ZipFile zip, String name) {
		final ZipEntry exact = zip.getEntry(name);
		if (exact != null && !exact.isDirectory()) {
			return exact;
		}
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
			final ZipEntry entry = e.nextElement();
			if (!entry.isDirectory() && sameName(entry.getName(), name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Names of the file entries (directories left out) in archive order; empty when the file is
	 * not a readable ZIP archive.
	 */
	static List<String> entryNames(UriFile archive) {
		final List<String> names = new ArrayList<>();
		try {
			final File local = localFile(archive);
			if (local != null) {
				try (ZipFile zip = openZipFile(local)) {
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						final ZipEntry entry = e.nextElement();
						if (!entry.isDirectory()) {
							names.add(entry.getName());
						}
					}
				}
			} else {
				walkStream(archive, (entry, data) -> {
					if (!entry.isDirectory()) {
						names.add(entry.getName());
					}
					return true;
				});
			}
		} catch (IOException | RuntimeException e) {
			names.clear();
		}
		return names;
	}

	/**
	 * Uncompressed size of the entry; -1 when there is no such entry or the archive cannot be
	 * read.
	 */
	static long entrySize(UriFile archive, String name) {
		if (name == null) {
			return -1;
		}
		try {
			final File local = localFile(archive);
			if (local != null) {
				try (ZipFile zip = openZipFile(local)) {
					final ZipEntry entry = findEntry(zip, name);
					return entry != null ? entry.getSize() : -1;
				}
			}
			final long[] size = { -1 };
			walkStream(archive, (entry, data) -> {
				if (entry.isDirectory() || !sameName(entry.getName(), name)) {
					return true;
				}
				// A streamed entry may not carry its size ahead of the data; it is then counted.
				size[0] = entry.getSize() >= 0 ? entry.getSize() : count(data);
				return false;
			});
			return size[0];
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	private static long count(InputStream data) throws IOException {
		final byte[] buffer = new byte[65536];
		long total = 0;
		int n;
		while ((n = data.read(buffer)) != -1) {
			total += n;
		}
		return total;
	}

	/**
	 * Opens the entry for reading; the returned stream releases the archive when closed. Throws
	 * when the archive cannot be read or has no such entry.
	 */
	static OpenEntry open(UriFile archive, String name) throws IOException {
		if (name == null) {
			throw new IOException("No entry name");
		}
		final File local = localFile(archive);
		if (local != null) {
			final ZipFile zip = openZipFile(local);
			try {
				final ZipEntry entry = findEntry(zip, name);
				if (entry == null) {
					throw new IOException("No entry " + name + " in " + archive);
				}
				final InputStream data = zip.getInputStream(entry);
				return new OpenEntry(new FilterInputStream(data) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							zip.close();
						}
					}
				}, entry.getSize());
			} catch (IOException | RuntimeException e) {
				zip.close();
				throw e;
			}
		}
		for (Charset charset : NAME_CHARSETS) {
			final ZipInputStream zip = new ZipInputStream(archive.openInputStream(), charset);
			try {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (!entry.isDirectory() && sameName(entry.getName(), name)) {
						// The ZipInputStream now reads this entry's data and reports its end as
						// the end of the stream.
						return new OpenEntry(zip, entry.getSize());
					}
				}
				zip.close();
				throw new IOException("No entry " + name + " in " + archive);
			} catch (IllegalArgumentException e) {
				zip.close();
			} catch (IOException | RuntimeException e) {
				zip.close();
				throw e;
			}
		}
		throw new IOException("Unreadable entry names in " + archive);
	}

	/**
	 * Up to limit bytes from the start of the entry; null when it cannot be read.
	 */
	static byte[] readStart(UriFile archive, String name, int limit) {
		try {
			final OpenEntry entry = open(archive, name);
			try (InputStream stream = entry.stream) {
				final byte[] buffer = new byte[limit];
				int total = 0;
				int n;
				while (total < limit && (n = stream.read(buffer, total, limit - total)) > 0) {
					total += n;
				}
				final byte[] result = new byte[total];
				System.arraycopy(buffer, 0, result, 0, total);
				return result;
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
