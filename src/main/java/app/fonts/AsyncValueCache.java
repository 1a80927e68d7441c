/*
 * Keeps a map that is built off the calling thread. The source yields a set, and when that set
 * differs from the last one, or a forced refresh is pending, transform builds a new map that
 * replaces cachedValue. get starts the first load and returns whatever map is current, which stays
 * empty until a load succeeds. Each request bumps a version counter, and a refresh whose version
 * went stale in the meantime runs again instead of publishing. onUpdated and onError run on the
 * executor thread, outside the lock.
 */
package app.fonts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class AsyncValueCache {
    private final Executor executor;
    private final Supplier source;
    private final Function transform;
    private final Runnable onUpdated;
    private final Consumer onError;
    /**
     * Volatile so get can read it outside the lock; it is only ever replaced with a fresh
     * unmodifiable copy.
     */
    private volatile Map cachedValue = Collections.emptyMap();
    private Set lastValue;
    private long version;
    private long lastRefresh = Long.MIN_VALUE;
    private boolean loaded;
    private boolean loading;
    private boolean forced;

    AsyncValueCache(Executor executor, Supplier source, Function transform,
            Runnable onUpdated, Consumer onError) {
        this.executor = executor;
        this.source = source;
        this.transform = transform;
        this.onUpdated = onUpdated;
        this.onError = onError;
    }

    Map get() {
        synchronized (this) {
            if (!loaded) {
                requestRefresh(false, true);
            }
        }
        return cachedValue;
    }

    synchronized void requestRefresh(boolean force, boolean throttle) {
        long now = System.nanoTime() / 1000000;
        // Throttled requests are dropped while loading or within 1000 ms of the last finished
        // refresh; for example, lastRefresh 5000 and now 5800 returns here.
        if (throttle && (loading || now < lastRefresh + 1000)) {
            return;
        }
        forced |= force;
        version++;
        // The running refresh will see the bumped version and start over, so only one task is ever
        // queued at a time.
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(this::refresh);
    }

    private void refresh() {
        while (true) {
            Set value;
            Set previous;
            long startedVersion;
            boolean force;
            synchronized (this) {
                // Snapshot the version. For example, 3 here becomes 4 after a request arrives
                // during the load, so the result below is discarded and the loop runs again.
                startedVersion = version;
                force = forced;
                previous = lastValue;
            }
            Map transformed = null;
            Set current = null;
            RuntimeException error = null;
            try {
                current = (Set) source.get();
                if (force || !current.equals(previous)) {
                    transformed = Collections.unmodifiableMap(
                            new HashMap((Map) transform.apply(current)));
                }
            } catch (RuntimeException e) {
                error = e;
            }
            synchronized (this) {
                // a newer request arrived while loading: start over
                if (startedVersion != version) {
                    continue;
                }
                value = current;
                lastRefresh = System.nanoTime() / 1000000;
                loading = false;
                // On failure, loaded and forced stay as they were, so the next get retries once
                // the throttle window has passed.
                if (error == null) {
                    lastValue = value;
                    if (transformed != null) {
                        cachedValue = transformed;
                    }
                    loaded = true;
                    forced = false;
                }
            }
            if (error != null) {
                onError.accept(error);
            } else if (transformed != null) {
                onUpdated.run();
            }
            return;
        }
    }
}
