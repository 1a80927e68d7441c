/*
 * Folds two hashes into a seed as (31 * seed + hash(first)) * 31 + hash(second), so seed 1 with
 * hashes 2 and 3 gives 1026.
 */
package org.zenvovel.nativelib.network;

import java.util.Objects;

public abstract class HashUtil {
  public static int combineHash(int initialHash, Object first, Object second) {
    return Objects.hashCode(second) + (Objects.hashCode(first) + 31 * initialHash) * 31;
  }
}
