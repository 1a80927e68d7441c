package language;

import android.content.Context;

import java.util.Locale;

import app.zalnemex.R;

/**
 * Finds the Language of a code: named in the app's language, "other" named by the app's text.
 */
public final class LanguageRegistry {
	private LanguageRegistry() {
	}

	/** Null for a null or empty code, and for a code the platform knows no language of. */
	public static Language byCode(Context context, String code) {
		if (code == null || code.isEmpty()) {
			return null;
		}
		if ("other".equals(code)) {
			return new Language(code, context.getString(R.string.language_other));
		}
		final Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
		final Locale shown = context.getResources().getConfiguration().getLocales().get(0);
		final String name = locale.getDisplayName(shown);
		if (name.isEmpty() || name.equalsIgnoreCase(code)) {
			return null;
		}
		return new Language(code, name.substring(0, 1).toUpperCase(shown) + name.substring(1));
	}
}
