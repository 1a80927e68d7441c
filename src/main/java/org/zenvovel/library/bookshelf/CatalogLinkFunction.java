/*
 * Adapts CatalogLinkFactory.create to a raw BiFunction by casting its arguments to String and
 * Integer.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.BiFunction;

public final class CatalogLinkFunction implements BiFunction {
	@Override
    public final Object apply(Object obj, Object obj2) {
        return CatalogLinkFactory.create((String) obj, (Integer) obj2);
    }
}
