/*
 * Forwards each Throwable together with the wrapped raw Consumer to DownloadManager.reportError.
 */
package app.download;

import java.util.function.Consumer;

public final class ThrowableDelegateConsumer implements Consumer<Throwable> {
    public final Consumer delegate;

    public ThrowableDelegateConsumer(final Consumer delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void accept(final Throwable t) {
        DownloadManager.reportError(this.delegate, t);
    }
}
