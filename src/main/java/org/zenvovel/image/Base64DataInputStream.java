/*
 * Wraps a stream that holds embedded base64 text. It throws away everything up to and including
 * the first ";base64," marker, then passes bytes through until a double quote, which acts as end
 * of stream. The constructor consumes that prefix before any read. Every read method then checks
 * the shared finished flag, which is set either when the source ends before the marker or when the
 * quote is found.
 */
package org.zenvovel.image;

import java.io.IOException;
import java.io.InputStream;

class Base64DataInputStream extends InputStream implements AutoCloseable {
    private final InputStream source;
    private boolean finished = false;

    // Skips everything up to and including ";base64,"; the data ends at a double quote
    public Base64DataInputStream(InputStream source) throws IOException {
        this.source = source;
        // i counts how many marker characters have matched so far; reaching 8 means the whole
        // marker has been consumed.
        int i = 0;
        while (true) {
            final int ch = source.read();
            if (ch == -1) {
                finished = true;
                break;
            }
            if (ch == ";base64,".charAt(i)) {
                if (++i == 8) {
                    break;
                }
            } else {
                // A mismatching ';' can itself begin the marker, so matching restarts at 1 instead
                // of 0; for example ";;base64," still matches.
                i = ch == ';' ? 1 : 0;
            }
        }
    }

    @Override
    public int available() throws IOException {
        return finished ? 0 : source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        if (finished) {
            return -1;
        }
        final int n = source.read();
        if (n == '"') {
            finished = true;
            return -1;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        return finished ? 0 : source.skip(n);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (finished) {
            return -1;
        }
        int n = source.read(b, off, len);
        if (n > 0) {
            for (int i = off; i < off + n; ++i) {
                // The quote is not passed to the caller, and any bytes after it in this buffer,
                // already taken from the source, are dropped.
                if (b[i] == '"') {
                    finished = true;
                    return i - off;
                }
            }
        }
        return n;
    }
}
