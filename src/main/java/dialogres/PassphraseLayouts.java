package dialogres;

import app.zalnemex.R;

/**
 * Layout of the passphrase dialog.
 */
public final class PassphraseLayouts {
	public static int passphraseDialog = R.layout.passphrase_dialog;
}
