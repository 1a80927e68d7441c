/*
 * Passes each accepted Throwable, with a runnable and listener fixed at construction, to
 * DownloadManager.TaskCallback.finishWithError; the consumer keeps no other state.
 */
package app.download;

import java.util.function.Consumer;

public final class RunnableThrowableConsumer implements Consumer<Throwable> {
    public final Runnable action;
    public final DownloadManager.DownloadListener callback;

    public RunnableThrowableConsumer(final Runnable action, final DownloadManager.DownloadListener callback) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void accept(final Throwable t) {
        DownloadManager.TaskCallback.finishWithError(this.action, this.callback, t);
    }
}
