/*
 * Base of the typed settings. Reads go through the store's cache with the default as fallback, and
 * setValue writes or deletes the entry and then runs this object's listeners.
 */
package settings;

import util.ConfigKey;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Setting {
	private final List listeners = new LinkedList();
	private final ContentConfigStore provider;
	private final ConfigKey key;
	protected String defaultValue;

	protected Setting(ContentConfigStore provider, String group, String name, String defaultValue) {
		this.provider = provider;
		this.key = new ConfigKey(group, name);
		if (defaultValue == null) {
			// An empty default keeps the equals check in setValue from failing on null.
			defaultValue = "";
		}
		this.defaultValue = defaultValue;
	}

	public final void addListener(Runnable listener) {
		listeners.add(listener);
	}

	protected final String fetchValue() {
		return provider.getCachedValue(key, defaultValue);
	}

	protected final void setValue(String value) {
		// the default value is never stored; setting it deletes the entry
		if (!defaultValue.equals(value)) {
			provider.storeValue(key, value);
		} else {
			provider.removeValue(key);
		}
		// Listeners run synchronously after every setValue, including reset and failed writes;
		// changes that arrive by broadcast do not run them.
		if (!listeners.isEmpty()) {
			Object obj = listeners;
			synchronized (obj) {
				Iterator it = listeners.iterator();
				while (it.hasNext()) {
					((Runnable) it.next()).run();
				}
			}
		}
	}

	public final void reset() {
		setValue(defaultValue);
	}
}
