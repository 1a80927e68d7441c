package org.zenvovel.prefs;

import settings.ClampedIntSetting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * The setting stores the entry index shifted by minValue. For example, with minValue 1, a stored
 * value of 3 selects entry index 2.
 */
public class IntListPreference extends ListPreference {
    private volatile ClampedIntSetting indexValue;

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence Y0() {
        try {
            // Any failure, such as an unbound setting or an index out of range, yields an empty
            // string.
            return X0()[indexValue.getInt() - indexValue.minValue];
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String a1() {
        try {
            return String.valueOf(Z0()[indexValue.getInt() - indexValue.minValue]);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void e1(String value) {
        try {
            // If this throws, the setting is left unchanged, but the summary is refreshed either
            // way.
            indexValue.setInt(indexValue.minValue + findIndexOfValue(value));
        } catch (Exception e) {
        }
        B0(Y0());
    }

    void bindValue(ClampedIntSetting value) {
        indexValue = value;
        B0(Y0());
    }
}
