/*
 * Wraps a writable stream of a RegularFile and turns every failure into a false result instead of
 * an exception. A null stream means closed, and it is null from the start for non-regular files or
 * when opening fails.
 */
package org.zenvovel.filesystem;

import android.content.Context;

import androidx.annotation.Keep;

import util.IoUtils;

import java.io.OutputStream;

@Keep
public final class OutputStreamWrapper {
    private volatile OutputStream stream;

    public OutputStreamWrapper(Context context, UriFile file) {
        this.stream = null;
        if (file instanceof RegularFile) {
            try {
                this.stream = ((RegularFile)file).openOutputStream2();
            } catch (Throwable ignored) {
            }
        }
    }

    public void close() {
        try {
            // Flush errors are ignored so that the stream is still closed and cleared.
            stream.flush();
        } catch (Throwable ignored) {
        }
        IoUtils.close(stream);
        stream = null;
    }

    public boolean isClosed() {
        return stream == null;
    }

    public boolean write(byte[] bytes) {
        if (isClosed()) {
            return false;
        }
        try {
            stream.write(bytes);
            return true;
        } catch (Throwable ignored) {
        }
        // After any write error the wrapper closes itself, so later writes return false at once.
        close();
        return false;
    }

    public boolean write(int singleByte) {
        if (isClosed()) {
            return false;
        }
        try {
            stream.write(singleByte);
            return true;
        } catch (Throwable ignored) {
        }
        close();
        return false;
    }
}
