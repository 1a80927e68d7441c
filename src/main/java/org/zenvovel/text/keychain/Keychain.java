package org.zenvovel.text.keychain;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small store of named text values kept in the app's private storage (a preferences file of the
 * given name that no other app can read). Writes are committed at once, so a value is on disk when
 * put returns.
 */
public final class Keychain {
	private final SharedPreferences myPreferences;

	public Keychain(Context context, String name) {
		myPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value, or null when none is stored under the key.
	 */
	public String get(String key) {
		return myPreferences.getString(key, null);
	}

	/**
	 * Stores the value; null removes the key.
	 */
	public void put(String key, String value) {
		if (value != null) {
			myPreferences.edit().putString(key, value).commit();
		} else {
			myPreferences.edit().remove(key).commit();
		}
	}
}
