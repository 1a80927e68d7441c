/*
 * Adapts a UriFile to MediaDataSource by keeping one buffered sequential stream together with its
 * current offset. Reads ahead of that offset skip forward, while reads behind it close the stream
 * and reopen it from the start. All stream access is synchronized, and after close every read
 * fails.
 */
package org.zenvovel.filesystem;

import android.media.MediaDataSource;
import android.os.Binder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriMediaDataSource extends MediaDataSource implements AutoCloseable {
	private final UriFile source;
	private final long size;
	private InputStream stream;
	private long position;
	private boolean closed;

	public UriMediaDataSource(UriFile source) throws IOException {
		this.source = source;
		this.stream = openStream(source);
		// For archive entries the size is reported as unknown (-1).
		this.size = source instanceof ArchiveEntryFile ? -1 : source.size();
	}

	@Override
	public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
		// The calling Binder identity is cleared so the source is read under this process's own
		// identity; finally restores it even if the read throws.
		long token = Binder.clearCallingIdentity();
		try {
			return readInternal(position, buffer, offset, size);
		} finally {
			Binder.restoreCallingIdentity(token);
		}
	}

	private synchronized int readInternal(long position, byte[] buffer, int offset, int size) throws IOException {
		if (closed) {
			throw new IOException("Media stream closed");
		}
		if (position < 0 || offset < 0 || size < 0 || offset > buffer.length - size) {
			throw new IOException("Invalid media range");
		}
		if (size == 0) {
			return 0;
		}
		// When the size is known, a read at or past the end returns -1 without touching the
		// stream.
		if (this.size >= 0 && position >= this.size) {
			return -1;
		}
		// Seeking backward reopens the source, e.g. at offset 100 a read at 10 reopens the stream
		// and then skips 10 bytes.
		if (position < this.position) {
			stream.close();
			stream = openStream(source);
			this.position = 0;
		}
		while (this.position < position) {
			// skip may advance less than asked or not at all; when it returns 0, a single byte is
			// read to force progress, and end of stream returns -1.
			long skipped = stream.skip(position - this.position);
			if (skipped > 0) {
				this.position += skipped;
				continue;
			}
			int value = stream.read();
			if (value < 0) {
				return -1;
			}
			this.position++;
		}
		final int result = stream.read(buffer, offset, size);
		// End of stream is passed on as -1.
		if (result <= 0) {
			return -1;
		}
		this.position += result;
		return result;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public synchronized void close() throws IOException {
		closed = true;
		stream.close();
	}

	static InputStream openStream(UriFile source) throws IOException {
		// Sources with the "zip-entry" scheme are opened with UriFile.ArchiveInfo.epubEntry and
		// all others with null; the result is buffered in 64 KiB.
		var entry = "zip-entry".equals(source.scheme())
			? UriFile.ArchiveInfo.epubEntry
			: null;
		return new BufferedInputStream(source.openInputStream(entry), 64 * 1024);
	}
}
