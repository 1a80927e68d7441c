/*
 * Integer setting held between minValue and maxValue on both read and write, caching the last
 * parsed text so an unchanged stored value skips parsing.
 */
package settings;

public final class ClampedIntSetting extends Setting {
	public final int maxValue;
	public final int minValue;
	private String lastValue;
	private int value;

	ClampedIntSetting(ContentConfigStore cache, String group, String name, int minValue, int maxValue, int defaultValue) {
		// The default is clamped before it reaches Setting, so min 0, max 10 and default 15 give a
		// default text of "10".
		super(cache, group, name, String.valueOf(clamp(defaultValue, minValue, maxValue)));
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	private static int clamp(int value, int minValue, int maxValue) {
		return Math.min(maxValue, Math.max(minValue, value));
	}

	public int getInt() {
		String current = fetchValue();
		if (current.equals(lastValue)) {
			return value;
		}
		lastValue = current;
		try {
			// Unparsable text keeps the previous value, and because lastValue was already updated,
			// the same bad text is not parsed again.
			value = clamp(Integer.parseInt(current), minValue, maxValue);
		} catch (NumberFormatException ignored) {
		}
		return value;
	}

	public void setInt(int value) {
		int clamped = clamp(value, minValue, maxValue);
		this.value = clamped;
		String str = String.valueOf(clamped);
		lastValue = str;
		setValue(str);
	}
}
