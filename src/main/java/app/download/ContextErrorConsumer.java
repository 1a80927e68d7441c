/*
 * Carries a context, download id and listener, and hands each accepted Throwable with them to
 * DownloadManager.failAndFinish; the fields are fixed at construction, so every call reports the
 * same download id and listener.
 */
package app.download;

import android.content.Context;

import java.util.function.Consumer;

public final class ContextErrorConsumer implements Consumer<Throwable> {
    public final Context context;
    public final long id;
    public final DownloadManager.DownloadListener callback;

    public ContextErrorConsumer(final Context context, final long id, final DownloadManager.DownloadListener callback) {
        this.context = context;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public final void accept(final Throwable error) {
        DownloadManager.failAndFinish(this.context, this.id, this.callback, error);
    }
}
