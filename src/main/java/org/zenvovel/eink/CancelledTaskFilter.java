/*
 * A removeIf filter that drops queued PendingRefresh entries whose task was cancelled.
 */
package org.zenvovel.eink;

import java.util.function.Predicate;

public final class CancelledTaskFilter implements Predicate {
    @Override
    public final boolean test(Object pending) {
        return EinkRefreshScheduler.isCancelled((EinkRefreshScheduler.PendingRefresh) pending);
    }
}
