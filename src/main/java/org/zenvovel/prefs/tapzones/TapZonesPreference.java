/*
 * Settings entry that opens the tap-zone editor: inside a PreferenceActivity it delegates to
 * openTapZones, otherwise it starts TapZonesActivity from the preference's own context.
 */
package org.zenvovel.prefs.tapzones;

import util.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import org.zenvovel.prefs.PreferenceActivity;

public class TapZonesPreference extends Preference {

	public TapZonesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		final Activity activity = ViewFinder.findActivity(getContext());
		if (activity instanceof PreferenceActivity) {
			((PreferenceActivity) activity).openTapZones();
		} else {
			getContext().startActivity(new Intent(getContext(), TapZonesActivity.class));
		}
	}
}
