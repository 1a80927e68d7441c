/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.nativelib.NativeInputStream,
 * the native engine's archive access, which has no library on the host. Entry names, entry sizes
 * and entry streams of the ZIP family (ZIP, EPUB, CBZ, FB2.ZIP) are served with java.util.zip (see
 * ZipArchive); a stream is kept under an integer handle as the native engine keeps it. RAR and 7z
 * archives are not read: they list no entries and open no streams, and rarLegacyEntryNames (raw
 * CBR names) returns null. The archive id (ArchiveInfo.id, 1 for an EPUB resource) selects no
 * decryption here: entries are read as stored.
 * Needs the package org.zenvovel.nativelib instrumented (robolectric.properties).
 */
package shadows.nativelib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.NativeInputStream;

@Implements(NativeInputStream.class)
public class ShadowNativeInputStream {
	/**
	 * An open entry stream with the count of bytes already taken from it.
	 */
	private static final class EntryStream {
		final UriFile archive;
		final String entry;
		final ZipArchive.OpenEntry open;
		long size;
		long position;

		EntryStream(UriFile archive, String entry, ZipArchive.OpenEntry open) {
			this.archive = archive;
			this.entry = entry;
			this.open = open;
			this.size = open.size;
		}
	}

	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final Map<Integer, EntryStream> streams = new ConcurrentHashMap<>();

	@Implementation
	protected static String[] entryNames(UriFile archive) {
		if (archive == null) {
			return null;
		}
		final List<String> names = ZipArchive.entryNames(archive);
		return names.toArray(new String[0]);
	}

	@Implementation
	protected static long sizeOfEntry(UriFile archive, String entryName) {
		if (archive == null) {
			return -1;
		}
		return ZipArchive.entrySize(archive, entryName);
	}

	@Implementation
	protected static byte[][] rarLegacyEntryNames(UriFile archive) {
		return null;
	}

	/**
	 * A new handle (positive) for the entry's stream, or -1 when it cannot be opened.
	 */
	@Implementation
	protected static int init(UriFile file, String entry, int archiveId) {
		if (file == null || entry == null) {
			return -1;
		}
		try {
			final ZipArchive.OpenEntry open = ZipArchive.open(file, entry);
			final int handle = nextHandle.getAndIncrement();
			streams.put(handle, new EntryStream(file, entry, open));
			return handle;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected static void close(int streamId) {
		final EntryStream stream = streams.remove(streamId);
		if (stream != null) {
			synchronized (stream) {
				try {
					stream.open.stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Implementation
	protected static long skip(int streamId, long count) {
		final EntryStream stream = streams.get(streamId);
		if (stream == null || count <= 0) {
			return 0;
		}
		synchronized (stream) {
			try {
				final long skipped = stream.open.stream.skip(count);
				stream.position += skipped;
				return skipped;
			} catch (IOException e) {
				throw rethrow(e);
			}
		}
	}

	/**
	 * The next byte, or -1 at the end of the entry.
	 */
	@Implementation
	protected static int readSingleByte(int streamId) {
		final EntryStream stream = streams.get(streamId);
		if (stream == null) {
			return -1;
		}
		synchronized (stream) {
			try {
				final int value = stream.open.stream.read();
				if (value >= 0) {
					stream.position++;
				}
				return value;
			} catch (IOException e) {
				throw rethrow(e);
			}
		}
	}

	/**
	 * The count of bytes read, or -1 at the end of the entry.
	 */
	@Implementation
	protected static int read(int streamId, byte[] buffer, int offset, int maxSize) {
		final EntryStream stream = streams.get(streamId);
		if (stream == null) {
			return -1;
		}
		if (maxSize == 0) {
			return 0;
		}
		synchronized (stream) {
			try {
				final int count = stream.open.stream.read(buffer, offset, maxSize);
				if (count > 0) {
					stream.position += count;
				}
				return count;
			} catch (IOException e) {
				throw rethrow(e);
			}
		}
	}

	/**
	 * The count of bytes left in the entry (capped at Integer.MAX_VALUE).
	 */
	@Implementation
	protected static int available(int streamId) {
		final EntryStream stream = streams.get(streamId);
		if (stream == null) {
			return 0;
		}
		synchronized (stream) {
			if (stream.size < 0) {
				// The archive stream did not say the size ahead of the data: count it separately.
				stream.size = ZipArchive.entrySize(stream.archive, stream.entry);
			}
			return (int) Math.max(0, Math.min(Integer.MAX_VALUE, stream.size - stream.position));
		}
	}

	/**
	 * Closes the streams a test left open.
	 */
	@Resetter
	public static void closeAllStreams() {
		for (Integer handle : new ArrayList<>(streams.keySet())) {
			close(handle);
		}
	}

	/**
	 * Raises a read error in the caller as the native engine raises it through JNI: the Java
	 * methods do not declare IOException.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
