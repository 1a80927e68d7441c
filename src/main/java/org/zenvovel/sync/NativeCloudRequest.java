package org.zenvovel.sync;

import android.content.Context;

import java.util.Map;

import cloud.AuthConfig;

import org.zenvovel.network.auth.NativeCloudAuthorization;

/**
 * What the native cloud sync calls share: the client ids they sign in with (the same as
 * NativeCloudDownload's) and the error they end with.
 */
abstract class NativeCloudRequest {
	static final String CLIENT_ID = "BgEaJHoG56";
	static final String CLIENT_KEY = "4cXJOUF4tzfK6xsGDbsXamND3HViEalTqFXrIjrW082S3XMUMuSayyVG";

	/**
	 * A native sync call that failed. code is the native result: 1 means the server refused the
	 * account (sync waits for a new authorization), any other value a failure worth a retry.
	 */
	static final class RequestException extends Exception {
		final int code;

		RequestException(int code, String operation) {
			super(operation + " failed with native code " + code);
			this.code = code;
		}
	}

	/**
	 * Native results: 0 means done; any other code becomes a RequestException.
	 */
	static void check(int code, String operation) throws RequestException {
		if (code != 0) {
			throw new RequestException(code, operation);
		}
	}

	/**
	 * POSTs the form parameters to the cloud server's path (relative to the server) as the signed-in
	 * account; with authorized false the request goes without the account's token.
	 */
	static void post(Context context, String path, Map<String, String> params, boolean authorized) throws RequestException {
		NativeCloudAuthorization.ensureInitialized(context);
		final String[] pairs = new String[2 * params.size()];
		int index = 0;
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs[index++] = param.getKey();
			pairs[index++] = param.getValue();
		}
		check(postNative(CLIENT_ID, AuthConfig.SERVER_CLIENT_ID, CLIENT_KEY, path, pairs, authorized), "POST " + path);
	}

	private static native int postNative(String clientId, String webClientId, String clientKey, String path, String[] params, boolean authorized);
}
