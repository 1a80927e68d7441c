/*
 * Presents an array of streams as one stream, reading each until it reports end and then moving to
 * the next. index and current change only in advance(), which moves both together, and the last
 * stream stays current once reached. The constructor needs an array with at least one element.
 */
package org.zenvovel.image;

import java.io.IOException;
import java.io.InputStream;

class ConcatInputStream extends InputStream {
	private final InputStream[] streams;

	private InputStream current;
	private int index;

	public ConcatInputStream(final InputStream[] streams) {
		this.streams = streams;
		current = streams[0];
		index = 0;
	}

	private boolean advance() {
		if (index + 1 < streams.length) {
			++index;
			current = streams[index];
			return true;
		}
		return false;
	}

	@Override
	public int available() throws IOException {
		int avail = 0;
		// Only the current and later streams are summed, since earlier ones are already exhausted.
		for (int i = index; i < streams.length; ++i) {
			avail += streams[i].available();
		}
		return avail;
	}

	@Override
	public int read() throws IOException {
		int read = -1;
		while (read == -1) {
			read = current.read();
			if (read == -1) {
				if (!advance()) {
					return -1;
				}
			}
		}
		return read;
	}

	@Override
	public long skip(final long n) throws IOException {
		long skipped = current.skip(n);
		// A short skip is taken to mean the current stream is exhausted, so the remainder is
		// skipped from the following streams.
		while (skipped < n) {
			if (!advance()) {
				return skipped;
			}
			skipped += current.skip(n - skipped);
		}
		return skipped;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = 0;
		while (len > 0) {
			final int cnt = current.read(b, off, len);
			if (cnt != -1) {
				len -= cnt;
				off += cnt;
				read += cnt;
			}
			// move to the next stream only when the current one is exhausted
			if (len == 0 || (cnt == -1 && !advance())) {
				break;
			}
		}
		return read == 0 ? -1 : read;
	}
}
