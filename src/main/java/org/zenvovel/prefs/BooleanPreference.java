/*
 * A switch whose state lives in a BooleanSetting instead of shared preferences.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import settings.BooleanSetting;

public class BooleanPreference extends SwitchPreferenceCompat {
	private volatile BooleanSetting binding;

	public BooleanPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// Not persisted, since the bound setting is the only store.
		setPersistent(false);
	}

	@Override
	protected void onClick() {
		// The super call toggles the checked state first, so the copied value is the new one.
		// Before bind is called, a click only toggles the switch.
		super.onClick();
		if (binding != null) {
			// Copies isChecked() into the bound setting.
			binding.setEnabled(isChecked());
		}
	}

	public void setOption(org.zenvovel.library.bookshelf.AppComponent.BoolValue value) {
		bind(value.setting());
	}

	public void setOption(BooleanSetting setting) {
		bind(setting);
	}

	public void bind(BooleanSetting setting) {
		binding = setting;
		// Loads the switch state from the setting at bind time. A null setting fails here.
		setChecked(binding.isEnabled());
	}
}
