/*
 * Backs ConfigCache with a content provider reached through URIs made of baseUri plus an operation
 * path: get, values, set, delete or deleteGroup. Each write or delete is followed by a change
 * broadcast. The receiver registered by the instance from getInstance feeds such broadcasts into
 * cacheValue, so its cache follows changes made elsewhere. The factory methods bind typed setting
 * objects to this store.
 */
package settings;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import routes.AppIdentityProvider;
import routes.BroadcastAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContentConfigStore extends ConfigCache {
	private static final Object LOCK = new Object();
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ContentConfigStore instance;
	private final Context context;
	private final String baseUri;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				// A null name drops the group's cached entries, a null value caches the key as
				// having no stored value, and a null group is ignored.
				cacheValue(intent.getStringExtra("group"), intent.getStringExtra("name"), intent.getStringExtra("value"));
			} catch (Exception ignored) {
			}
		}
	};

	ContentConfigStore(Context context, String authority) {
		this.context = context;
		// With an explicit authority no receiver is registered, so that instance's cache does not
		// follow broadcast changes.
		if (authority != null) {
			this.baseUri = "content://" + authority + "/";
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("content://");
		sb.append(AppIdentityProvider.getInstance(context).getApplicationId());
		sb.append(".config/");
		this.baseUri = sb.toString();
		context.registerReceiver(receiver, new IntentFilter(BroadcastAction.CONFIG_OPTION_CHANGE.getAction(context)), Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Builds the instance on the first call from the application context, so it keeps no activity
	 * alive; contexts passed on later calls are ignored.
	 */
	public static ContentConfigStore getInstance(Context context) {
		if (instance == null) {
			Object obj = LOCK;
			synchronized (obj) {
				if (instance == null) {
					instance = new ContentConfigStore(context.getApplicationContext(), null);
				}
			}
		}
		return instance;
	}

	private void broadcastChange(String group, String name, String value) {
		context.sendBroadcast(BroadcastAction.CONFIG_OPTION_CHANGE.newIntent(context).putExtra("group", group).putExtra("name", name).putExtra("value", value));
	}

	private Uri buildUri(String path) {
		StringBuilder sb = new StringBuilder();
		sb.append(baseUri);
		sb.append(path);
		return Uri.parse(sb.toString());
	}

	@Override
	String readValue(String group, String name) {
		String string;
		// The selection arguments carry group and name. The value is the first column of the first
		// row, and no row yields null, which ConfigCache caches as having no stored value.
		Cursor c = context.getContentResolver().query(buildUri("get"), new String[0], null, new String[]{group, name}, null);
		try {
			if (c.moveToNext()) {
				string = c.getString(0);
			} else {
				string = null;
			}
			c.close();
			return string;
		} catch (Throwable th) {
			// On failure the cursor is also closed and the error rethrown, with any close error
			// added as suppressed; getCachedValue then returns the default.
			if (c != null) {
				try {
					c.close();
				} catch (Throwable th2) {
					th.addSuppressed(th2);
				}
			}
			throw th;
		}
	}

	@Override
	Map readGroup(String group) {
		// Each row holds a name in column 0 and a value in column 1; rows with a null name are
		// skipped.
		Cursor cursor = context.getContentResolver().query(buildUri("values"), new String[0], null, new String[]{group}, null);
		try {
			Map result = new HashMap();
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				if (name != null) {
					result.put(name, cursor.getString(1));
				}
			}
			cursor.close();
			return result;
		} catch (Throwable th) {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable th2) {
					th.addSuppressed(th2);
				}
			}
			throw th;
		}
	}

	@Override
	void writeStore(String group, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("groupName", group);
		values.put("name", name);
		values.put("value", value);
		// If insert throws, no broadcast is sent and storeValue leaves its cache unchanged.
		context.getContentResolver().insert(buildUri("set"), values);
		broadcastChange(group, name, value);
	}

	@Override
	void deleteStore(String group, String name) {
		context.getContentResolver().delete(buildUri("delete"), null, new String[]{group, name});
		// A null value tells receivers to cache the key as having no stored value.
		broadcastChange(group, name, null);
	}

	/**
	 * Deletes every stored value of the group. A failed delete changes nothing. Otherwise the
	 * group's cached entries are dropped and the change is broadcast with a null name, so other
	 * instances drop theirs too.
	 */
	public void clearGroup(String group) {
		try {
			context.getContentResolver().delete(buildUri("deleteGroup"), null, new String[]{group});
		} catch (Exception ignored) {
			return;
		}
		cacheValue(group, null, null);
		broadcastChange(group, null, null);
	}

	/**
	 * Each call makes a new object; settings for the same key share this cache but keep their own
	 * parsed value and listeners.
	 */
	public BooleanSetting newBooleanSetting(String group, String name, boolean defaultValue) {
		return new BooleanSetting(this, group, name, defaultValue);
	}

	public EnumSetting newEnumSetting(String group, String name, Enum defaultValue) {
		return new EnumSetting(this, group, name, defaultValue);
	}

	public IntSetting newIntSetting(String group, String name, int defaultValue) {
		return new IntSetting(this, group, name, defaultValue);
	}

	public ClampedIntSetting newClampedIntSetting(String group, String name, int minValue, int maxValue, int defaultValue) {
		return new ClampedIntSetting(this, group, name, minValue, maxValue, defaultValue);
	}

	public LongSetting newLongSetting(String group, String name, long defaultValue) {
		return new LongSetting(this, group, name, defaultValue);
	}

	public StringListSetting newStringListSetting(String group, String name, List defaultValue, String separator) {
		return new StringListSetting(this, group, name, defaultValue, separator);
	}

	public StringSetting newStringSetting(String group, String name, String defaultValue) {
		return new StringSetting(this, group, name, defaultValue);
	}
}
