package org.zenvovel.common;

import app.zalnemex.R;

/**
 * View ids of the common helpers' layouts.
 */
public abstract class ViewIds {
	/** ImageView of the QR code in qr_link_dialog. */
	public static int qrImage = R.id.qr_image;
	/** TextView of the link in qr_link_dialog. */
	public static int linkText = R.id.link_text;
}
