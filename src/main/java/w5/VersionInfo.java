/*
 * Supplies the about screen's texts from string resources and the package's version name, and
 * binds its two switches. The getLanguage, isPrivacyOn and setAnalytics trio serves crash
 * reporting through PrivacySettings. The getFeedback, isDarkModeOn and setDarkMode trio serves the
 * usage statistics setting held in this object.
 */
package w5;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.update.AboutScreen;
import app.zalnemex.R;
import privacy.PrivacySettings;
import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * What the reader's about screen shows of the app: name and version, licence and privacy texts, and
 * the two consent switches (crash reports, usage statistics), kept in the "Privacy" settings.
 */
public final class VersionInfo implements AboutScreen.AboutInfo {
	private final Context context;
	private final BooleanSetting statistics;

	private VersionInfo(Context context) {
		// The application context is kept so that an instance made from an activity does not hold
		// on to that activity.
		this.context = context.getApplicationContext();
		// Reads as off until the user turns it on; get builds a new instance, and with it this
		// setting object, on every call.
		statistics = ContentConfigStore.getInstance(this.context).newBooleanSetting("Privacy", "usageStatistics", false);
	}

	public static VersionInfo get(Context context) {
		return new VersionInfo(context);
	}

	@Override
	public CharSequence getTitle() {
		return context.getString(R.string.app_name);
	}

	@Override
	public CharSequence getSummary() {
		try {
			// The version name is filled into the about_version_format string; if the package
			// manager does not know the app's own package, the summary is empty rather than an
			// error.
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return context.getString(R.string.about_version_format, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public CharSequence getLanguage() {
		return context.getText(R.string.about_crash_reports_switch);
	}

	@Override
	public boolean isPrivacyOn() {
		return PrivacySettings.get(context).crashReporting.get();
	}

	@Override
	public void setAnalytics(boolean on) {
		PrivacySettings.get(context).crashReporting.set(on);
	}

	@Override
	public CharSequence getFeedback() {
		return context.getText(R.string.about_statistics_switch);
	}

	@Override
	public boolean isDarkModeOn() {
		return statistics.isEnabled();
	}

	@Override
	public void setDarkMode(boolean on) {
		statistics.setEnabled(on);
	}

	@Override
	public CharSequence getLicenceText() {
		return context.getText(R.string.about_licence_text);
	}

	@Override
	public CharSequence getPrivacyText() {
		return context.getText(R.string.about_privacy_text);
	}
}
