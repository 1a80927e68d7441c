/*
 * Posts a system notification saying that a synced book is missing from the device, with an action
 * and a tap target that open the book's library info screen. The entry point is
 * notifyMissingBookIfNew. Under a lock it reads two persisted settings, the recently notified
 * hashes and the time of the last notification, and drops repeats. It then optionally loads the
 * cover and hands off through dispatchAsync to a background thread that builds and posts the
 * notification. The sync and notification switches are rechecked at each hop, so turning them off
 * while a cover loads still suppresses the notification.
 */
package org.zenvovel.sync;

import routes.ActivityRoute;

import settings.ContentConfigStore;
import settings.LongSetting;
import settings.StringListSetting;

import resources.Strings;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NotificationHelper;

class MissingBookNotifier {
	private final Context context;

	MissingBookNotifier(Context context) {
		this.context = context;
	}

	/**
	 * CLEAR_TOP brings an already open info screen forward instead of stacking another one on top
	 * of it.
	 */
	private Intent createBookInfoIntent(Book book) {
		final Intent intent = ActivityRoute.LIBRARY_BOOK_INFO
			.createIntent(context)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		BookIntents.putBookInIntent(intent, book);
		return intent;
	}

	/**
	 * Both the global sync switch and the notifications switch must be on.
	 */
	private boolean areNotificationsEnabled() {
		final SyncSettings accountHolder = SyncSettings.get(context);
		return accountHolder.enabled.isEnabled() && accountHolder.notifications.isEnabled();
	}

	private void notifyMissingBookAsync(
		@NonNull MissingBookInfo info,
		@NonNull Book book,
		@Nullable Bitmap cover
	) {
		if (!areNotificationsEnabled()) {
			return;
		}
		// Building and posting run off the caller's thread, and any throwable is logged there, so
		// failures do not reach the caller.
		new Thread() {
			@Override
			public void run() {
				try {
					dispatchNow(MissingBookNotifier.this, info, book, cover);
				} catch (Throwable t) {
					Log.e("FBReader.Sync", "missing book notification failure", t);
				}
			}
		}.start();
	}

	static void dispatchNow(
		MissingBookNotifier notifier,
		@NonNull MissingBookInfo info,
		@NonNull Book book,
		@Nullable Bitmap cover
	) {
		notifier.showMissingBookNotification(info, book, cover);
	}

	private void showMissingBookNotification(
		@NonNull MissingBookInfo info,
		@NonNull Book book,
		@Nullable Bitmap cover
	) {
		if (!areNotificationsEnabled()) {
			return;
		}
		final NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final String title = context.getString(Strings.MISSING_TITLE);
		final NotificationCompat.Builder builder = NotificationHelper
			.createNotificationBuilder(context, cover, "org.zenvovel.missing", Strings.CHANNEL)
			.setContentTitle(title)
			.setContentText(title)
			.setSubText(info.title);
		// The id comes from the first hash, so a later notification for the same book replaces the
		// earlier one rather than adding another. Books with no hashes all share one fixed
		// fallback id.
		final int notificationId = info.hashes.size() > 0
			? info.hashes.get(0).hashCode()
			: 0xFFFFFFF;
		builder.setAutoCancel(true);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
			context.getResources().getString(Strings.MISSING_TEXT, info.title)
		));
		final Intent bookInfoIntent = createBookInfoIntent(book);
		// From API 31 a mutability flag is required. FLAG_UPDATE_CURRENT refreshes the extras of
		// an existing pending intent with the same request code. Reusing notificationId as the
		// request code keeps each book's pending intent separate.
		final int flags = Build.VERSION.SDK_INT >= 31
			? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			: PendingIntent.FLAG_UPDATE_CURRENT;
		final PendingIntent pendingIntent = PendingIntent.getActivity(
			context,
			notificationId,
			bookInfoIntent,
			flags
		);
		builder.addAction(
			android.R.drawable.ic_menu_info_details,
			context.getString(Strings.MISSING_ACTION),
			pendingIntent
		);
		builder.setContentIntent(pendingIntent);
		manager.notify(notificationId, builder.build());
	}

	public void notifyMissingBookIfNew(
		@NonNull final MissingBookInfo info,
		@NonNull final Book book
	) {
		if (!areNotificationsEnabled()) {
			return;
		}
		// Holding the lock makes the read, compare and write of both settings atomic across
		// concurrent calls on this notifier.
		synchronized (this) {
			final ContentConfigStore environment = ContentConfigStore.getInstance(context);
			final StringListSetting latestHashesOption = environment.newStringListSetting(
				"SyncOptions",
				"latestHashes",
				Collections.<String>emptyList(),
				","
			);
			final LongSetting latestNotificationOption = environment.newLongSetting(
				"SyncOptions",
				"latestNotification",
				0
			);
			final List<String> lastNotifiedBooks = new ArrayList<String>(latestHashesOption.getList());
			// Keeps only the stored hashes that also belong to this book. A non-empty result means
			// this book was the one most recently notified.
			lastNotifiedBooks.retainAll(info.hashes);
			final int currentTime = (int) (System.currentTimeMillis() / 1000);
			// Times are in seconds. Example: the last notification was at 1000 and the overlap is
			// non-empty. At 1100 the test 1000 > 800 holds, so the call returns. At 1400 the test
			// 1000 > 1100 fails, so the notification proceeds.
			if (!lastNotifiedBooks.isEmpty() && latestNotificationOption.getLong() > currentTime - /* 5 minutes */5 * 60) {
				return;
			}
			// The stored list becomes the overlap followed by all of this book's hashes. Hashes of
			// other books drop out, so only the latest notified book is remembered.
			lastNotifiedBooks.addAll(info.hashes);
			latestHashesOption.setList(lastNotifiedBooks);
			latestNotificationOption.setLong(currentTime);
		}
		// Without a cover URL the notification is posted at once, with no large icon.
		if (info.coverUrl != null) {
			CoverLoader.load(context, info.coverUrl, new CoverLoader.Callback() {
				@Override
				public boolean onLoaded(Bitmap cover) {
					dispatchAsync(MissingBookNotifier.this, info, book, cover);
					return true;
				}
			});
		} else {
			notifyMissingBookAsync(info, book, null);
		}
	}

	static void dispatchAsync(
		MissingBookNotifier notifier,
		@NonNull MissingBookInfo info,
		@NonNull Book book,
		@Nullable Bitmap cover
	) {
		notifier.notifyMissingBookAsync(info, book, cover);
	}
}
