/*
 * Treats null and zero-size collections and maps as empty; any other size counts as non-empty.
 */
package app.util;

import java.util.Collection;
import java.util.Map;

public abstract class CollectionUtils {
    public static boolean isEmptyCollection(Collection obj) {
        return obj == null || obj.size() <= 0;
    }

    public static boolean isEmptyMap(Map obj) {
        return obj == null || obj.size() <= 0;
    }
}
