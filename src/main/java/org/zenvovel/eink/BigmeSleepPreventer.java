/*
 * Holds a full wake lock that keeps the screen on only while the feature is enabled, the reader is
 * in the foreground and the screen is on, and only on devices whose system whitelist file lists
 * the package. A screen on/off receiver registered in the constructor tracks the screen state.
 * Each broadcast clears the foreground flag and re-evaluates the lock. A screen-on broadcast also
 * runs the callback while enabled and not released. setEnabled, setForeground and release all end
 * in updateWakeLock, and release unregisters the receiver once.
 */
package org.zenvovel.eink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

final class BigmeSleepPreventer extends SleepPreventer {

	private final Context context;

	private final Runnable callback;

	private final PowerManager powerManager;

	private final PowerManager.WakeLock wakeLock;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			// Any screen change drops the foreground flag, so the lock stays released until
			// setForeground(true) is called again.
			active = false;
			updateWakeLock();
			if (screenOn && enabled && !released) {
				callback.run();
			}
		}
	};

	private boolean enabled;

	private boolean active;

	private boolean screenOn;

	private boolean released;

	private boolean wakeLockFailed;

	private BigmeSleepPreventer(Context context, Runnable callback) {
		this.context = context;
		this.callback = callback;
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		screenOn = powerManager.isInteractive();
		wakeLock = powerManager.newWakeLock(
			PowerManager.FULL_WAKE_LOCK,
			"com.example.einktest");
		// Without reference counting one release undoes any number of acquires; updateWakeLock
		// also checks isHeld before each call.
		wakeLock.setReferenceCounted(false);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(screenReceiver, filter);
		}
	}

	/**
	 * Returns null when the package is not whitelisted or construction throws, for example if
	 * receiver registration fails, so callers must handle null; the application context is passed
	 * so the receiver is registered on it.
	 */
	static BigmeSleepPreventer create2(Context context, Runnable callback) {
		if (!isWhitelisted()) {
			return null;
		}

		try {
			return new BigmeSleepPreventer(context.getApplicationContext(), callback);
		} catch (RuntimeException exception) {
			Log.w("FBReader.BigmeSleep", "Cannot initialize BigMe sleep prevention", exception);
			return null;
		}
	}

	/**
	 * Matches trimmed lines against the package string; a missing or unreadable file counts as not
	 * listed.
	 */
	private static boolean isWhitelisted() {
		try (BufferedReader input = new BufferedReader(
			new FileReader("/system/etc/app_full_wakelock_whitelist"))) {
			String line;
			while ((line = input.readLine()) != null) {
				if ("com.example.einktest".equals(line.trim())) {
					return true;
				}
			}
		} catch (IOException | SecurityException ignored) {
		}
		return false;
	}

	/**
	 * Acquires only when every condition holds, re-checking isInteractive live, and otherwise
	 * releases if held. The first runtime failure sets wakeLockFailed, after which the lock is
	 * never acquired again but can still be released.
	 */
	private void updateWakeLock() {
		try {
			if (!released && !wakeLockFailed
				&& enabled
				&& screenOn && active && powerManager.isInteractive()) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} else if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (RuntimeException exception) {
			wakeLockFailed = true;
			Log.w("FBReader.BigmeSleep", "Cannot update BigMe sleep prevention", exception);
		}
	}

	@Override
	public void release() {
		// A second call returns early, so the receiver is never unregistered twice, which would
		// throw.
		if (released) {
			return;
		}
		released = true;
		updateWakeLock();
		context.unregisterReceiver(screenReceiver);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The screen state is re-read here rather than taken from the last broadcast; disabling
		// also clears the foreground flag, so re-enabling needs a new setForeground(true).
		screenOn = powerManager.isInteractive();
		if (!enabled) {
			active = false;
		}
		updateWakeLock();
	}

	@Override
	public void setForeground(boolean foreground) {
		active = foreground;
		updateWakeLock();
	}
}
