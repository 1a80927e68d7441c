package model;

/**
 * A language as the text model numbers it: one byte code per language. Equal codes give the same
 * instance.
 */
public final class Language {
	private static final Language[] ourLanguages = new Language[256];

	public final byte code;

	private Language(byte code) {
		this.code = code;
	}

	public static synchronized Language fromCode(byte code) {
		final int index = code & 0xFF;
		if (ourLanguages[index] == null) {
			ourLanguages[index] = new Language(code);
		}
		return ourLanguages[index];
	}

	@Override
	public String toString() {
		return "Language[" + (code & 0xFF) + "]";
	}
}
