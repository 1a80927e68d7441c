/*
 * A text preference backed by a bound StringSetting. An optional "constraint" attribute is
 * compiled into a regex kept in constraintPattern, which is null without it, and its
 * "constraintHint" becomes the dialog message.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import java.util.regex.Pattern;

import settings.StringSetting;

public final class StringPreference extends EditTextPreference {
	public StringPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final String constraint = AttributeUtils.readAttribute(attrs, context, "constraint");
		if (constraint != null) {
			constraintPattern = Pattern.compile(constraint);
			setDialogMessage(AttributeUtils.readAttribute(attrs, context, "constraintHint"));
		} else {
			constraintPattern = null;
		}
	}

	@Override
	public String getText() {
		if (valueSource != null) {
			return valueSource.getString();
		}
		return "";
	}

	@Override
	public void setText(String text) {
		// Until a source is bound, new text is dropped and the summary is left as it was.
		if (valueSource != null) {
			valueSource.setString(text);
			setSummary(text);
		}
	}

	void bindValueSource(StringSetting valueSetting) {
		valueSource = valueSetting;
		// The summary shows the stored string as soon as the source is bound.
		setSummary(valueSource.getString());
	}

	private volatile StringSetting valueSource;
	final Pattern constraintPattern;
}
