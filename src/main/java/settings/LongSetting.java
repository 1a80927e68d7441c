/*
 * Long setting checked through ColorUtils.isValidColor: rejected or unparsable text reads as -1,
 * and each parse result is cached against its stored text.
 */
package settings;

import util.ColorUtils;

public final class LongSetting extends Setting {
	private String lastValue;
	private long value = -1;

	LongSetting(ContentConfigStore provider, String group, String name, long defaultValue) {
		super(provider, group, name, String.valueOf(defaultValue));
	}

	public long getLong() {
		String current = fetchValue();
		if (current.equals(lastValue)) {
			return value;
		}
		lastValue = current;
		try {
			long parsed = Long.parseLong(current);
			// accepted values get a fully opaque alpha channel
			value = ColorUtils.isValidColor(parsed) ? 0xFF000000L | parsed : -1L;
		} catch (NumberFormatException ex) {
			value = -1L;
		}
		return value;
	}

	public void setLong(long value) {
		// setLong caches the value without the alpha mask, so getLong returns it as given until
		// the stored text changes.
		this.value = value;
		String str = String.valueOf(value);
		lastValue = str;
		setValue(str);
	}
}
