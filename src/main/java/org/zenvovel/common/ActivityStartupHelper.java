/*
 * Restores per-activity startup state. An orientation passed in an intent extra is applied once
 * and removed, then OrientationManager's applyStoredOrientation runs, and the locale from
 * LocaleHelper is pushed into both the application's and the context's Resources. putOrientation
 * is the sending side: it writes the caller's requested orientation into the extra that
 * applyStartupState reads.
 */
package org.zenvovel.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.orientation.OrientationManager;
import locale.LocaleHelper;

abstract class ActivityStartupHelper {
	static void applyStartupState(Activity activity, Intent intent) {
		if (intent == null) {
			OrientationManager.getInstance(activity).applyStoredOrientation(activity);
			return;
		}
		// Integer.MIN_VALUE means the extra is absent, because no orientation constant equals it.
		final int requestedOrientation = intent.getIntExtra("fbreader.orientation", Integer.MIN_VALUE);
		if (requestedOrientation != Integer.MIN_VALUE) {
			try {
				activity.setRequestedOrientation(requestedOrientation);
			} catch (Throwable ignored) {
			}
			// Removing the extra makes it apply only once, so later onStart or onNewIntent calls
			// on the same intent skip it.
			intent.removeExtra("fbreader.orientation");
		}
		OrientationManager.getInstance(activity).applyStoredOrientation(activity);
		applyLocale(activity);
	}

	static void applyLocale(Context context) {
		final Locale locale = LocaleHelper.resolveLocale(context, Locale.getDefault());
		updateResourcesLocale(context.getApplicationContext().getResources(), locale);
		updateResourcesLocale(context.getResources(), locale);
	}

	private static void updateResourcesLocale(Resources resources, Locale locale) {
		if (locale.equals(resources.getConfiguration().locale)) {
			return;
		}
		final Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	static Intent putOrientation(Intent intent, Activity activity) {
		return intent.putExtra("fbreader.orientation", activity.getRequestedOrientation());
	}
}
