package org.zenvovel.common;

import app.zalnemex.R;

/**
 * The two buttons at the foot of an editor screen: idFirst cancels, idSecond saves.
 */
public abstract class ResourceIdsA {
	public static int idFirst = R.id.dialog_cancel_button;
	public static int idSecond = R.id.dialog_ok_button;
}
