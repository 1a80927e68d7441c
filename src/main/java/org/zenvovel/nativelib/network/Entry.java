package org.zenvovel.nativelib.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    // Wraps every handle, so that each is owned or released, then throws the first failure. The
    // list is read-only.
    @NonNull
    static List<Entry> wrapAll(long[] raw) {
        final ArrayList<Entry> result = new ArrayList<>(raw.length);
        RuntimeException failure = null;
        for (long handle : raw) {
            try {
                result.add(wrap(handle));
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return Collections.unmodifiableList(result);
    }

    Entry(long nativeHandle) {
        super(nativeHandle);
    }

}
