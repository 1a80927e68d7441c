package org.zenvovel.sync;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * The sync settings: whether sync is on, and for each kind of data (reading positions,
 * bookmarks, books) when it syncs. Kept in the config group "SyncOptions", which enabling sync
 * does not clear.
 */
public final class SyncSettings {
	public enum Mode {
		never,
		viaWifi,
		always
	}

	private static volatile SyncSettings ourInstance;

	public final BooleanSetting enabled;
	public final EnumSetting positionsSyncMode;
	public final EnumSetting bookmarksSyncMode;
	public final EnumSetting booksSyncMode;

	private SyncSettings(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		enabled = store.newBooleanSetting("SyncOptions", "enabled", false);
		positionsSyncMode = store.newEnumSetting("SyncOptions", "positions", Mode.always);
		bookmarksSyncMode = store.newEnumSetting("SyncOptions", "bookmarks", Mode.always);
		booksSyncMode = store.newEnumSetting("SyncOptions", "books", Mode.viaWifi);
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
