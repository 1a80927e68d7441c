/*
 * Folds an object's hash into a running hash as hash * 31 + its hash, with null counting as 0.
 */
package app.position;

import java.util.Objects;

public abstract class ObjectHash {

    public static int combineHash(int hash, Object item) {
        return hash * 31 + Objects.hashCode(item);
    }
}
