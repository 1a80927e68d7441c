/*
 * Builds the screen for editing one text style from XML and binds each of its preferences to the
 * matching field of a style entry. The entry comes from the "Base" style set, and the arguments
 * supply its title and index.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import style.StyleLoader;
import styles.StyleValues;

import prefsui.StyleXml;

public class StyleFragment extends BaseFragment {
	@Override
	public void onCreatePreferences(Bundle state, String key) {
		addPreferencesFromResource(StyleXml.styleScreen);

		// Arguments are required; the screen title and entry index both come from them.
		final Bundle arguments = getArguments();
		getPreferenceScreen().setTitle(arguments.getString("title"));
		// The "index" argument is narrowed to a byte before it selects the style entry.
		final StyleValues values = StyleLoader.load(getContext(), "Base").valuesAt((byte)arguments.getInt("index"));

		((FontPreference)getPreferenceScreen().findPreference("prefs:style:fontFamily")).bind(values.fontFamily);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:fontSize")).bindValueSource(values.fontSize);
		((StringListPreference)getPreferenceScreen().findPreference("prefs:style:bold")).bindValueSource(values.bold);
		((StringListPreference)getPreferenceScreen().findPreference("prefs:style:italic")).bindValueSource(values.italic);
		((StringListPreference)getPreferenceScreen().findPreference("prefs:style:decoration")).bindValueSource(values.decoration);
		((StringListPreference)getPreferenceScreen().findPreference("prefs:style:hyphenations")).bindValueSource(values.hyphenations);
		((StringListPreference)getPreferenceScreen().findPreference("prefs:style:alignment")).bindValueSource(values.alignment);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:lineSpacing")).bindValueSource(values.lineSpacing);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:spaceBefore")).bindValueSource(values.spaceBefore);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:spaceAfter")).bindValueSource(values.spaceAfter);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:leftIndent")).bindValueSource(values.leftIndent);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:rightIndent")).bindValueSource(values.rightIndent);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:firstLineIndent")).bindValueSource(values.firstLineIndent);
		((StringPreference)getPreferenceScreen().findPreference("prefs:style:verticalAlignment")).bindValueSource(values.verticalAlignment);
	}


}
