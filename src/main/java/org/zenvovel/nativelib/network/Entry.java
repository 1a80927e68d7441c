package org.zenvovel.nativelib.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of BookEntry, CatalogEntry and WebLinkEntry. All of them are released through releaseEntry.
 */
public abstract class Entry extends NetworkEntry {
    // Wraps a native entry handle into the Java class matching its native type
    @NonNull
    static Entry wrap(long nativeHandle) {
        switch (NativeBridge.entryType(nativeHandle)) {
            case 1:
                return new BookEntry(nativeHandle);
            case 2:
                return new CatalogEntry(nativeHandle);
            case 3:
                return new WebLinkEntry(nativeHandle);
            default:
                break;
        }
        // The handle is released before throwing because no wrapper will ever own it.
        NativeBridge.releaseEntry(nativeHandle);
        throw new IllegalArgumentException("Unsupported native entry type");
    }

    Entry(long nativeHandle) {
        super(nativeHandle);
    }

}
