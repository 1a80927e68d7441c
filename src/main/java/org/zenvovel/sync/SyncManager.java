package org.zenvovel.sync;

import android.content.Context;

import routes.AppIdentityProvider;

/**
 * Starts sync runs through the app's sync broadcasts, which SyncReceiver turns into sync work.
 */
public abstract class SyncManager {
	/**
	 * Bookmarks and shelves, and the reading positions too when includePositions is set.
	 */
	public static void syncAll(Context context, boolean includePositions) {
		context.sendBroadcast(AppIdentityProvider.getInstance(context)
			.intentFor("android.fbreader.action.SYNC_QUICK")
			.putExtra("includePositions", includePositions));
	}

	/**
	 * The reading positions, after one has changed.
	 */
	public static void syncPositions(Context context) {
		context.sendBroadcast(AppIdentityProvider.getInstance(context)
			.intentFor("android.fbreader.action.SYNC_POSITION_CHANGED"));
	}
}
