/*
 * List preference that stores the selected position in a clamped int setting, offset by the
 * setting's minimum. With a minimum of 1 and a stored 3, the entry and value at position 2 are
 * used, and setValue stores the minimum plus the position found for the value. Before bindValue,
 * or when out of range, lookups return an empty string; a failed store is ignored, but the summary
 * is still refreshed.
 */
package org.zenvovel.prefs;

import settings.ClampedIntSetting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class IntListPreference extends ListPreference {
    private volatile ClampedIntSetting indexValue;

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getEntry() {
        try {
            return getEntries()[indexValue.getInt() - indexValue.minValue];
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getValue() {
        try {
            return String.valueOf(getEntryValues()[indexValue.getInt() - indexValue.minValue]);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setValue(String value) {
        try {
            indexValue.setInt(indexValue.minValue + findIndexOfValue(value));
        } catch (Exception e) {
        }
        setSummary(getEntry());
    }

    /**
     * Sets the backing setting and shows its entry as the summary at once.
     */
    void bindValue(ClampedIntSetting value) {
        indexValue = value;
        setSummary(getEntry());
    }
}
