/*
 * Maps one list choice onto the bold and italic settings of the "Base" style by using the entry
 * index as a two-bit mask, where bold is 1 and italic is 2. The entry values must be ordered none,
 * bold, italic, both.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import settings.BooleanSetting;

import style.StyleLoader;
import style.StyleOptions;

public class FontStylePreference extends ListPreference {
	private final BooleanSetting boldSetting;
	private final BooleanSetting italicSetting;

	public FontStylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		final StyleOptions options = StyleLoader.get(getContext(), "Base").options;
		boldSetting = options.bold;
		italicSetting = options.italic;

		// Relies on the entry values having been loaded from XML by the super constructor. Without
		// at least four of them, getValue throws.
		setSummary(getValue());
	}

	@Override
	public String getValue() {
		// For example, bold on and italic on gives 1 | 2 = 3, the fourth entry value.
		final int value =
			(boldSetting.isEnabled() ?  1 : 0) |
			(italicSetting.isEnabled() ? 2 : 0);
		return String.valueOf(getEntryValues()[value]);
	}

	@Override
	public void setValue(String newValue) {
		final int value = findIndexOfValue(newValue);
		// Each bit of the chosen index sets one flag. For example, index 2 turns bold off and
		// italic on.
		boldSetting.setEnabled((value & 1) == 1);
		italicSetting.setEnabled((value & 2) == 2);
		setSummary(getValue());
	}
}
