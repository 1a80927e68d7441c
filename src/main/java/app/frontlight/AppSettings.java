/*
 * Keeps one process-wide object that registers a broadcast receiver once and runs every added
 * Runnable on each settings-change broadcast.
 */
package app.frontlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import routes.BroadcastAction;

/**
 * The app's settings as one whole: runs its change listeners whenever any setting changes (the
 * settings store's change broadcast).
 */
public final class AppSettings {
	private static volatile AppSettings instance;
	/**
	 * Copy-on-write, so listeners may be added or removed while a broadcast is iterating over
	 * them.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private AppSettings(Context context) {
		// Registered on the application context and never unregistered, so it lasts as long as the
		// instance. Not exported to other apps.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				for (Runnable listener : listeners) {
					listener.run();
				}
			}
		}, new IntentFilter(BroadcastAction.CONFIG_OPTION_CHANGE.getAction(context)), Context.RECEIVER_NOT_EXPORTED);
	}

	public static AppSettings instance(Context context) {
		// The volatile field plus a locked recheck creates just one instance across threads.
		if (instance == null) {
			synchronized (AppSettings.class) {
				if (instance == null) {
					instance = new AppSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}
}
