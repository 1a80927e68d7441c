package org.zenvovel.sync;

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
}
