/*
 * Sends sync broadcasts whose intents come from the app identity provider's intentFor. Each
 * request method first checks the sync-enabled setting and does nothing when sync is off. The
 * delete request instead returns early when the book id, account or hashes are missing. Changing
 * the sync state clears the Sync and SyncData config groups before enabling, or resets the
 * notifier before disabling.
 */
package org.zenvovel.sync;

import notification.SyncNotifier;
import routes.AppIdentityProvider;
import settings.ContentConfigStore;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class SyncBroadcasts {
	public static void sendDeleteBookFromCloud(Context context, long bookId, String cloudAccount, List<String> bookHashes) {
		// A book id of -1 counts as no book, and an empty hash list is skipped instead of being
		// broadcast.
		if (bookId == -1 || cloudAccount == null || cloudAccount.isEmpty() || bookHashes == null || bookHashes.isEmpty()) {
			return;
		}
		final Intent intent = AppIdentityProvider.getInstance(context)
			.intentFor("android.fbreader.action.DELETE_BOOK_FROM_CLOUD");
		intent.putExtra("bookId", bookId);
		intent.putExtra("cloudAccount", cloudAccount);
		// The hashes travel as a String array extra, not as a list.
		intent.putExtra("bookHashes", bookHashes.toArray(new String[bookHashes.size()]));
		context.sendBroadcast(intent);
	}

	public static void updateSyncState(Context context) {
		if (SyncSettings.get(context).enabled.isEnabled()) {
			final ContentConfigStore rootConfig = ContentConfigStore.getInstance(context);
			// Both groups are cleared before SYNC_ENABLE is sent, so they hold no earlier values
			// when sync turns on.
			rootConfig.clearGroup("Sync");
			rootConfig.clearGroup("SyncData");
			sendAction(context, "android.fbreader.action.SYNC_ENABLE");
		} else {
			SyncNotifier.reset(context);
			sendAction(context, "android.fbreader.action.SYNC_DISABLE");
		}
	}

	public static void requestQuickSync(Context context) {
		if (!SyncSettings.get(context).enabled.isEnabled()) {
			return;
		}
		sendAction(context, "android.fbreader.action.SYNC_QUICK");
	}

	private static void sendAction(Context context, String action) {
		context.sendBroadcast(AppIdentityProvider.getInstance(context).intentFor(action));
	}

	public static void requestLibrarySync(Context context) {
		if (!SyncSettings.get(context).enabled.isEnabled()) {
			return;
		}
		sendAction(context, "android.fbreader.action.SYNC_LIBRARY");
	}

	public static void requestLibraryAndQuickSync(Context context) {
		if (!SyncSettings.get(context).enabled.isEnabled()) {
			return;
		}
		// The library request is sent first, then the quick one.
		sendAction(context, "android.fbreader.action.SYNC_LIBRARY");
		sendAction(context, "android.fbreader.action.SYNC_QUICK");
	}
}
