package org.zenvovel.sync;

import android.content.Context;

import cloud.AuthConfig;

import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

/**
 * One pass of the cloud library sync: the native side compares the library with the cloud
 * account's book list, uploads one batch of books, and records the cloud copies in the library.
 */
abstract class NativeCloudLibrarySync {
	/**
	 * 0 when the library is in sync, 4 when more upload batches are waiting, 1 when the server
	 * refused the account; any other code is a failure worth a retry.
	 */
	static int sync(Context context) {
		NativeCloudAuthorization.ensureInitialized(context);
		return syncNative(
			NativeCloudRequest.CLIENT_ID,
			AuthConfig.SERVER_CLIENT_ID,
			NativeCloudRequest.CLIENT_KEY,
			LibraryClient.getInstance(context)
		);
	}

	private static native int syncNative(String clientId, String webClientId, String clientKey, LibraryClient library);
}
