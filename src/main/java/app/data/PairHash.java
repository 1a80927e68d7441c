/*
 * Hashes a long and an object as 31 times the long's hash plus the object's; a null object adds
 * zero.
 */
package app.data;

import java.util.Objects;

public abstract class PairHash {
    public static int combineHash(long first, Object second) {
        return Long.hashCode(first) * 31 + Objects.hashCode(second);
    }
}
