/*
 * Builds the JSON feedback body with hand-written escaping, and produces the random hex nonce and
 * the hex HMAC-SHA256 signature that the client sends as headers. The signature covers the method,
 * path, timestamp, nonce and the SHA-256 of the exact body bytes. The body must therefore be
 * signed after serialization and sent byte for byte unchanged.
 */
package app.update;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract class FeedbackRequestCodec {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * A null value is written as an empty JSON string. A comma precedes every field but the first.
	 */
	private static void appendJsonField(
		StringBuilder body,
		String name,
		String value,
		boolean first
	) {
		if (!first) body.append(',');
		appendJsonString(body, name);
		body.append(':');
		appendJsonString(body, value == null ? "" : value);
	}

	private static void appendJsonString(StringBuilder output, String value) {
		output.append('"');
		for (int i = 0; i < value.length(); ++i) {
			char character = value.charAt(i);
			switch (character) {
				case '"':
					output.append("\\\"");
					break;
				case '\\':
					output.append("\\\\");
					break;
				case '\b':
					output.append("\\b");
					break;
				case '\f':
					output.append("\\f");
					break;
				case '\n':
					output.append("\\n");
					break;
				case '\r':
					output.append("\\r");
					break;
				case '\t':
					output.append("\\t");
					break;
				default:
					if (character < 32) {
						output.append("\\u00");
						output.append(HEX_DIGITS[(character >> 4) & 0x0f]);
						output.append(HEX_DIGITS[character & 0x0f]);
					} else {
						output.append(character);
					}
					break;
			}
		}
		output.append('"');
	}

	static byte[] buildFeedbackJson(
		String message,
		String email,
		String appVersion,
		String deviceModel,
		String osVersion
	) {
		// message must be non-null because its length sizes the buffer. The fields are always
		// emitted in this fixed order.
		StringBuilder body = new StringBuilder(message.length() + 160);
		body.append('{');
		appendJsonField(body, "message", message, true);
		appendJsonField(body, "email", email, false);
		appendJsonField(body, "app_version", appVersion, false);
		appendJsonField(body, "device", deviceModel, false);
		appendJsonField(body, "os_version", osVersion, false);
		body.append('}');
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Accepts exactly 64 lowercase hex characters and turns each pair into one of 32 bytes. "a0"
	 * becomes (byte) 160, which is -96. Uppercase input is rejected.
	 */
	private static byte[] parseSecret(String configuredSecret) throws GeneralSecurityException {
		if (configuredSecret == null ||
			!configuredSecret.matches("[0-9a-f]{64}")) {
			throw new GeneralSecurityException("Feedback API secret is not configured");
		}

		byte[] secret = new byte[32];
		for (int i = 0; i < secret.length; ++i) {
			int start = i * 2;
			secret[i] = (byte) Integer.parseInt(
				configuredSecret.substring(start, start + 2),
				16
			);
		}
		return secret;
	}

	/**
	 * Masking with 0xff keeps negative bytes right: -96 becomes 160 and is written "a0". Output is
	 * lowercase, two characters per byte.
	 */
	private static String toHex(byte[] bytes) {
		char[] output = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			int value = bytes[i] & 0xff;
			output[i * 2] = HEX_DIGITS[value >>> 4];
			output[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
		}
		return new String(output);
	}

	/**
	 * 16 random bytes give the 32 lowercase hex characters that signRequest requires.
	 */
	static String newNonce(SecureRandom random) {
		byte[] nonceBytes = new byte[16];
		random.nextBytes(nonceBytes);
		return toHex(nonceBytes);
	}

	static String signRequest(
		String configuredSecret,
		long timestamp,
		String nonce,
		byte[] body
	) throws GeneralSecurityException {
		byte[] secret = parseSecret(configuredSecret);
		if (nonce == null || !nonce.matches("[0-9a-f]{32}")) {
			throw new GeneralSecurityException("Invalid feedback request nonce");
		}

		String bodySha256 = toHex(
			MessageDigest.getInstance("SHA-256").digest(body)
		);
		// Lines are joined with \n and have no trailing newline. The path must match the one the
		// client posts to, or the signature covers a different request.
		String plaintext = "POST\n" +
			"/api/v1/feedback\n" +
			timestamp + "\n" +
			nonce + "\n" +
			bodySha256;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		return toHex(mac.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
	}
}
