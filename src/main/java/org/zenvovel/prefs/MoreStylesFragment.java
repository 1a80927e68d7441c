package org.zenvovel.prefs;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import res.PreferenceXml;

public class MoreStylesFragment extends BaseFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        P1(PreferenceXml.moreStyles);

        final PreferenceGroup screen = U1();
        // Each preference's key, read past its first 17 characters, must be a decimal int. A
        // shorter key throws StringIndexOutOfBoundsException, and a non-numeric rest throws
        // NumberFormatException.
        final int count = screen.S0();
        for (int i = 0; i < count; ++i) {
            final Preference preference = screen.R0(i);
            final Bundle extras = preference.j();
            extras.putString("title", String.valueOf(preference.C()));
            extras.putInt("index", Integer.valueOf(preference.o().substring(17)));
        }
    }
}
