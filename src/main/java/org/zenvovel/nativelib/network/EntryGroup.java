/*
 * Wraps a native group handle and reads its title, more-content flag, catalog and entries from the
 * bridge on each call. Every getter holds the same lock that close takes, so the handle is not
 * released in the middle of a call.
 */
package org.zenvovel.nativelib.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntryGroup extends NativeObject {
  EntryGroup(long handle) {
    super(handle);
  }

  @Override
  void release(long handle) {
    NativeBridge.releaseGroup(handle);
  }

  public synchronized String getTitle() {
    return NativeBridge.groupTitle(getHandle());
  }

  public synchronized boolean hasMoreContent() {
    return NativeBridge.groupHasMoreContent(getHandle());
  }

  public synchronized Catalog getFullCatalog() {
    return new Catalog(NativeBridge.groupFullCatalog(getHandle()));
  }

  public synchronized List getEntries() {
    long[] handles = NativeBridge.groupEntries(getHandle());
    ArrayList entries = new ArrayList<>(handles.length);
    // Each raw handle becomes a typed entry according to its native type code.
    for (long handle : handles) {
      entries.add(NetworkEntry.fromHandle(handle));
    }
    return Collections.unmodifiableList(entries);
  }
}
