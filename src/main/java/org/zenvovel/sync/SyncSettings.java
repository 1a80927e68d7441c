package org.zenvovel.sync;

import android.content.Context;

import app.zalnemex.R;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;
import settings.StringSetting;

/**
 * The sync settings: whether sync is on, and for each kind of data (reading positions,
 * bookmarks, books) when it syncs. Kept in the config group "SyncOptions", which enabling sync
 * does not clear.
 */
public final class SyncSettings {
	public enum Mode {
		never(R.string.sync_mode_never),
		viaWifi(R.string.sync_mode_via_wifi),
		always(R.string.sync_mode_always);

		/** The name of the mode as the sync settings show it. */
		public final int stringResourceId;

		Mode(int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}
	}

	private static volatile SyncSettings ourInstance;

	public final BooleanSetting enabled;
	public final EnumSetting positionsSyncMode;
	public final EnumSetting bookmarksSyncMode;
	public final EnumSetting booksSyncMode;
	/** Whether sync may post notifications, e.g. of a cloud book missing on this device. */
	public final BooleanSetting notifications;
	/**
	 * When the library last synced completely: epoch milliseconds written as text, "" before the
	 * first time. Kept in the group "Sync", which enabling sync clears.
	 */
	public final StringSetting lastSync;

	private SyncSettings(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		enabled = store.newBooleanSetting("SyncOptions", "enabled", false);
		positionsSyncMode = store.newEnumSetting("SyncOptions", "positions", Mode.always);
		bookmarksSyncMode = store.newEnumSetting("SyncOptions", "bookmarks", Mode.always);
		booksSyncMode = store.newEnumSetting("SyncOptions", "books", Mode.viaWifi);
		notifications = store.newBooleanSetting("SyncOptions", "notifications", true);
		lastSync = store.newStringSetting("Sync", "lastSync", "");
	}

	public static SyncSettings get(Context context) {
		if (ourInstance == null) {
			synchronized (SyncSettings.class) {
				if (ourInstance == null) {
					ourInstance = new SyncSettings(context.getApplicationContext() != null ? context.getApplicationContext() : context);
				}
			}
		}
		return ourInstance;
	}
}
