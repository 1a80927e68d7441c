/*
 * Base for native-backed entries: fromHandle picks the concrete Java type from the native type
 * code, and every subclass releases its handle through the entry release call.
 */
package org.zenvovel.nativelib.network;

public abstract class NetworkEntry extends NativeObject {
  static Entry fromHandle(long handle) {
    switch (NativeBridge.entryType(handle)) {
      case 1:
        return new BookEntry(handle);
      case 2:
        return new CatalogEntry(handle);
      case 3:
        return new WebLinkEntry(handle);
      // An unknown code frees the handle first, because no object will exist to close it later.
      default:
        NativeBridge.releaseEntry(handle);
        throw new IllegalArgumentException("Unsupported native entry type");
    }
  }

  NetworkEntry(long handle) {
    super(handle);
  }

  @Override
  final void release(long handle) {
    NativeBridge.releaseEntry(handle);
  }

  public final synchronized String getTitle() {
    return NativeBridge.entryTitle(getHandle());
  }
}
