package hyphenation;

import android.content.Context;

import org.zenvovel.text.view.WordElement;

/**
 * Hands out the hyphenation of words for the text view; one instance for the application.
 */
public final class LanguageSettings {
	private static volatile LanguageSettings ourInstance;

	private LanguageSettings() {
	}

	public static LanguageSettings instanceFor(Context context) {
		if (ourInstance == null) {
			synchronized (LanguageSettings.class) {
				if (ourInstance == null) {
					ourInstance = new LanguageSettings();
				}
			}
		}
		return ourInstance;
	}

	public static LanguageSettings instance(Context context) {
		return instanceFor(context);
	}

	/** The codes of the languages a book can be marked with: every two-letter ISO 639 code. */
	public java.util.List<String> languageCodes() {
		return java.util.Arrays.asList(java.util.Locale.getISOLanguages());
	}

	private volatile String myLanguage;

	/**
	 * Takes the language of the open book (a code such as "en"; null when unknown).
	 */
	public void applyLanguage(String language) {
		myLanguage = language;
	}

	public String getLanguage() {
		return myLanguage;
	}

	public Hyphenator hyphenatorFor(WordElement word) {
		return new Hyphenator(word.text);
	}
}
