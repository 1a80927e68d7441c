/*
 * A slider preference whose range labels and stored value come from the page-turning animation
 * speed setting, passed up through the InlineSliderPreference constructor.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import paging.PageTurningSettings;

import res.PrefsStrings;

public class AnimationSpeedPreference extends InlineSliderPreference {
	public AnimationSpeedPreference(Context context, AttributeSet attrs) {
		super(context, attrs, PageTurningSettings.get(context).animationSpeed, PrefsStrings.animationSpeedMinLabel, PrefsStrings.animationSpeedMaxLabel);
	}
}
