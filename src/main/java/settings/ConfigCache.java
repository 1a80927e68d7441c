/*
 * Keeps an in-memory map from ConfigKey to stored text in front of an abstract store, filling
 * misses one key at a time or a whole group at once. getCachedValue reads through the cache,
 * storeValue and removeValue change the store first and update the cache only on success, and
 * cacheValue lets outside change notices patch or drop entries. Every store call here catches its
 * own exceptions, leaving the cache as it was.
 */
package settings;

import util.ConfigKey;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class ConfigCache {
	// "__NULL__" marks keys known to have no stored value
	private final Map cache = Collections.synchronizedMap(new HashMap());
	/**
	 * Groups read in full by loadGroup; a miss for a key in such a group means there is no stored
	 * value, so no read is made.
	 */
	private final Set loadedGroups = Collections.synchronizedSet(new HashSet());

	final String getCachedValue(ConfigKey key, String defaultValue) {
		String str = (String) cache.get(key);
		if (str == null) {
			if (!loadedGroups.contains(key.group)) {
				try {
					str = readValue((String) key.group, (String) key.name);
				} catch (Exception ignored) {
					// Returns without caching anything, so the next call tries the read again.
					return defaultValue;
				}
				if (str == null) {
					str = "__NULL__";
				}
			} else {
				str = "__NULL__";
			}
			cache.put(key, str);
		}
		return "__NULL__".equals(str) ? defaultValue : str;
	}

	public List listKeys(String group) {
		try {
			Map map = readGroup(group);
			return new ArrayList(map.keySet());
		} catch (Exception ignored) {
			return Collections.EMPTY_LIST;
		}
	}

	public void loadGroup(String group) {
		Set set = loadedGroups;
		synchronized (set) {
			if (!set.contains(group)) {
				Map map;
				try {
					map = readGroup(group);
				} catch (Exception ignored) {
					// The group stays unmarked, so a later call tries again.
					return;
				}
				for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
					cacheValue(group, (String) entry.getKey(), (String) entry.getValue());
				}
				loadedGroups.add(group);
			}
		}
	}

	final void cacheValue(String group, String name, String value) {
		if (group == null) {
			return;
		}
		if (name != null) {
			cache.put(new ConfigKey(group, name), value == null ? "__NULL__" : value);
			return;
		}
		// no name given: drop every cached entry of the group
		Set toRemove = new HashSet();
		for (ConfigKey key : (Set<ConfigKey>) cache.keySet()) {
			if (group.equals(key.group)) {
				toRemove.add(key);
			}
		}
		for (ConfigKey key : (Set<ConfigKey>) toRemove) {
			cache.remove(key);
		}
	}

	final void storeValue(ConfigKey key, String value) {
		String current = (String) cache.get(key);
		// Equal cached text skips the write, so storing "5" over a cached "5" writes and
		// broadcasts nothing.
		if (current == null || !current.equals(value)) {
			try {
				writeStore((String) key.group, (String) key.name, value);
				cache.put(key, value);
			} catch (Exception ignored) {
			}
		}
	}

	final void removeValue(ConfigKey key) {
		try {
			deleteStore((String) key.group, (String) key.name);
			cache.put(key, "__NULL__");
		} catch (Exception ignored) {
		}
	}

	abstract String readValue(String group, String name);

	abstract Map readGroup(String group);

	abstract void writeStore(String group, String name, String value);

	abstract void deleteStore(String group, String name);
}
