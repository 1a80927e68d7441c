package locale;

import android.content.Context;

import java.util.Locale;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * The app's own interface language. The "LookNFeel"/"Language" option holds a language code such
 * as "de" or "pt_BR"; "system" (the default) or an empty value follow the device's language.
 */
public final class LocaleHelper {
	private static final String SYSTEM = "system";
	private static volatile LocaleHelper ourInstance;

	private final StringSetting myLanguage;

	private LocaleHelper(Context context) {
		myLanguage = ContentConfigStore.getInstance(context)
			.newStringSetting("LookNFeel", "Language", SYSTEM);
	}

	public static LocaleHelper getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (LocaleHelper.class) {
				if (ourInstance == null) {
					ourInstance = new LocaleHelper(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * The option itself: a language code, or "system".
	 */
	public StringSetting languageSetting() {
		return myLanguage;
	}

	/**
	 * The listener runs after every change of the chosen language made in this process.
	 */
	public void addListener(Runnable listener) {
		myLanguage.addListener(listener);
	}

	/**
	 * The chosen language as a locale, or the fallback when the device language is followed.
	 */
	public static Locale resolveLocale(Context context, Locale fallback) {
		final String code = getInstance(context).myLanguage.getString();
		if (code == null || code.isEmpty() || SYSTEM.equals(code)) {
			return fallback;
		}
		final Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
		return locale.getLanguage().isEmpty() ? fallback : locale;
	}
}
