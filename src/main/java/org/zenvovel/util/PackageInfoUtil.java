/*
 * Static helpers that read facts about the app and the device from a Context and the system. They
 * return the package id, the launcher label, the secure device id and a readable device name. They
 * also check whether any activity can open a browsable https link, fetch PackageInfo across API
 * levels, and build a user-agent string from the label, the version name and the Android release.
 */
package org.zenvovel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;

@Keep
public class PackageInfoUtil {
	public static String applicationId(Context context) {
		return context.getPackageName();
	}

	public static String applicationName(Context context) {
		try {
			// When the label lookup or the cast to String throws, the method returns "(unknown)"
			// instead of passing the error on.
			return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		} catch (Throwable ex) {
			return "(unknown)";
		}
	}

	private static String capitalizeFirstLetter(String string) {
		// Empty input is returned unchanged. Otherwise only the first char is upper-cased, using
		// the default locale.
		if (string.length() == 0) {
			return string;
		}
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}

	public static String deviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String deviceName(Context context) {
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		// The startsWith check is case-sensitive. Manufacturer "acme" with model "acme X1" gives
		// "Acme X1"; with model "Z5" it gives "Acme Z5".
		if (model.startsWith(manufacturer)) {
			return capitalizeFirstLetter(model);
		} else {
			return capitalizeFirstLetter(manufacturer) + " " + model;
		}
	}

	public static boolean hasWebBrowser(Context context) {
		final Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		// The intent views an https address in the browsable category. A null resolution means no
		// installed activity handles it.
		return httpIntent.resolveActivity(context.getPackageManager()) != null;
	}

	public static PackageInfo packageInfo(Context context, String packageName, int flags) throws PackageManager.NameNotFoundException {
		final PackageManager pm = context.getPackageManager();
		// API 33 and later take the PackageInfoFlags overload; earlier releases take the int flags
		// directly.
		if (Build.VERSION.SDK_INT >= 33) {
			return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
		} else {
			return pm.getPackageInfo(packageName, flags);
		}
	}

	public static PackageInfo packageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
		return packageInfo(context, context.getPackageName(), flags);
	}

	public static String userAgent(Context context) {
		String versionName = "";
		try {
			// Any failure here leaves versionName empty, so the string is still built with nothing
			// between the slash and the space.
			versionName = packageInfo(context, 0).versionName;
		} catch (Throwable ex) {
		}
		return String.format(
			"%s/%s (Android %s)",
			applicationName(context),
			versionName,
			Build.VERSION.RELEASE
		);
	}
}
