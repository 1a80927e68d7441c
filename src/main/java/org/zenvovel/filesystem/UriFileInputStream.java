/*
 * Wraps a UriFile's input stream without tracking the position. Close sets the stream to null, so
 * failed reports true until rewind reopens it. An error during read or skip closes the stream and
 * returns -1.
 */
package org.zenvovel.filesystem;

import util.IoUtils;

import java.io.InputStream;

final class UriFileInputStream extends InputStreamWrapper {
	private final UriFile file;
	private volatile InputStream stream;

	UriFileInputStream(UriFile file) {
		this.file = file;
		try {
			stream = this.file.openInputStream();
		} catch (Throwable t) {
			stream = null;
		}
	}

	public void close() {
		IoUtils.closeQuietly(stream);
		stream = null;
	}

	public boolean failed() {
		return stream == null;
	}

	public int read(byte[] buffer, int offset, int maxCount) {
		if (failed()) {
			return -1;
		}
		try {
			return Math.max(stream.read(buffer, offset, maxCount), 0);
		} catch (Throwable t) {
			close();
			return -1;
		}
	}

	/**
	 * Always closes and reopens the stream. This also recovers a wrapper that had failed or been
	 * closed.
	 */
	public void rewind() {
		close();

		try {
			stream = file.openInputStream();
		} catch (Throwable e) {
			stream = null;
		}
	}

	public long skip(long count) {
		if (failed()) {
			return -1;
		}
		try {
			return stream.skip(count);
		} catch (Throwable e) {
			close();
			return -1;
		}
	}
}
