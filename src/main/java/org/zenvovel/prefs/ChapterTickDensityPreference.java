/*
 * A slider preference bound to the footer setting for chapter marks per 100 dp of the "Base"
 * footer settings, with its own min and max labels.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import app.reader.display.FooterSettings;

import res.PrefsStrings;

public class ChapterTickDensityPreference extends InlineSliderPreference {
	public ChapterTickDensityPreference(Context context, AttributeSet attrs) {
		super(context, attrs, FooterSettings.get(context, "Base").tocMarksPer100Dp, PrefsStrings.chapterTickDensityMinLabel, PrefsStrings.chapterTickDensityMaxLabel);
	}
}
