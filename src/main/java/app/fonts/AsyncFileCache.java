/*
 * Caches parsed font families per file and loads each file at most once on the supplied executor.
 * get returns null until that file's load finishes. On the first request for a file, get stores an
 * empty Holder and queues a background task. That task runs the loader outside the lock, then
 * stores the result and runs onLoaded only for a non-null family. After dispose, get returns null,
 * queued loads stop before or after parsing, and no result is published.
 */
package app.fonts;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.zenvovel.filesystem.UriFile;

final class AsyncFileCache {
    private final Map pending = new HashMap<>();
    private final Executor executor;
    private final Function loader;
    private final Runnable onLoaded;
    private boolean disposed;

    AsyncFileCache(Executor executor, Function loader, Runnable onLoaded) {
        this.executor = executor;
        this.loader = loader;
        this.onLoaded = onLoaded;
    }

    private void loadInBackground(UriFile file, Holder holder) {
        loadAndNotify(file, holder);
    }

    private void loadAndNotify(UriFile file, Holder holder) {
        synchronized (this) {
            if (disposed) {
                return;
            }
        }
        FontFamily family = (FontFamily) loader.apply(file);
        synchronized (this) {
            if (disposed) {
                return;
            }
            holder.value = family;
            if (family != null) {
                onLoaded.run();
            }
        }
    }

    synchronized void dispose() {
        disposed = true;
        pending.clear();
    }

    synchronized FontFamily get(UriFile file) {
        if (disposed) {
            return null;
        }
        // A holder whose load produced null stays in the map, so a file that failed to parse is
        // not loaded again by this cache.
        Holder holder = (Holder) pending.get(file);
        if (holder == null) {
            holder = new Holder();
            pending.put(file, holder);
            AsyncFileCache self = this;
            Holder loading = holder;
            executor.execute(() -> self.loadInBackground(file, loading));
        }
        return holder.value;
    }

    private static final class Holder {
        FontFamily value;
    }
}
