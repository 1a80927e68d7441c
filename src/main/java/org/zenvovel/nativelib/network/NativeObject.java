/*
 * Owns one native handle for its lifetime. Zero marks the object closed, getHandle refuses a
 * closed object, and close releases the handle once through the subclass's release, with finalize
 * as a fallback.
 */
package org.zenvovel.nativelib.network;

public abstract class NativeObject implements AutoCloseable {
  private long handle;

  NativeObject(long handle) {
    if (handle == 0) {
      throw new IllegalArgumentException("Null native handle");
    }
    this.handle = handle;
  }

  abstract void release(long handle);

  final synchronized long getHandle() {
    if (this.handle == 0) {
      throw new IllegalStateException("Native object is closed");
    }
    return this.handle;
  }

  @Override
  public synchronized void close() {
    if (this.handle != 0) {
      release(this.handle);
      this.handle = 0;
    }
  }

  @Override
  protected final void finalize() {
    close();
  }
}
