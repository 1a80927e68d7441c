package locale;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import settings.StringSetting;

/**
 * A choice of the interface language: its code as the "LookNFeel"/"Language" option stores it
 * and its name as the language list shows it (each language named in itself). The list starts
 * with "system", the device's language.
 */
public final class Language {
	/**
	 * The languages the app has its texts in (res/values holds English).
	 */
	private static final String[] INTERFACE_LANGUAGES = { "en" };

	public final String code;
	public final String name;

	private Language(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * "system" first (named after the device's language), then the interface languages by name.
	 */
	public static List<Language> languages(Context context) {
		final Locale device = context.getResources().getConfiguration().getLocales().get(0);
		final List<Language> list = new ArrayList<>();
		for (String code : INTERFACE_LANGUAGES) {
			final Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
			list.add(new Language(code, capitalized(locale.getDisplayName(locale), locale)));
		}
		Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));
		list.add(0, new Language("system", "System (" + capitalized(device.getDisplayName(device), device) + ")"));
		return list;
	}

	public static StringSetting languageSetting(Context context) {
		return LocaleHelper.getInstance(context).languageSetting();
	}

	private static String capitalized(String text, Locale locale) {
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
	}
}
