/*
 * Exposes one archive entry as a Java InputStream by handing every read, skip and available call
 * to native functions, keyed by the integer handle that init returns. A negative handle means no
 * stream is open, so each method checks it first and returns 0 or -1 without calling into native
 * code. The static natives list entry names and sizes without opening a stream. Close releases the
 * handle once, and finalize calls close as a fallback.
 */
package org.zenvovel.nativelib;

import java.io.IOException;
import java.io.InputStream;

import org.zenvovel.filesystem.UriFile;

public class NativeInputStream extends InputStream implements AutoCloseable {
	public static native String[] entryNames(UriFile archive);

	public static native long sizeOfEntry(UriFile archive, String entryName);

	public static native byte[][] rarLegacyEntryNames(UriFile archive);

	private static native int init(UriFile file, String entry, int archiveId);

	private static native void close(int streamId);

	private static native long skip(int streamId, long startPos);

	private static native int readSingleByte(int streamId);

	private static native int read(int streamId, byte[] str, int offset, int maxSize);

	private static native int available(int streamId);

	/**
	 * -1 while no native stream is open; volatile makes the reset done by close, including from
	 * the finalizer thread, visible to the reading threads.
	 */
	private volatile int nativeHandle = -1;

	public NativeInputStream(UriFile entry, UriFile.ArchiveInfo info) throws IOException {
		// The parent is used as the containing archive, so an entry with no parent is not inside
		// an archive and cannot be streamed.
		final UriFile archive = entry.getParent();
		if (archive == null) {
			throw new IOException("Cannot create stream for physical file " + entry.getDisplayName());
		}
		// Archive id 0 is passed when no ArchiveInfo is given.
		nativeHandle = init(archive, entry.getEntryPath(), info != null ? info.id : 0);
		if (nativeHandle < 0) {
			throw new IOException("Cannot create stream for " + entry.getDisplayName());
		}
	}

	public NativeInputStream(UriFile archive, String entryName, UriFile.ArchiveInfo info) throws IOException {
		nativeHandle = init(archive, entryName, info != null ? info.id : 0);
		if (nativeHandle < 0) {
			throw new IOException("Cannot create stream for " + archive + " ::: " + entryName);
		}
	}

	@Override
	public int available() {
		if (nativeHandle < 0) {
			return 0;
		}
		return available(nativeHandle);
	}

	@Override
	public void close() {
		if (nativeHandle >= 0) {
			// The handle is reset right after the native close, so a second close, or finalize
			// after an explicit close, does not release it again.
			close(nativeHandle);
			nativeHandle = -1;
		}
	}

	@Override
	public void finalize() {
		close();
	}

	@Override
	public int read() {
		if (nativeHandle < 0) {
			return -1;
		}
		return readSingleByte(nativeHandle);
	}

	@Override
	public long skip(long startPos) {
		if (nativeHandle < 0) {
			return 0;
		}
		return skip(nativeHandle, startPos);
	}

	@Override
	public int read(byte[] str, int offset, int maxSize) {
		if (nativeHandle < 0) {
			return 0;
		}
		return read(nativeHandle, str, offset, maxSize);
	}

	@Override
	public int read(byte[] str) {
		if (nativeHandle < 0) {
			return 0;
		}
		return read(nativeHandle, str, 0, str.length);
	}
}
