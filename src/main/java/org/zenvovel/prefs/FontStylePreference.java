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

		final StyleOptions options = StyleLoader.get(i(), "Base").options;
		boldSetting = options.bold;
		italicSetting = options.italic;

		B0(a1());
	}

	@Override
	public String a1() {
		// Bits: 1 is bold, 2 is italic, so bold with italic gives 3. The entry values need four
		// items indexed this way.
		final int value =
			(boldSetting.isEnabled() ?  1 : 0) |
			(italicSetting.isEnabled() ? 2 : 0);
		return String.valueOf(Z0()[value]);
	}

	@Override
	public void e1(String newValue) {
		// The entry index is decoded with the same bits as a1.
		final int value = W0(newValue);
		boldSetting.setEnabled((value & 1) == 1);
		italicSetting.setEnabled((value & 2) == 2);
		B0(a1());
	}
}
