/*
 * Owns one ParcelFileDescriptor opened from a RegularFile, so callers can hold it in
 * try-with-resources. The descriptor is open from construction until close, which closes it
 * quietly and throws nothing.
 */
package org.zenvovel.pdf;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;

import org.zenvovel.filesystem.RegularFile;
import util.IoUtils;

public class PdfFileHandle implements Closeable {
    private final ParcelFileDescriptor descriptor;

    public PdfFileHandle(RegularFile file) throws IOException {
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = file.openDescriptor();
        } catch (Exception e) {
            IoUtils.closeQuietly(descriptor);
            throw e;
        }
        this.descriptor = descriptor;
    }

    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void close() {
        IoUtils.closeQuietly(descriptor);
    }
}
