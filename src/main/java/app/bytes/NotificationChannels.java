package app.bytes;

import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26 and above). The caller adjusts and registers the channel.
 */
public abstract class NotificationChannels {
	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
