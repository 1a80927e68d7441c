package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import settings.BooleanSetting;

/**
 * Switch that mirrors a BooleanSetting. Until bind is called, changes are not stored anywhere.
 */
public class BooleanPreference extends SwitchPreferenceCompat {
	private volatile BooleanSetting binding;

	public BooleanPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		z0(false);
	}

	@Override
	protected void R() {
		super.R();
		if (binding != null) {
			// Copies M0() into the bound setting.
			binding.setEnabled(M0());
		}
	}

	public void bind(BooleanSetting setting) {
		binding = setting;
		N0(binding.isEnabled());
	}
}
