/*
 * Link entry that reads its URL and icon URL from the native handle on each call.
 */
package org.zenvovel.nativelib.network;

public final class WebLinkEntry extends Entry {
  WebLinkEntry(long handle) {
    super(handle);
  }

  public synchronized String getUrl() {
    return NativeBridge.webLinkEntryUrl(getHandle());
  }

  public synchronized String getIconUrl() {
    return NativeBridge.webLinkEntryIconUrl(getHandle());
  }
}
