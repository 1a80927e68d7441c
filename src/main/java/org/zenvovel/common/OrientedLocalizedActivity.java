/*
 * Activity base that reapplies orientation and locale at pre-create, start, resume and new-intent
 * time. It follows the system night mode and recreates itself when ThemeManager reports a pending
 * change. Launches through startActivity or startActivityForResult carry this activity's requested
 * orientation in an extra, which the started activity applies.
 */
package org.zenvovel.common;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Window;

import app.orientation.OrientationManager;

public abstract class OrientedLocalizedActivity extends BaseActivity {
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Recreates only when applyNightTheme switched the profile and ThemeManager still reports
		// a change. The && skips the second check below API 29 or when automatic theming is off.
		if (org.zenvovel.common.LocalizedAssets.applyNightTheme(this, configuration)
			&& org.zenvovel.theme.ThemeManager.isRecreateNeeded(this)) {
			recreate();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs before super so the new intent's orientation extra is applied first.
		ActivityStartupHelper.applyStartupState(this, intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPreCreate() {
		ActivityStartupHelper.applyStartupState(this, getIntent());
		super.onPreCreate();
		org.zenvovel.theme.ThemeManager.applyThemeStyle(this);
	}

	@Override
	protected void onResume() {
		OrientationManager.getInstance(this).applyStoredOrientation(this);
		ActivityStartupHelper.applyLocale(this);
		super.onResume();
		if (org.zenvovel.theme.ThemeManager.isRecreateNeeded(this)) {
			recreate();
			return;
		}
		final Window window = getWindow();
		final WindowInsetsControllerCompat systemBars = WindowCompat.getInsetsController(window, window.getDecorView());
		systemBars.setAppearanceLightStatusBars(org.zenvovel.theme.ThemeManager.isEinkMode(this));
		systemBars.setAppearanceLightNavigationBars(org.zenvovel.theme.ThemeManager.isEinkMode(this));
	}

	@Override
	protected void onStart() {
		ActivityStartupHelper.applyStartupState(this, getIntent());
		super.onStart();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(ActivityStartupHelper.putOrientation(intent, this));
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(ActivityStartupHelper.putOrientation(intent, this), requestCode);
	}
}
