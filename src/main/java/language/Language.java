package language;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A language a book can be marked with: its code (an ISO 639 code, possibly with a region such
 * as "pt-BR", or "other") and its name as the language pickers show it. Languages sort by name.
 */
public final class Language implements Comparable<Language> {
	public final String code;
	public final String name;
	/** The name with the code, to tell apart languages of the same name ("Portuguese (pt-BR)"). */
	public final String displayName;

	Language(String code, String name) {
		this.code = code;
		this.name = name;
		this.displayName = "other".equals(code) ? name : name + " (" + code + ")";
	}

	/**
	 * Codes that stand for the same language as the given one: the code itself, its base language
	 * without the region, and the three-letter form of that base. "de-AT" gives [de-AT, de, deu].
	 */
	public static List<String> relatedCodes(String code) {
		final List<String> codes = new ArrayList<>();
		if (code == null || code.isEmpty()) {
			return codes;
		}
		codes.add(code);
		final Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
		final String base = locale.getLanguage();
		if (!base.isEmpty() && !codes.contains(base)) {
			codes.add(base);
		}
		try {
			final String iso3 = locale.getISO3Language();
			if (!iso3.isEmpty() && !codes.contains(iso3)) {
				codes.add(iso3);
			}
		} catch (java.util.MissingResourceException e) {
			// no three-letter form for this code
		}
		return codes;
	}

	@Override
	public int compareTo(Language other) {
		final int byName = name.compareToIgnoreCase(other.name);
		return byName != 0 ? byName : code.compareTo(other.code);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Language && code.equals(((Language) other).code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return displayName;
	}
}
