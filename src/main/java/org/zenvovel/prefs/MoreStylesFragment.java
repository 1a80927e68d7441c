/*
 * Copies each top-level preference's title and a number parsed from its key into that preference's
 * extras.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import res.PreferenceXml;

public class MoreStylesFragment extends BaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(PreferenceXml.moreStyles);

        final PreferenceGroup screen = getPreferenceScreen();
        final int count = screen.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            final Preference preference = screen.getPreference(i);
            final Bundle extras = preference.getExtras();
            extras.putString("title", String.valueOf(preference.getTitle()));
            // The number is whatever follows the first 17 characters of the key; a shorter key
            // throws StringIndexOutOfBoundsException and a non-numeric remainder throws
            // NumberFormatException.
            extras.putInt("index", Integer.valueOf(preference.getKey().substring(17)));
        }
    }
}
