/*
 * Adapts PurchaseStatusPoller.differsFromCatalog to Function, binding the stored string as its
 * first argument and boxing the result.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Function;

public final class StringKeyFunction implements Function {
    public final String value;

    public StringKeyFunction(String str) {
        this.value = str;
    }

    @Override
    public final Object apply(Object obj) {
        return PurchaseStatusPoller.differsFromCatalog(this.value, (PurchaseStore.PurchaseOperation) obj);
    }
}
