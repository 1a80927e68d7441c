/*
 * Passes a copy of the first 25 bytes to the base class, and returns the whole array itself from
 * getBytes.
 */
package app.bytes;

import java.util.Arrays;

final class PrefixBytes extends ByteProvider {
    private final byte[] data;

    PrefixBytes(byte[] data) {
        super(Arrays.copyOfRange(data, 0, 25));
        this.data = data;
    }

    @Override
    final byte[] getBytes() {
        return data;
    }
}
