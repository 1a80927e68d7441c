/*
 * Wraps a native group of entries inside a catalog and frees it with releaseGroup. Its entries are
 * typed by Entry.wrapAll into a read-only list, and getFullCatalog wraps a new Catalog on each
 * call. Public methods are synchronized on the instance.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class CatalogGroup extends NativeObject {
    CatalogGroup(long nativeHandle) {
        super(nativeHandle);
    }

    @Override
    void release(long nativeHandle) {
        NativeBridge.releaseGroup(nativeHandle);
    }

    @NonNull
    public synchronized List getEntries() {
        final long[] raw = NativeBridge.groupEntries(getHandle());
        return Entry.wrapAll(raw);
    }

    @Nullable
    public synchronized String getTitle() {
        return NativeBridge.groupTitle(getHandle());
    }

    public synchronized boolean hasMoreContent() {
        return NativeBridge.groupHasMoreContent(getHandle());
    }

    @NonNull
    public synchronized Catalog getFullCatalog() {
        // Each call produces a separate Catalog object around the handle the bridge returns.
        return new Catalog(NativeBridge.groupFullCatalog(getHandle()));
    }
}
