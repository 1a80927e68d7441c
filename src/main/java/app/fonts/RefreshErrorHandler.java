/*
 * Receives font refresh errors and logs them through FontManager.logRefreshError.
 */
package app.fonts;

import java.util.function.Consumer;

public final class RefreshErrorHandler implements Consumer {
    @Override public final void accept(Object error) { FontManager.logRefreshError((RuntimeException) error); }
}
