/*
 * Dialog preference that uses the info dialog layout with only a positive button, and keeps the
 * dataLocation attribute read from XML.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import preferences.Layouts;

public class InfoPreference extends DialogPreference {
    final String dataLocation;

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        dataLocation = AttributeUtils.readAttribute(attrs, context, "dataLocation");
        // Null text removes the negative button from the dialog.
        setNegativeButtonText(null);
    }

    @Override
    public int getDialogLayoutResource() {
        return Layouts.infoDialog;
    }
}
