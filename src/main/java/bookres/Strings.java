package bookres;

import app.zalnemex.R;

/**
 * Texts of the item list editor (R.string).
 */
public final class Strings {
	public static int saveButtonText = R.string.ile_save;
}
