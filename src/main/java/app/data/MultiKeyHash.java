/*
 * Folds a long and three objects into one int, multiplying by 31 before each add; null keys add
 * zero.
 */
package app.data;

import java.util.Objects;

public abstract class MultiKeyHash {
    public static int combineHash(long k1, Object k2, Object k3, Object k4) {
        int hash = Long.hashCode(k1);
        hash = hash * 31 + Objects.hashCode(k2);
        hash = hash * 31 + Objects.hashCode(k3);
        return hash * 31 + Objects.hashCode(k4);
    }
}
