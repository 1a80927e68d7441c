/*
 * Integer setting that caches the last stored text together with its parsed value.
 */
package settings;

public final class IntSetting extends Setting {
	private String lastValue;
	private int value;

	IntSetting(ContentConfigStore provider, String group, String name, int defaultValue) {
		super(provider, group, name, String.valueOf(defaultValue));
	}

	public int getInt() {
		String current = fetchValue();
		if (current.equals(lastValue)) {
			return value;
		}
		lastValue = current;
		try {
			// Bad text keeps the previous value, which is 0 before the first successful parse.
			value = Integer.parseInt(current);
		} catch (NumberFormatException ignored) {
		}
		return value;
	}

	public void setInt(int value) {
		this.value = value;
		String str = String.valueOf(value);
		lastValue = str;
		setValue(str);
	}
}
