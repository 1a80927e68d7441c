/*
 * Preference that reads a url attribute from its XML, shows it as the summary and opens it when
 * tapped.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import org.zenvovel.common.UrlHelper;

public class UrlPreference extends Preference {
	private final String url;

	public UrlPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Null when the attribute is absent or no attribute set is given.
		url = AttributeReader.readStringAttribute(attrs, context, "url");
	}

	@Override
	public String getSummary() {
		return url;
	}

	@Override
	public void onClick() {
		UrlHelper.openUrl(getContext(), url);
	}
}
