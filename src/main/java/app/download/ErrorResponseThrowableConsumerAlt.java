/*
 * Same shape as ErrorResponseThrowableConsumer, but each accepted Throwable goes with the stored
 * callback and ErrorResponse to DownloadManager.CatalogCallback.reportFailure instead of
 * LcpCallback.
 */
package app.download;

import java.util.function.Consumer;

import org.zenvovel.nativelib.network.ErrorResponse;

public final class ErrorResponseThrowableConsumerAlt implements Consumer<Throwable> {
    public final DownloadManager.DownloadCallback callback;

    public final ErrorResponse response;

    public ErrorResponseThrowableConsumerAlt(final DownloadManager.DownloadCallback callback, final ErrorResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void accept(final Throwable t) {
        DownloadManager.CatalogCallback.reportFailure(this.callback, this.response, t);
    }
}
