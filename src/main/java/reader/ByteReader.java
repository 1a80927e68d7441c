package reader;

import java.io.Closeable;
import java.io.IOException;

/**
 * A forward reader of bytes that knows its position and can look at the next byte without
 * consuming it.
 */
public interface ByteReader extends Closeable {
	void skip(int count) throws IOException;

	int read() throws IOException;

	int read(byte[] buffer) throws IOException;

	byte[] readBytes(int count) throws IOException;

	/**
	 * The next byte without consuming it, or -1 at the end.
	 */
	int peek() throws IOException;

	long getPosition() throws IOException;

	boolean isAvailable() throws IOException;
}
