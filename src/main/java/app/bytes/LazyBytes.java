/*
 * Computes the bytes on first use and keeps them behind a weak reference. After the collector
 * clears that reference, the bytes are computed again.
 */
package app.bytes;

import java.lang.ref.WeakReference;

abstract class LazyBytes extends ByteProvider {
    /**
     * A shared reference whose referent is null, so the first getBytes call always computes.
     */
    private static final WeakReference emptyRef = new WeakReference<>(null);
    private WeakReference cached = emptyRef;

    LazyBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getBytes() {
        byte[] bytes;
        synchronized (this) {
            bytes = (byte[]) this.cached.get();
            if (bytes == null) {
                bytes = compute();
                this.cached = new WeakReference<>(bytes);
            }
        }
        return bytes;
    }

    protected abstract byte[] compute();
}
