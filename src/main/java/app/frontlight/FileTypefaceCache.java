/*
 * Caches one typeface set per font file, loading each on the executor the first time it is asked
 * for. get returns null until that load finishes, then onLoaded runs so callers can ask again.
 * release keeps pending loads from storing results and empties the cache.
 */
package app.frontlight;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.zenvovel.filesystem.UriFile;

final class FileTypefaceCache {
    private final Map<UriFile, Holder> cache = new HashMap<>();
    private final Executor executor;
    private final Function<UriFile, TypefaceVariants> loader;
    private final Runnable onLoaded;
    private boolean released;

    FileTypefaceCache(Executor executor, Function<UriFile, TypefaceVariants> loader,
                      Runnable onLoaded) {
        this.executor = executor;
        this.loader = loader;
        this.onLoaded = onLoaded;
    }

    private void loadAsync(UriFile file, Holder holder) {
        load(file, holder);
    }

    private void load(UriFile file, Holder holder) {
        synchronized (this) {
            // Skips the possibly slow loader when release came first.
            if (released) {
                return;
            }
        }

        TypefaceVariants loaded = loader.apply(file);
        synchronized (this) {
            // Checked again because release may have run while the loader was working; the result
            // is then dropped and onLoaded is not called.
            if (released) {
                return;
            }
            holder.typeface = loaded;
            if (loaded != null) {
                onLoaded.run();
            }
        }
    }

    synchronized void release() {
        released = true;
        cache.clear();
    }

    synchronized TypefaceVariants get(UriFile file) {
        if (released) {
            return null;
        }

        Holder holder = cache.get(file);
        // The holder is stored before the load starts, so repeated calls queue only one load per
        // file; a load that yields null leaves the empty holder and is not retried.
        if (holder == null) {
            holder = new Holder();
            cache.put(file, holder);
            Holder pending = holder;
            executor.execute(() -> loadAsync(file, pending));
        }
        return holder.typeface;
    }

    private static final class Holder {
        TypefaceVariants typeface;
    }
}
