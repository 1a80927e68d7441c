/*
 * Turns hexadecimal text from the source stream into bytes, two digits per byte with the high
 * nibble first, skipping every byte that is not a hex digit. Input is read in 32 KiB chunks into
 * one buffer, which the read and skip methods consume through pos and remaining.
 */
package org.zenvovel.image;

import java.io.IOException;
import java.io.InputStream;

class HexInputStream extends InputStream implements AutoCloseable {
	private final InputStream source;
	private final byte[] buffer = new byte[0x8000];
	private int pos;
	/**
	 * Count of unconsumed buffer bytes; -1 once the source has reported end of stream.
	 */
	private int remaining;

	public HexInputStream(InputStream stream) {
		source = stream;
	}

	private static int hexValue(byte b) {
		switch (b) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return b - '0';
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
				return b - 'a' + 10;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				return b - 'A' + 10;
			default:
				return -1;
		}
	}

	private void fillBuffer() throws IOException {
		remaining = source.read(buffer);
		pos = 0;
	}

	@Override
	public int available() throws IOException {
		// Estimate only: half the pending characters, non-digits included.
		return (remaining + source.available()) / 2;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public int read() throws IOException {
		int result = -1;
		// A digit pair may straddle a refill; e.g. "4", a space, "1" yields 0x41. A lone trailing
		// digit at end of stream is dropped and -1 returned.
		while (remaining >= 0) {
			while (remaining-- > 0) {
				final int val = hexValue(buffer[pos++]);
				if (val == -1) {
					continue;
				}
				if (result == -1) {
					result = val;
				} else {
					return (result << 4) + val;
				}
			}
			fillBuffer();
		}
		return -1;
	}

	@Override
	public long skip(long length) throws IOException {
		// Works on local copies and stores them back only after passing all 2 * length digits; at
		// end of stream it returns skipped / 2, the whole bytes passed.
		int _pos = pos;

		int _remaining = remaining;
		long skipped = 0;

		while (skipped < 2 * length) {
			while (skipped < 2 * length) {
				--_remaining;
				if (_remaining < 0) {
					break;
				}
				if (hexValue(buffer[_pos++]) != -1) {
					++skipped;
				}
			}
			if (skipped < 2 * length) {
				fillBuffer();
				_remaining = remaining;
				_pos = 0;
				if (remaining == -1) {
					return skipped / 2;
				}
			}
		}
		remaining = _remaining;
		pos = _pos;
		return length;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		int _pos = pos;

		int _remaining = remaining;
		int result = -1;
		int readBytes = 0;
		while (readBytes < length) {
			while (readBytes < length) {
				--_remaining;
				if (_remaining < 0) {
					break;
				}
				final int val = hexValue(buffer[_pos++]);
				if (val == -1) {
					continue;
				}
				if (result == -1) {
					result = val;
				} else {
					bytes[offset + readBytes++] = (byte)((result << 4) + val);
					result = -1;
				}
			}
			if (readBytes < length) {
				fillBuffer();
				_remaining = remaining;
				_pos = 0;
				if (remaining == -1) {
					// At end of stream the bytes decoded so far are returned, or -1 if none.
					return readBytes == 0 ? -1 : readBytes;
				}
			}
		}
		remaining = _remaining;
		pos = _pos;
		return length;
	}
}
