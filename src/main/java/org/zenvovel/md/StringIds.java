package org.zenvovel.md;

import app.zalnemex.R;

/**
 * String resources of the link preview dialog.
 */
public abstract class StringIds {
	/** Title of the QR code dialog, also the QR image's content description. */
	public static int qrCodeTitle = R.string.qr_code_title;
	/** Label of the dialog's close button. */
	public static int closeButton = R.string.close;
}
