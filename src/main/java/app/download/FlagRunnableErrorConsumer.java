/*
 * Forwards each ErrorResponse to DownloadManager.failOnce along with a flag, runnable and listener
 * fixed at construction; only the AtomicBoolean reference is kept, so several consumers built with
 * the same flag share its state.
 */
package app.download;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.zenvovel.nativelib.network.ErrorResponse;

public final class FlagRunnableErrorConsumer implements Consumer<ErrorResponse> {
    public final AtomicBoolean flag;

    public final Runnable action;

    public final DownloadManager.DownloadListener callback;

    public FlagRunnableErrorConsumer(final AtomicBoolean flag, final Runnable action, final DownloadManager.DownloadListener callback) {
        this.flag = flag;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void accept(final ErrorResponse error) {
        DownloadManager.failOnce(this.flag, this.action, this.callback, error);
    }
}
