/*
 * Copies a collection into a new list wrapped as unmodifiable; a null element throws
 * NullPointerException, and later changes to the source do not reach the copy.
 */
package app.position;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils {

    public static List unmodifiableCopy(Collection _collection) {
        ArrayList result;

        result = new ArrayList(_collection.size());
        for (Object item : _collection) {
            result.add(Objects.requireNonNull(item));
        }

        return Collections.unmodifiableList(result);
    }
}
