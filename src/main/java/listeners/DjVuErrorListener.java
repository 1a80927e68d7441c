package listeners;

import io.sentry.Sentry;

import java.util.function.Consumer;

/**
 * Receives the failures of DjVu page rendering (DjVuDocument.setRenderErrorListener, which has
 * already logged them) and sends them as crash-report events while crash reporting runs; with
 * crash reporting off nothing leaves the device.
 */
public final class DjVuErrorListener implements Consumer {
	@Override
	public void accept(Object failure) {
		if (failure instanceof Throwable && Sentry.isEnabled()) {
			Sentry.captureException((Throwable) failure);
		}
	}
}
