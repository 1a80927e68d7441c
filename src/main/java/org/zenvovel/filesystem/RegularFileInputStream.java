/*
 * Wraps a RegularFile's input stream and counts the bytes consumed, so rewind can skip reopening
 * when nothing has been read. Any error closes the stream and marks the wrapper failed. After
 * that, read and skip return -1.
 */
package org.zenvovel.filesystem;

import util.IoUtils;

import java.io.InputStream;

final class RegularFileInputStream extends AbstractRegularFileStream {
	private long position;
	private InputStream stream;

	RegularFileInputStream(RegularFile regularFile) {
		super(regularFile);

		try {
			stream = file.openInputStream();
			position = 0;
		} catch (Throwable th) {
			closeStream();
		}
	}

	void closeStream() {
		IoUtils.closeQuietly(stream);
		stream = null;
	}

	@Override
	public void close() {
		if (!failed()) {
			storeInCache(file.uri, this);
		}
	}

	@Override
	public boolean failed() {
		return stream == null;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		if (failed()) {
			return -1;
		}
		try {
			// End of stream comes back as 0 rather than -1, so in this method -1 only ever means
			// failure.
			int count = Math.max(0, stream.read(buffer, offset, length));
			position += count;
			return count;
		} catch (Throwable th) {
			closeStream();
			return -1;
		}
	}

	@Override
	public void rewind() {
		// A failed wrapper stays failed, because nothing is reopened here.
		if (failed() || position == 0) {
			return;
		}

		IoUtils.closeQuietly(stream);
		try {
			stream = file.openInputStream();
			position = 0;
		} catch (Throwable th) {
			closeStream();
		}
	}

	@Override
	public long skip(long time) {
		if (failed()) {
			return -1;
		}
		if (time == 0) {
			return 0;
		}
		try {
			long skip = stream.skip(time);
			position += skip;
			return skip;
		} catch (Throwable th) {
			closeStream();
			return -1;
		}
	}
}
