/*
 * Decodes Base64 text into bytes in two strict modes. decodeStandard strips whitespace and allows
 * up to two '=' pad characters, while decodeUrlSafe rejects any padding. Both reject unknown
 * characters and nonzero leftover bits, so each byte sequence has a single accepted spelling.
 */
package app.zalnemex.update;

import java.io.ByteArrayOutputStream;

/** Minimal Base64/Base64URL decoder without Android framework dependencies. */
abstract class Base64Decoder {
	private static int digitValue(char c, boolean urlSafe) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		if (c == '-' || (!urlSafe && c == '+')) return 62;
		if (c == '_' || (!urlSafe && c == '/')) return 63;
		return -1;
	}

	private static byte[] decodeBase64(String input, boolean urlSafe, boolean acceptPadding) {
		int padding = 0;
		while (input.endsWith("=")) {
			padding++;
			input = input.substring(0, input.length() - 1);
		}
		// A length of 1 mod 4 leaves a lone 6-bit digit that can never complete a byte, so it is
		// rejected.
		if ((!acceptPadding && padding != 0) || padding > 2 || input.length() % 4 == 1) {
			throw new IllegalArgumentException("Malformed base64");
		}
		var output = new ByteArrayOutputStream(input.length() * 3 / 4);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < input.length(); i++) {
			int value = digitValue(input.charAt(i), urlSafe);
			if (value < 0) throw new IllegalArgumentException("Malformed base64");
			buffer = (buffer << 6) | value;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				output.write((buffer >> bits) & 0xff);
			}
		}
		// Example: "QQ" gives 12 bits. One byte 0x41 is written and 4 bits remain, and those must
		// be zero for the input to count as canonical.
		if (bits != 0 && (buffer & ((1 << bits) - 1)) != 0) {
			throw new IllegalArgumentException("Non-canonical base64");
		}
		return output.toByteArray();
	}

	static byte[] decodeStandard(String value) {
		String stripped = value.replaceAll("\\s", "");
		if (stripped.isEmpty()) throw new IllegalArgumentException("Missing public key");
		return decodeBase64(stripped, false, true);
	}

	static byte[] decodeUrlSafe(String value) {
		if (value.isEmpty() || value.indexOf('=') >= 0) {
			throw new IllegalArgumentException("Padded or empty base64url");
		}
		return decodeBase64(value, true, false);
	}
}
