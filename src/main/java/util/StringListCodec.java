package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list of strings as one text: the items joined with a separator. Items are not escaped,
 * so an item that contains the separator comes back split.
 */
public abstract class StringListCodec {
	/**
	 * A null or empty list gives "". Null items are written as "".
	 */
	public static String join(List list, String separator) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : list) {
			if (!first) {
				builder.append(separator);
			}
			first = false;
			if (item != null) {
				builder.append(item);
			}
		}
		return builder.toString();
	}

	/**
	 * The inverse of join: "" (or null) gives an empty list; otherwise the text is cut at every
	 * occurrence of the separator, taken literally. The result is a new modifiable list.
	 */
	public static List split(String text, String separator) {
		final List result = new ArrayList();
		if (text == null || text.isEmpty()) {
			return result;
		}
		if (separator == null || separator.isEmpty()) {
			result.add(text);
			return result;
		}
		int start = 0;
		while (true) {
			final int index = text.indexOf(separator, start);
			if (index < 0) {
				result.add(text.substring(start));
				return result;
			}
			result.add(text.substring(start, index));
			start = index + separator.length();
		}
	}
}
