/*
 * List setting kept as one joined string; getList returns the same list instance while the stored
 * text is unchanged.
 */
package settings;

import util.StringListCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringListSetting extends Setting {
	private String lastRaw;
	private List values;
	private final String separator;

	StringListSetting(ContentConfigStore provider, String group, String name, List defaultValue, String separator) {
		super(provider, group, name, StringListCodec.join(defaultValue, separator));
		this.separator = separator;
	}

	public List getList() {
		String current = fetchValue();
		if (current.equals(lastRaw)) {
			return values;
		}
		lastRaw = current;
		values = StringListCodec.split(current, separator);
		return values;
	}

	public void setList(List list) {
		if (list == null) {
			// Null counts as empty, so it joins to whatever StringListCodec produces for no items.
			list = Collections.EMPTY_LIST;
		}
		// A list equal to the cached and stored values returns early, so nothing is stored and no
		// listeners are called.
		if (list.equals(values) && StringListCodec.join(list, separator).equals(fetchValue())) {
			return;
		}
		// A copy is cached so later changes to the caller's list do not alter it.
		values = new ArrayList(list);
		String str = StringListCodec.join(list, separator);
		lastRaw = str;
		setValue(str);
	}
}
