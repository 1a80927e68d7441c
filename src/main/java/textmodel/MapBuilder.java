package textmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map from alternating keys and values; null values are kept.
 */
public final class MapBuilder {
	private MapBuilder() {
	}

	public static Map<Object, Object> of(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("A key has no value");
		}
		final Map<Object, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
