package org.zenvovel.book;

/**
 * toString of the value classes that were records: "Name[a=v0, b=v1]".
 */
public abstract class ObjectPrinter {
	/**
	 * names holds the field names joined with ";", in the order of values.
	 */
	public static String format(Object[] values, Class type, String names) {
		final String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
		final StringBuilder builder = new StringBuilder(type.getSimpleName()).append('[');
		for (int i = 0; i < fieldNames.length; ++i) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(fieldNames[i]).append('=').append(i < values.length ? String.valueOf(values[i]) : "");
		}
		return builder.append(']').toString();
	}
}
