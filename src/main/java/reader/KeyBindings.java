/*
 * Stores, for each hardware key code and press kind, the name of the reader action bound to it, as
 * a string setting in the Keys group that is created on first lookup and then cached by name. One
 * shared instance is built from the application context; get, instance and getInstance all return
 * it, and actionFor, hasBinding and isBound all go through getBinding.
 */
package reader;

import android.content.Context;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * Hardware-key bindings of the reader: for each key code a short-press and a long-press action
 * name, kept in the "Keys" settings group. "none" (or no binding) means the key is not handled.
 */
public final class KeyBindings {
	private static final String NONE = "none";
	private static volatile KeyBindings ourInstance;

	private final ContentConfigStore store;
	private final Map<String, StringSetting> settings = new HashMap<>();

	private KeyBindings(Context context) {
		store = ContentConfigStore.getInstance(context);
	}

	public static KeyBindings get(Context context) {
		// Double-checked locking: the volatile field makes the instance built under the lock
		// visible to threads that skip the lock.
		if (ourInstance == null) {
			synchronized (KeyBindings.class) {
				if (ourInstance == null) {
					ourInstance = new KeyBindings(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	public static KeyBindings instance(Context context) {
		return get(context);
	}

	public static KeyBindings getInstance(Context context) {
		return get(context);
	}

	/**
	 * Only short presses have defaults. For example, a short volume-down press gives
	 * volumeKeyScrollForward, any long press gives none, and an unlisted key gives none.
	 */
	private static String defaultAction(int keyCode, boolean longPress) {
		if (longPress) {
			return NONE;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return "exit";
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return "processHyperlink";
			case KeyEvent.KEYCODE_DPAD_UP:
				return "moveCursorUp";
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return "moveCursorDown";
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return "moveCursorLeft";
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return "moveCursorRight";
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return "volumeKeyScrollForward";
			case KeyEvent.KEYCODE_VOLUME_UP:
				return "volumeKeyScrollBackward";
			case KeyEvent.KEYCODE_SEARCH:
				return "search";
			default:
				return NONE;
		}
	}

	private synchronized StringSetting setting(int keyCode, boolean longPress) {
		// A short press of key code 25 is stored under "25" and a long press under "25:long". The
		// method is synchronized, so two threads cannot create and cache separate settings for one
		// name.
		final String name = keyCode + (longPress ? ":long" : "");
		StringSetting setting = settings.get(name);
		if (setting == null) {
			setting = store.newStringSetting("Keys", name, defaultAction(keyCode, longPress));
			settings.put(name, setting);
		}
		return setting;
	}

	/**
	 * The action name bound to the key, or null when the key is unbound.
	 */
	public String getBinding(int keyCode, boolean longPress) {
		final String action = setting(keyCode, longPress).getString();
		// A stored "none" and a null value both read as unbound.
		return action == null || NONE.equals(action) ? null : action;
	}

	public String actionFor(int keyCode, boolean longPress) {
		return getBinding(keyCode, longPress);
	}

	public String getAction(int keyCode, boolean longPress) {
		// Unlike getBinding, this returns "none" instead of null for an unbound key.
		final String action = setting(keyCode, longPress).getString();
		return action != null ? action : NONE;
	}

	public boolean hasBinding(int keyCode, boolean longPress) {
		return getBinding(keyCode, longPress) != null;
	}

	public boolean isBound(int keyCode, boolean longPress) {
		return hasBinding(keyCode, longPress);
	}

	public void bindAction(int keyCode, boolean longPress, String action) {
		// A null action is stored as "none", so it reads back as unbound rather than falling back
		// to the default.
		setting(keyCode, longPress).setString(action != null ? action : NONE);
	}
}
