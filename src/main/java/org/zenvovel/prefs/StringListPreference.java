/*
 * A list preference that reads and writes its value through a bound StringSetting rather than
 * stored preferences, and whose summary shows the entry matching that value.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import settings.StringSetting;

public class StringListPreference extends ListPreference {
	public StringListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public java.lang.CharSequence getEntry() {
		// Any failure, such as a value with no match (index -1) or no entries, gives an empty
		// entry.
		try {
			return getEntries()[findIndexOfValue(getValue())];
		} catch (Exception e) {
		}
		return "";
	}

	@Override
	public String getValue() {
		if (valueSource != null) {
			return valueSource.getString().toString();
		}
		return "";
	}

	@Override
	public void setValue(String value) {
		// Needs bindValueSource to have run first.
		valueSource.setString(value);
		setSummary(getEntry());
	}

	void bindValueSource(StringSetting valueSetting) {
		valueSource = valueSetting;
		setSummary(getEntry());
	}

	private volatile StringSetting valueSource;
}
