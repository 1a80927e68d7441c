package org.zenvovel.common;

import app.zalnemex.R;

/**
 * Layouts of the common helpers.
 */
public abstract class LayoutIds {
	/** The link preview dialog: a QR code image (qr_image) and the link text (link_text). */
	public static int qrLinkDialog = R.layout.qr_link_dialog;
}
