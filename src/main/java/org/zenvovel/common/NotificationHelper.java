/*
 * Builds notification builders that carry the app's small icon and, on Android O and later, a
 * silent low-importance channel registered before the builder is returned. It also cancels
 * notifications by ID, including those derived from a book's root archive URIs through
 * notificationIdFor.
 */
package org.zenvovel.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.bytes.NotificationChannels;
import app.files.UriHelper;

import org.zenvovel.book.Book;

public abstract class NotificationHelper {
	/**
	 * channelName is a string resource ID resolved through the context; largeIcon may be null.
	 */
	public static NotificationCompat.Builder createNotificationBuilder(Context context,
	                                                                   Bitmap largeIcon,
	                                                                   String channelId,
	                                                                   int channelName) {
		Context appContext = context.getApplicationContext();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
		builder.setSmallIcon(org.zenvovel.md.R$drawable.zalnemex_noti);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created and registered on every call; registering an existing channel
			// ID again does not fail.
			NotificationSupport.prepareChannels();
			NotificationChannel channel = NotificationChannels.create(
					channelId,
					context.getString(channelName),
					NotificationManager.IMPORTANCE_LOW);
			// Clearing sound and vibration makes notifications on this channel silent.
			channel.setSound(null, null);
			channel.enableVibration(false);
			notificationManager(context).createNotificationChannel(channel);
			builder.setChannelId(channelId);
		}
		return builder;
	}

	public static void cancelNotification(Context context, int notificationId) {
		notificationManager(context).cancel(notificationId);
	}

	/** Cancels the notification of each of the book's URIs, ignoring failures. */
	public static void cancelBookNotifications(Context context, @Nullable Book book) {
		if (book == null) {
			return;
		}
		for (Uri uri : book.uris()) {
			try {
				// Using the root archive URI means every URI inside the same archive maps to the
				// same notification ID.
				cancelNotification(context, notificationIdFor(UriHelper.getRootArchiveUri(uri)));
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Maps the URI hash into the range from 0x10000000 to 0x1FFFFFFF; a hash of -5 gives
	 * 0x10000000 + 5 = 0x10000005.
	 */
	public static int notificationIdFor(@NonNull Uri uri) {
		return 0x10000000 + Math.abs(uri.hashCode()) % 0x10000000;
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
