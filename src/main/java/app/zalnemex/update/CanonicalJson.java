/*
 * Serializes parsed JSON values (null, String, Boolean, Long, List and Map with String keys) into
 * one fixed UTF-8 byte form, so equal values give equal bytes for signing and hashing. Objects are
 * written with their keys in sorted order, and recursion handles nesting. Any other type,
 * including Integer or Double, throws IllegalArgumentException.
 */
package app.zalnemex.update;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deterministic JSON serializer for the signing domain.
 *
 * <p>Object keys are sorted by UTF-16 code unit. Integers are emitted as JSON
 * numbers, strings use JSON escaping for control characters, and no insignificant
 * whitespace is inserted. Floating-point values are not supported.
 */
abstract class CanonicalJson {
	private static void appendValue(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String s) {
			appendJsonString(out, s);
		} else if (value instanceof Boolean || value instanceof Long) {
			out.append(value);
		} else if (value instanceof List<?> list) {
			out.append('[');
			boolean first = true;
			for (var item : list) {
				if (!first) out.append(',');
				appendValue(out, item);
				first = false;
			}
			out.append(']');
		} else if (value instanceof Map<?, ?> map) {
			out.append('{');
			var keys = new ArrayList<String>();
			for (var key : map.keySet()) {
				if (!(key instanceof String stringKey)) throw new IllegalArgumentException("Non-string JSON object key");
				keys.add(stringKey);
			}
			// Sorting Java strings compares UTF-16 code units, so {"b":1,"a":2} is written as
			// {"a":2,"b":1} whatever order the map iterates in.
			Collections.sort(keys);
			boolean first = true;
			for (var key : keys) {
				if (!first) out.append(',');
				appendJsonString(out, key);
				out.append(':');
				appendValue(out, map.get(key));
				first = false;
			}
			out.append('}');
		} else {
			throw new IllegalArgumentException("Unsupported JSON value");
		}
	}

	private static void appendJsonString(StringBuilder out, String value) {
		out.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\b' -> out.append("\\b");
				case '\f' -> out.append("\\f");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				default -> {
					if (c <= 0x1f) out.append(String.format("\\u%04x", (int) c));
					else out.append(c);
				}
			}
		}
		out.append('"');
	}

	static byte[] canonicalBytes(Object value) {
		var out = new StringBuilder();
		appendValue(out, value);
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
