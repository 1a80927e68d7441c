/*
 * Declares a closeable byte source that can peek at and read single bytes or blocks, skip input,
 * and report its current position and whether more input is available.
 */
package app.io.stream;

import java.io.Closeable;
import java.io.IOException;

interface ByteSource extends Closeable {
  void skip(int maxBookmarkSize) throws IOException;

  byte[] readBytes(int blockSize) throws IOException;
  long getPosition() throws IOException;
  boolean isAvailable() throws IOException;
  int peek() throws IOException;
  int read() throws IOException;

  int read(byte[] body) throws IOException;
  void skipBytes(byte[] buffer, int offset, int limit) throws IOException;
  void skipAll(byte[] buffer) throws IOException;
}
