/*
 * A list preference that, outside the full version, reads a comma-separated
 * "disabledInFreeVersion" attribute into a list of entry values.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.Arrays;
import java.util.List;

import routes.AppIdentityProvider;

public class ExtendedListPreference extends ListPreference {
	final List disabledEntries;

	public ExtendedListPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// Entries listed in "disabledInFreeVersion" are disabled unless the full version is active.
		if (!AppIdentityProvider.getInstance(ctx).isFullVersion()) {
			final String disabled = AttributeUtils.readAttribute(attrs, ctx, "disabledInFreeVersion");
			// The list is null in the full version or when the attribute is absent. The split does
			// not trim, so "a,b" gives [a, b] but "a, b" gives [a, " b"].
			disabledEntries = disabled == null ? null : Arrays.asList(disabled.split(","));
		} else {
			disabledEntries = null;
		}
	}
}
