/*
 * Holds a full wake lock only when a system whitelist file lists the package name used as the lock
 * tag. updateWakeLock is the single place that acquires or releases the lock. It requires enabled,
 * foreground and interactive, and not released or failed. The setters and a screen on/off receiver
 * change these flags, and a screen-on broadcast also runs onWake while enabled.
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

@SuppressWarnings("ALL")
final class WakeLockSleepGuard extends FrontLightController {
	private final Context context;
	private final PowerManager powerManager;
	private final PowerManager.WakeLock wakeLock;
	private final Runnable onWake;
	private boolean interactive;
	private boolean enabled;
	private boolean foreground;
	private boolean released;
	private boolean failed;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			// Any screen change clears foreground, so the owner must call setForeground(true)
			// again before the lock is retaken.
			interactive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			foreground = false;
			updateWakeLock();
			if (interactive && enabled && !released) {
				onWake.run();
			}
		}
	};

	private WakeLockSleepGuard(Context context, Runnable onWake) {
		this.context = context;
		this.onWake = onWake;
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		interactive = powerManager.isInteractive();
		// Keeps the screen from sleeping while the reader is in the foreground.
		wakeLock = powerManager.newWakeLock(
			PowerManager.FULL_WAKE_LOCK,
			"com.example.einktest" // NON-NLS
		);
		// Not reference counted, so one release frees the lock however many acquires happened.
		wakeLock.setReferenceCounted(false);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(screenReceiver, filter);
		}
	}

	static WakeLockSleepGuard createIfAllowed(Context context, Runnable onWake) {
		if (!isWhitelisted()) {
			return null;
		}
		try {
			// The application context is kept because the receiver stays registered until release.
			return new WakeLockSleepGuard(context.getApplicationContext(), onWake);
		} catch (RuntimeException error) {
			Log.w("FBReader.BigmeSleep", "Cannot initialize BigMe sleep prevention", error); // NON-NLS
			return null;
		}
	}

	private static boolean isWhitelisted() {
		final String whitelistFile = "/system/etc/app_full_wakelock_whitelist"; // NON-NLS
		// A missing or unreadable file counts as not whitelisted.
		try (BufferedReader reader = new BufferedReader(new FileReader(whitelistFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if ("com.example.einktest".equals(line.trim())) { // NON-NLS
					return true;
				}
			}
		} catch (IOException | SecurityException unavailable) {
			return false;
		}
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		interactive = powerManager.isInteractive();
		// Disabling also drops foreground, so re-enabling alone does not reacquire the lock.
		if (!enabled) {
			foreground = false;
		}
		updateWakeLock();
	}

	@Override
	public void setForeground(boolean foreground) {
		this.foreground = foreground;
		updateWakeLock();
	}

	private void updateWakeLock() {
		try {
			if (!released && !failed && enabled && interactive && foreground
				&& powerManager.isInteractive()) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} else if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (RuntimeException error) {
			// After a failure the lock is never acquired again, though the else branch still
			// releases a held lock.
			failed = true;
			Log.w("FBReader.BigmeSleep", "Cannot update BigMe sleep prevention", error); // NON-NLS
		}
	}

	@Override
	public void release() {
		if (released) {
			return;
		}
		// Marked first so updateWakeLock releases the lock. The early return keeps a second
		// release from calling unregisterReceiver, which throws for a receiver that is no longer
		// registered.
		released = true;
		updateWakeLock();
		context.unregisterReceiver(screenReceiver);
	}
}
