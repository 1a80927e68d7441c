package util;

/**
 * Key of one stored config value: the group it belongs to and its name within the group. Keys
 * with equal group and name are equal, so a key works as a map key of the config cache.
 */
public final class ConfigKey {
	public final String group;
	public final String name;

	public ConfigKey(String group, String name) {
		this.group = group;
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ConfigKey)) {
			return false;
		}
		final ConfigKey key = (ConfigKey) other;
		return equal(group, key.group) && equal(name, key.name);
	}

	@Override
	public int hashCode() {
		return 31 * (group == null ? 0 : group.hashCode()) + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		return group + ":" + name;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
