/*
 * Wraps a LinkedHashMap created in access order, so each get or put of a present key moves that
 * entry to the end, and entries() runs from least to most recently used.
 */
package app.collections;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

// Wrapper around an access-ordered LinkedHashMap.
public final class AccessOrderedMap {
   private final LinkedHashMap map;

   public AccessOrderedMap(int initialCapacity, float loadFactor) {
      this.map = new LinkedHashMap<Object, Object>(initialCapacity, loadFactor, true);
   }

   /**
    * Null keys are refused by the Kotlin null check. A successful read reorders the map, so even
    * lookups change the iteration order.
    */
   public final Object get(Object key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return this.map.get(key);
   }

   public final Set entries() {
      Set entries = this.map.entrySet();
      Intrinsics.checkNotNullExpressionValue(entries, "map.entries");
      return entries;
   }

   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   public final Object put(Object key, Object value) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(value, "value");
      return this.map.put(key, value);
   }

   public final Object remove(Object key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return this.map.remove(key);
   }
}
