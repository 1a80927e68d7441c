/*
 * Adds or strips a fixed 'server-response:' prefix. Extraction returns null for null or unprefixed
 * input.
 */
package org.zenvovel.sync;

public abstract class ServerResponseCodec {
	public static String extractServerResponse(String encoded) {
		return encoded != null && encoded.startsWith("server-response:")
			? encoded.substring("server-response:".length())
			: null;
	}

	public static String wrapServerResponse(String response) {
		return "server-response:" + response;
	}
}
