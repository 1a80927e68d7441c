/*
 * Abstract ListPreference whose displayed entry is an empty string rather than an error.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

abstract class SummaryListPreference extends ListPreference {
    protected SummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final CharSequence getEntry() {
        // A value with no match gives index -1, and the exception it causes is caught here.
        try {
            return getEntries()[findIndexOfValue(getValue())];
        } catch (Exception e) {
            return "";
        }
    }
}
