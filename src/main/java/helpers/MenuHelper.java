package helpers;

import android.annotation.SuppressLint;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Popup menus hide item icons by default; this turns them on for an AppCompat menu.
 */
public final class MenuHelper {
	private MenuHelper() {
	}

	@SuppressLint("RestrictedApi")
	public static void setIconsVisible(Menu menu, boolean visible) {
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(visible);
		}
	}
}
