/*
 * Screen that only inflates the text settings preference XML, with no bindings in code.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import resources.PreferenceXmls;

public class TextSettingsFragment extends BaseFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(PreferenceXmls.textSettings);
	}
}
