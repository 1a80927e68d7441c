/*
 * Persists which screen the user last went to, reading or library, as the enum name in a string
 * setting, and reads it back as a Destination.
 */
package org.zenvovel.common;

import settings.ContentConfigStore;
import settings.StringSetting;

import android.content.Context;

public abstract class LastDestination {
	public enum Destination {
		UNKNOWN, READING, LIBRARY;
	}

	public static Destination getLastDestination(Context context) {
		try {
			// An empty or unknown stored string makes valueOf throw IllegalArgumentException, and
			// a null one throws NullPointerException; both give UNKNOWN.
			return Destination.valueOf(lastDestinationPref(context).getString());
		} catch (IllegalArgumentException | NullPointerException ignored) {
		}
		return Destination.UNKNOWN;
	}

	private static StringSetting lastDestinationPref(Context context) {
		return ContentConfigStore.getInstance(context).newStringSetting(
			"Application", "LastOpenedDestination", ""
		);
	}

	public static void saveLibraryDestination(Context context) {
		lastDestinationPref(context).setString(Destination.LIBRARY.name());
	}

	public static void saveReadingDestination(Context context) {
		lastDestinationPref(context).setString(Destination.READING.name());
	}
}
