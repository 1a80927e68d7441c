/*
 * Turns raw bytes into a JSON object map using json-simple, adding checks that the library does
 * not make itself. The bytes are first decoded as strict UTF-8, then parsed with a container
 * factory whose maps throw on a repeated key. The finished tree is then walked to reject unpaired
 * surrogates, out-of-range integers and non-integer numbers. Every failure surfaces as
 * IOException.
 */
package app.zalnemex.update;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Strict JSON parsing: valid UTF-8, no duplicate keys, no unpaired surrogates,
 * integers only within the interoperable range and no floating-point values.
 */
abstract class JsonParser {
	/**
	 * json-simple calls this factory for each object and array it builds, so every nested object
	 * also becomes a StrictJsonObject.
	 */
	private static final ContainerFactory parserFactory = new ContainerFactory() {
		@Override
		public Map createObjectContainer() {
			return new StrictJsonObject();
		}

		@Override
		public List creatArrayContainer() {
			return new ArrayList<>();
		}
	};

	private static final class StrictJsonObject extends LinkedHashMap {
		public Object putUnique(String key, Object value) {
			// A key that is already present throws, so {"a":1,"a":2} fails instead of keeping the
			// later value.
			if (containsKey(key)) throw new DuplicateKeyException();
			return super.put(key, value);
		}

		@Override
		public Object put(Object key, Object value) {
			return putUnique((String) key, value);
		}
	}

	private static final class DuplicateKeyException extends RuntimeException {}

	private static void validateSurrogates(String value) throws IOException {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isHighSurrogate(c)) {
				if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
					throw new IOException("Unpaired UTF-16 surrogate");
				}
			} else if (Character.isLowSurrogate(c)) {
				throw new IOException("Unpaired UTF-16 surrogate");
			}
		}
	}

	private static void validateValue(Object value) throws IOException {
		if (value == null || value instanceof Boolean) return;
		if (value instanceof String s) {
			validateSurrogates(s);
		} else if (value instanceof Long l) {
			// Limits integers to plus or minus (2^53 − 1), the range an IEEE double holds exactly.
			if (l < -9007199254740991L || l > 9007199254740991L) {
				throw new IOException("Integer is outside the interoperable range");
			}
		} else if (value instanceof Map<?, ?> map) {
			for (var entry : map.entrySet()) {
				if (!(entry.getKey() instanceof String key)) throw new IOException("Non-string JSON object key");
				validateSurrogates(key);
				validateValue(entry.getValue());
			}
		} else if (value instanceof List<?> list) {
			for (var item : list) validateValue(item);
		} else {
			// Doubles that json-simple builds from fraction or exponent literals end up in this
			// branch.
			throw new IOException("Floating-point or unsupported JSON value");
		}
	}

	static Map parse(byte[] bytes) throws IOException {
		String text;
		try {
			// REPORT makes bad byte sequences throw instead of being turned into replacement
			// characters.
			var decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
			text = decoder.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			throw new IOException("Invalid UTF-8", e);
		}
		Object value;
		try {
			// Objects are built by a factory whose maps reject duplicate keys.
			value = new JSONParser().parse(text, parserFactory);
		} catch (ParseException | DuplicateKeyException | NumberFormatException e) {
			throw new IOException("Malformed JSON", e);
		}
		if (!(value instanceof Map)) throw new IOException("Top-level JSON value is not an object");
		validateValue(value);
		return (Map) value;
	}
}
