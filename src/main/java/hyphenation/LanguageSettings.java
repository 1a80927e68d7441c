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

	public Hyphenator hyphenatorFor(WordElement word) {
		return new Hyphenator(word.text);
	}
}
