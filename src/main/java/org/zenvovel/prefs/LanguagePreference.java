/*
 * Language list whose value is read from and written to a string setting instead of the preference
 * store; while no setting is held, the value reads as empty and setValue does nothing.
 */
package org.zenvovel.prefs;

import settings.StringSetting;

import android.content.Context;
import android.util.AttributeSet;

// Listenelement zur Auswahl einer Sprache.
public final class LanguagePreference extends SummaryListPreference {
    private volatile StringSetting languageValue;

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getValue() {
        return languageValue != null ? languageValue.getString() : "";
    }

    @Override
    public void setValue(String value) {
        if (languageValue != null) {
            languageValue.setString(value);
            // The summary is refreshed only after a write, from the entry that matches the new
            // value.
            setSummary(getEntry());
        }
    }
}
