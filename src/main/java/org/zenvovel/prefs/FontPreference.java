/*
 * Offers the installed font families as a list and stores the choice in a StringSetting, where an
 * empty string means inherit. Entries are rebuilt from FontManager at construction, on attach,
 * before a dialog and on each FontManager change notification while attached. getValue maps the
 * stored name to the entry value with the same resolved family, so different spellings of one
 * family still select the right row.
 */
package org.zenvovel.prefs;

import app.fonts.FontManager;

import settings.StringSetting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.ArrayList;

import res.PrefsStrings;

public class FontPreference extends ListPreference {
	volatile StringSetting fontSetting;
	private final Runnable changeListener;
	/**
	 * Read from the XML attributes. Scanning backwards makes the first matching attribute win.
	 */
	private boolean includeInherit;

	public FontPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Kept in a field so that the same instance can be removed in onDetached().
		changeListener = () -> populateFontEntries();
		if (attrs != null) {
			for (int i = attrs.getAttributeCount() - 1; i >= 0; --i) {
				if ("includeInherit".equals(attrs.getAttributeName(i))) {
					includeInherit = attrs.getAttributeBooleanValue(i, false);
				}
			}
		}
		refreshFonts();
	}

	private void populateFontEntries() {
		final ArrayList<String> entryValues = new ArrayList<>();
		final FontManager manager = FontManager.getInstance(getContext());
		// Entries and values start as the same family names, so labels equal stored values.
		manager.listFamilies(entryValues);
		final ArrayList<String> entries = new ArrayList<>(entryValues);
		if (includeInherit) {
			// "inherit" is inserted at index 0 in both lists so their indices stay aligned.
			entryValues.add(0, "inherit");
			entries.add(0, getContext().getString(PrefsStrings.fontInherit));
		}

		setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
		setEntries(entries.toArray(new CharSequence[entries.size()]));

		// The summary needs a bound setting, because getValue returns "" without one.
		if (fontSetting != null) {
			setSummary(getEntry());
		}
	}

	@Override
	public void onAttached() {
		super.onAttached();
		FontManager.getInstance(getContext()).addListener(changeListener);
		refreshFonts();
	}

	@Override
	public void onDetached() {
		// Unregistering on detach stops FontManager from calling back into a preference that is no
		// longer shown.
		FontManager.getInstance(getContext()).removeListener(changeListener);
		super.onDetached();
	}

	@Override
	public CharSequence getEntry() {
		try {
			// A value missing from the entries gives index -1, and the caught exception turns it
			// into "".
			return getEntries()[findIndexOfValue(getValue())];
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getValue() {
		if (fontSetting == null) {
			return "";
		}

		final FontManager manager = FontManager.getInstance(getContext());
		final CharSequence[] allValues = getEntryValues();

		// The stored value is resolved to a family name; an empty value means "inherit".
		final String family = fontSetting.getString();
		// An empty stored value, or one FontManager cannot resolve, maps to "inherit".
		final String resolvedFamily = family.length() > 0 ? manager.resolveFamilyName(family) : null;
		if (resolvedFamily == null) {
			return "inherit";
		}

		// The value should match either 1) an entry value as is, or
		// 2) an entry value that resolves to the same family.
		for (CharSequence candidate : allValues) {
			if (resolvedFamily.equals(candidate)) {
				return resolvedFamily;
			}
		}

		// The second pass returns the entry's own spelling, so findIndexOfValue can then find it.
		for (CharSequence candidate : allValues) {
			if (resolvedFamily.equals(manager.resolveFamilyName(String.valueOf(candidate)))) {
				return String.valueOf(candidate);
			}
		}

		// Otherwise the resolved family name is returned as is.
		return resolvedFamily;
	}

	@Override
	public void setValue(String newValue) {
		if (fontSetting != null) {
			// "inherit" is stored as the empty string, which getValue maps back.
			fontSetting.setString("inherit".equals(newValue) ? "" : newValue);
			setSummary(getEntry());
		}
	}

	void bind(StringSetting setting) {
		fontSetting = setting;
		setSummary(getEntry());
	}

	void refreshFonts() {
		// Rescans external fonts before rebuilding the entries, so the new list includes them.
		FontManager.getInstance(getContext()).refreshExternalFonts();
		populateFontEntries();
	}
}
