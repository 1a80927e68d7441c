/*
 * Plain text setting read straight from the cache; setting null is ignored rather than clearing
 * the value.
 */
package settings;

public final class StringSetting extends Setting {
	StringSetting(ContentConfigStore provider, String group, String name, String defaultValue) {
		super(provider, group, name, defaultValue);
	}

	public String getString() {
		return fetchValue();
	}

	public void setString(String value) {
		if (value != null) {
			setValue(value);
		}
	}
}
