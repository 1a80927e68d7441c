package observers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Callbacks that follow the crash-reporting choice while the process runs (the Application turns
 * the crash reporter on and off with it).
 */
public abstract class SettingsObserver {
	private static final List<Consumer<Boolean>> ourCallbacks = new CopyOnWriteArrayList<>();

	public static void register(Consumer<Boolean> callback) {
		ourCallbacks.add(callback);
	}

	/**
	 * Called by privacy.PrivacySettings after the choice was stored.
	 */
	public static void notifyCrashReportingChanged(boolean enabled) {
		for (Consumer<Boolean> callback : ourCallbacks) {
			callback.accept(enabled);
		}
	}
}
