/*
 * Pairs a download callback with an ErrorResponse, both fixed at construction, and forwards each
 * accepted Throwable together with them to DownloadManager.LcpCallback.reportFailure.
 */
package app.download;

import java.util.function.Consumer;

import org.zenvovel.nativelib.network.ErrorResponse;

public final class ErrorResponseThrowableConsumer implements Consumer<Throwable> {
    public final DownloadManager.DownloadCallback callback;

    public final ErrorResponse response;

    public ErrorResponseThrowableConsumer(final DownloadManager.DownloadCallback callback, final ErrorResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void accept(final Throwable t) {
        DownloadManager.LcpCallback.reportFailure(this.callback, this.response, t);
    }
}
