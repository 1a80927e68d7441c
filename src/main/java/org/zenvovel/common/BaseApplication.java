package org.zenvovel.common;

import app.fonts.BrightnessController;

import android.content.res.Configuration;

import core.CoreApplication;
import app.orientation.OrientationManager;
import locale.LocaleHelper;
import config.DefaultValues;

public abstract class BaseApplication extends CoreApplication {
	private void refreshLocale() {
		ActivityStartupHelper.applyLocale(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActivityStartupHelper.applyLocale(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Locale changes made through LocaleHelper are re-applied to application resources.
		LocaleHelper.getInstance(this).addListener(this::refreshLocale);
		ActivityStartupHelper.applyLocale(this);
		DefaultValues.register(OrientationManager.getInstance(this).monochromeOption::isEnabled);
		// Clears the restored-storage state on every application start.
		RestoredBooks.clearRestoredState(this);
		// Forces these classes to be loaded early
		tryTouchClass("android.os.AsyncTask");
		try {
			// Loads appcompat's popup-menu class (its item layout id is the static field the
			// minified code read) ahead of the first menu. Any error is ignored.
			Class.forName("androidx.appcompat.view.menu.StandardMenuPopup");
		} catch (Throwable ignored) {
		}
		LocalizedAssets.applyNightTheme(this, getResources().getConfiguration());
		org.zenvovel.theme.ActivityThemeUpdater.register(this);
		BrightnessController.install(this);
	}

	private static void tryTouchClass(String className) {
		try {
			Class.forName(className);
		} catch (Throwable ignored) {
		}
	}
}
