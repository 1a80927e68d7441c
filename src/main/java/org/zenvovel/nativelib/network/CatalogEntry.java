/*
 * Entry that leads to another catalog. getCatalog wraps the native catalog handle in a new Catalog
 * on each call, and the icon URL and summary are read straight from native code under the instance
 * lock.
 */
package org.zenvovel.nativelib.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CatalogEntry extends Entry {
    CatalogEntry(long nativeHandle) {
        super(nativeHandle);
    }

    @NonNull
    public synchronized Catalog getCatalog() {
        return new Catalog(NativeBridge.catalogEntryCatalog(getHandle()));
    }

    @Nullable
    public synchronized String getIconUrl() {
        return NativeBridge.catalogEntryIconUrl(getHandle());
    }

    @Nullable
    public synchronized String getSummary() {
        return NativeBridge.catalogEntrySummary(getHandle());
    }
}
