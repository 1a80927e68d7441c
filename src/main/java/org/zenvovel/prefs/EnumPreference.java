/*
 * Adapts a list preference to an EnumSetting. Entry values are the enum constant names, and titles
 * come from string resources. getValue and setValue go straight to the setting. An optional
 * override name shows a value other than the stored one until the user picks a new one.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import settings.EnumSetting;

public class EnumPreference<E extends Enum<E>> extends ExtendedListPreference {
	private volatile EnumSetting enumSetting;
	private volatile String overrideName;

	public EnumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getEntry() {
		try {
			// An unknown value gives index -1, so the array access throws and the empty string is
			// returned.
			return getEntries()[findIndexOfValue(getValue())];
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getValue() {
		// Order: the override first, then the stored constant's name, then "" while unbound.
		return overrideName != null ? overrideName :
			enumSetting != null ? enumSetting.getEnum().toString() : "";
	}

	@Override
	public void setValue(String newValue) {
		if (enumSetting != null) {
			overrideName = null;
			// Enum.valueOf throws on a name that is not a constant of the stored value's enum
			// class. The override is cleared just before this.
			final Enum value = (Enum)
				Enum.valueOf(
					enumSetting.getEnum().getDeclaringClass(), newValue
				);
			enumSetting.setEnum(value);
			// Percent signs are doubled again, undoing the unescaping done to the entries at bind
			// time. For example, "100%" becomes "100%%".
			setSummary(String.valueOf(getEntry()).replaceAll("%", "%%"));
		}
	}

	void setOption(org.zenvovel.library.bookshelf.AppComponent.EnumValue value, EnumTitleProvider<E> titleProvider) {
		bind(value.setting(), titleProvider);
	}

	void bind(EnumSetting enumSetting, EnumTitleProvider<E> titleProvider) {
		// The enum class is taken from the current stored value, and all of its constants are
		// offered.
		final Class enumClass = enumSetting.getEnum().getDeclaringClass();
		final Enum[] constants = (Enum[])enumClass.getEnumConstants();
		bindConstants(enumSetting, constants, titleProvider);
	}

	void bindWithValue(EnumSetting enumSetting, Enum[] constants, Enum value, EnumTitleProvider titleProvider) {
		this.enumSetting = enumSetting;
		// The override is kept only when the shown value differs from the stored one. The setting
		// itself is not written.
		overrideName = value != enumSetting.getEnum() ? value.toString() : null;
		final CharSequence[] entryValues = new CharSequence[constants.length];
		final CharSequence[] entries = new CharSequence[constants.length];
		for (int i = 0; i < constants.length; ++i) {
			entryValues[i] = constants[i].toString();
			entries[i] = getContext().getString(titleProvider.apply(constants[i])).replaceAll("%%", "%");
		}
		setEntryValues(entryValues);
		setEntries(entries);

		// The summary is set from the resource id of the shown value.
		setSummary(titleProvider.apply(value));

		// Fires the change listener once with the shown value so listeners can set dependent state
		// at bind time. The result is ignored, and nothing is stored.
		callChangeListener(getValue());
	}

	void bindConstants(EnumSetting setting, Enum[] constants, EnumTitleProvider titleProvider) {
		bindWithValue(setting, constants, setting.getEnum(), titleProvider);
	}

	interface EnumTitleProvider<E> {
		int apply(E constant);
	}
}
