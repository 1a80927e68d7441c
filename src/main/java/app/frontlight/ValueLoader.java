/*
 * Loads a map in the background from a set that the supplier produces and the function transforms.
 * refresh queues a load on the executor, with optional throttling, and requests made during a load
 * are folded into a rerun. get returns the last map, starting the first load if none has
 * succeeded. onChanged runs after a new map is published and onError after a failed load.
 */
package app.frontlight;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class ValueLoader {
    private final Executor executor;
    private final Supplier supplier;
    private final Function function;
    private final Runnable onChanged;
    private final Consumer onError;
    /**
     * Read without locking; readers see the empty map until the first successful load.
     */
    private volatile Map value = Collections.EMPTY_MAP;
    private Set lastResult;
    /**
     * Bumped by each accepted refresh; a load compares it at the end to detect requests made while
     * it ran.
     */
    private long version;
    private boolean refreshPending;
    private boolean loading;
    private boolean loaded;
    private long lastRefreshTime = Long.MIN_VALUE;

    ValueLoader(Executor executor, Supplier supplier, Function function,
                Runnable onChanged, Consumer onError) {
        this.executor = executor;
        this.supplier = supplier;
        this.function = function;
        this.onChanged = onChanged;
        this.onError = onError;
    }

    private void runRefresh() {
        while (true) {
            long startVersion;
            boolean force;
            Set previous;
            Set result = null;
            RuntimeException error = null;
            Map map = null;
            synchronized (this) {
                startVersion = version;
                force = refreshPending;
                previous = lastResult;
            }

            try {
                result = (Set) supplier.get();
                // The function is skipped when the supplier's set equals the last one, unless a
                // forced refresh is pending.
                if (force || !result.equals(previous)) {
                    map = Collections.unmodifiableMap(new HashMap((Map) function.apply(result)));
                }
            } catch (RuntimeException e) {
                error = e;
            }

            synchronized (this) {
                // A newer refresh was requested while loading: load again
                if (startVersion != version) {
                    continue;
                }
                // Failures also record the time and clear loading, so throttled refreshes wait a
                // second before retrying; loaded and refreshPending stay as they were.
                lastRefreshTime = System.nanoTime() / 1000000;
                loading = false;
                if (error == null) {
                    lastResult = result;
                    if (map != null) {
                        value = map;
                    }
                    loaded = true;
                    refreshPending = false;
                }
            }

            // Listeners are called outside the lock.
            if (error != null) {
                onError.accept(error);
            } else if (map != null) {
                onChanged.run();
            }
            return;
        }
    }

    Map get() {
        synchronized (this) {
            if (!loaded) {
                // Throttled, so repeated calls before the first load finishes never start a second
                // load while one runs.
                refresh(false, true);
            }
        }
        return value;
    }

    synchronized void refresh(boolean force, boolean throttle) {
        long now = System.nanoTime() / 1000000;
        // Example: a throttled call 400 ms after the last completion is dropped; the initial
        // Long.MIN_VALUE lets the first call through.
        if (throttle && (loading || now < lastRefreshTime + 1000)) {
            return;
        }
        // Force requests accumulate until a load succeeds.
        refreshPending |= force;
        ++version;
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(this::runRefresh);
    }
}
