package dialogres;

import app.zalnemex.R;

/**
 * View ids of the passphrase dialog's layout.
 */
public final class PassphraseStrings {
	public static int inputBorder = R.id.input_border;
	public static int passphraseInput = R.id.passphrase_input;
	public static int hintText = R.id.hint_text;
}
