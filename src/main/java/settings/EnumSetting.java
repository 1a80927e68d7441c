/*
 * Enum setting stored as constant text, with the last text and its parsed constant cached under
 * the object lock.
 */
package settings;

public final class EnumSetting extends Setting {
	private final Class enumClass;
	private String lastValue;
	private Enum value;

	EnumSetting(ContentConfigStore cache, String group, String name, Enum defaultValue) {
		super(cache, group, name, String.valueOf(defaultValue));
		// The declaring class lets constants with their own bodies still resolve through
		// Enum.valueOf; a null default throws here.
		this.enumClass = defaultValue.getDeclaringClass();
		this.value = defaultValue;
	}

	public synchronized Enum getEnum() {
		String current = fetchValue();
		if (current.equals(lastValue)) {
			return value;
		}
		lastValue = current;
		try {
			value = Enum.valueOf(enumClass, current);
		} catch (Throwable ignored) {
		}
		return value;
	}

	public synchronized void setEnum(Enum value) {
		if (value == null) {
			return;
		}
		this.value = value;
		String str = String.valueOf(value);
		lastValue = str;
		setValue(str);
	}
}
