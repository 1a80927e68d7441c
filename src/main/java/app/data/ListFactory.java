package app.data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Makes a new empty list whatever the key, for Map.computeIfAbsent.
 */
public final class ListFactory implements Function<Object, List> {
    @Override
    public List apply(Object key) {
        return new ArrayList();
    }
}
