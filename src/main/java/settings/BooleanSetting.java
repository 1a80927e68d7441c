/*
 * Stores a flag as the text "true" or "false"; any other stored text, including unreadable values,
 * reads as disabled.
 */
package settings;

public final class BooleanSetting extends Setting {
	BooleanSetting(ContentConfigStore cache, String group, String name, boolean defaultValue) {
		super(cache, group, name, defaultValue ? "true" : "false");
	}

	public boolean isEnabled() {
		return "true".equals(fetchValue());
	}

	public void setEnabled(boolean enabled) {
		setValue(enabled ? "true" : "false");
	}
}
