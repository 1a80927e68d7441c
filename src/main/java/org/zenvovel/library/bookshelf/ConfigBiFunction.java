/*
 * Adapts PurchaseStatusPoller.incrementCapped to a raw BiFunction. The first argument is cast to
 * String and the second to Integer, so other types throw ClassCastException.
 */
package org.zenvovel.library.bookshelf;


import java.util.function.BiFunction;
import java.util.function.Function;

public final class ConfigBiFunction implements BiFunction {
    public BiFunction andThen(Function function) {
        return BiFunction.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        return PurchaseStatusPoller.incrementCapped((String) obj, (Integer) obj2);
    }
}
