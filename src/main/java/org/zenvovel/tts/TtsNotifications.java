/*
 * Builds the read-aloud media notification: a media-style builder on its own silent channel, four
 * media-button actions whose second button shows play or pause, and the book title and passage as
 * text. Before API 24, with an e-ink theme, it replaces the system layouts with RemoteViews that
 * copy the built notification's title, text and actions in fixed black and white.
 */
package org.zenvovel.tts;

import app.bytes.NotificationChannels;

import tts.audio.LayoutResIds;
import tts.audio.StringResIds;
import tts.audio.ViewResIds;

import themes.ColorSchemeStore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import org.zenvovel.book.Book;
import org.zenvovel.common.NotificationSupport;

public abstract class TtsNotifications {
	/**
	 * Shared by the builder and the channel, so notifications land on the channel created here.
	 */
	private static String channelId = "org.zenvovel.tts";

	private static void addNotificationAction(Context context, NotificationCompat.Builder builder, int iconRes,
											  int titleRes, long action) {
		// action is a media-session action value, which the library turns into a media-button
		// key-event broadcast.
		PendingIntent intent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, action);
		builder.addAction(iconRes, context.getString(titleRes), intent);
	}

	private static RemoteViews buildRemoteViews(Context context, Notification notification, int layoutId,
											    int textColor, int bgColor) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

		remoteViews.setInt(ViewResIds.notificationRoot, "setBackgroundColor", bgColor);
		remoteViews.setTextViewText(ViewResIds.titleText,
				notification.extras.getCharSequence("android.title"));
		remoteViews.setTextViewText(ViewResIds.contentText,
				notification.extras.getCharSequence("android.text"));
		remoteViews.setTextColor(ViewResIds.titleText, textColor);
		remoteViews.setTextColor(ViewResIds.contentText, textColor);

		int[] buttonIds = {
				ViewResIds.skipBackButton,
				ViewResIds.playPauseButton,
				ViewResIds.skipForwardButton,
				ViewResIds.stopButton
		};

		// Reads actions by index, so it depends on buildPlaybackNotification having added four
		// actions in the order skip back, play/pause, skip forward, stop, matching buttonIds.
		for (int i = 0; i < buttonIds.length; i++) {
			Notification.Action action = notification.actions[i];
			if (Build.VERSION.SDK_INT >= 23) {
				remoteViews.setImageViewIcon(buttonIds[i], action.getIcon());
			} else {
				remoteViews.setImageViewResource(buttonIds[i], action.icon);
			}
			remoteViews.setInt(buttonIds[i], "setColorFilter", textColor);
			remoteViews.setOnClickPendingIntent(buttonIds[i], action.actionIntent);
			remoteViews.setContentDescription(buttonIds[i], action.title);
		}
		return remoteViews;
	}

	private static NotificationCompat.Builder createNotificationBuilder(Context context) {
		int flag = (Build.VERSION.SDK_INT >= 31) ? 67108864 : 0;
		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel(context);
		}
		// A tap on the notification opens the activity named by this class string, with request
		// code 101.
		Intent contentIntent = new Intent();
		contentIntent.setClassName(context, "com.zenvovel.android.fbreader.FBReader");
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 101, contentIntent, flag);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
				new androidx.media.app.NotificationCompat.MediaStyle();
		// The compact view shows actions 0 to 2, the skip and play/pause buttons; stop appears
		// only when expanded.
		mediaStyle.setShowActionsInCompactView(0, 1, 2);

		builder.setStyle(mediaStyle)
				.setSmallIcon(org.zenvovel.md.R$drawable.zalnemex_noti)
				.setContentIntent(contentPendingIntent)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		return builder;
	}


	private static void createNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
		NotificationSupport.prepareChannels();

		String name = context.getString(StringResIds.channelName);

		// Importance 3, with sound and vibration cleared, keeps updates on this channel silent.
		NotificationChannel channel = NotificationChannels.create(channelId, name, 3);

		channel.setSound(null, null);
		channel.enableVibration(false);

		notificationManager.createNotificationChannel(channel);
	}

	static Notification buildPlaybackNotification(Context context, Book book, String passage, boolean is_playing) {
		Notification notification;

		NotificationCompat.Builder builder = createNotificationBuilder(context);

		addNotificationAction(context, builder, R$drawable.tts_skip_back, StringResIds.skipBack, 16L);

		if (is_playing) {
			// Both branches use action 512, the play/pause toggle, and differ only in icon and
			// label.
			addNotificationAction(context, builder, R$drawable.tts_pause, StringResIds.pause, 512L);
		} else {
			addNotificationAction(context, builder, R$drawable.tts_play, StringResIds.play, 512L);
		}

		addNotificationAction(context, builder, R$drawable.tts_skip_forward, StringResIds.skipForward, 32L);
		addNotificationAction(context, builder, R$drawable.tts_stop, StringResIds.stop, 1L);

		if (book != null)
			builder.setContentTitle(book.getTitle());

		if (passage != null)
			builder.setContentText(passage);

		notification = builder.build();

		if (Build.VERSION.SDK_INT < 24) {
			ColorSchemeStore.ThemeMode themeMode =
					(ColorSchemeStore.ThemeMode) ColorSchemeStore.instanceFor(context).themeOption.getEnum();
			if (themeMode.isEink()) {
				ColorSchemeStore.ThemeMode themeMode2 = ColorSchemeStore.ThemeMode.darkEink;
				// Colors are ARGB ints: dark e-ink gets white (-1) text on black (-16777216), and
				// any other e-ink theme gets the reverse. The heads-up view reuses the compact
				// one.
				int textColor = (themeMode == themeMode2) ? -1 : -16777216;
				int bgColor = (themeMode == themeMode2) ? -16777216 : -1;
				notification.color = bgColor;
				notification.contentView = buildRemoteViews(context, notification, LayoutResIds.compactNotification,
						textColor, bgColor);
				notification.bigContentView = buildRemoteViews(context, notification,
						LayoutResIds.expandedNotification, textColor, bgColor);
				notification.headsUpContentView = notification.contentView;
			}
		}
		return notification;
	}
}
