/*
 * Combines a boolean and a nullable object into one 31-weighted hash.
 */
package org.zenvovel.filesystem;

import java.util.Objects;

public abstract class Hashing {
    public static int hash(boolean b, Object o) {
        return Boolean.hashCode(b) * 31 + Objects.hashCode(o);
    }
}
