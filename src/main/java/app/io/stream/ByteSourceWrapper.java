/*
 * Adapts a ByteReader to ByteSource by forwarding every call to the one reader given at
 * construction, including close.
 */
package app.io.stream;

import reader.ByteReader;

import java.io.IOException;

final class ByteSourceWrapper implements ByteSource, AutoCloseable {
  private final ByteReader source;

  ByteSourceWrapper(ByteReader source) {
    this.source = source;
  }

  @Override
  public void skip(int maxBookmarkSize) throws IOException {
    source.skip(maxBookmarkSize);
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  @Override
  public byte[] readBytes(int blockSize) throws IOException {
    return source.readBytes(blockSize);
  }

  @Override
  public long getPosition() throws IOException {
    return source.getPosition();
  }

  @Override
  public boolean isAvailable() throws IOException {
    return source.isAvailable();
  }

  @Override
  public int peek() throws IOException {
    return source.peek();
  }

  @Override
  public int read() throws IOException {
    return source.read();
  }

  /**
   * Skips limit bytes through the reader. The buffer and offset arguments are neither read nor
   * written here, so nothing is copied into buffer.
   */
  @Override
  public void skipBytes(byte[] buffer, int offset, int limit) throws IOException {
    source.skip(limit);
  }

  /**
   * Skips as many bytes as the buffer is long, for example 512 for a 512-byte buffer, and leaves
   * the buffer itself untouched.
   */
  @Override
  public void skipAll(byte[] buffer) throws IOException {
    source.skip(buffer.length);
  }

  @Override
  public int read(byte[] body2) throws IOException {
    return source.read(body2);
  }
}
