package org.zenvovel.eink;

import android.app.Activity;

/**
 * Full refresh of a Nook's e-ink screen. The Nook gives apps no refresh call of its own, so the
 * refresh is asked for the way its controller takes one from any app: a short full-screen flash
 * over the window.
 */
abstract class NookScreen {
	/**
	 * True when the flash was started (or one is running already).
	 */
	static boolean requestFullRefresh(Activity activity) {
		return activity != null && ActivityOverlay.installOverlay(activity);
	}
}
