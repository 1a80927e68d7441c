package org.zenvovel.sync;

import android.content.Context;

import cloud.AuthConfig;

import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

/**
 * Syncs the shelves and the reading positions of the library with the cloud account: the native
 * side exchanges them with the server and reads and writes them through the library.
 */
abstract class NativeSync {
	static void syncShelves(Context context, LibraryClient library) throws NativeCloudRequest.RequestException {
		NativeCloudAuthorization.ensureInitialized(context);
		NativeCloudRequest.check(
			syncShelvesNative(NativeCloudRequest.CLIENT_ID, AuthConfig.SERVER_CLIENT_ID, NativeCloudRequest.CLIENT_KEY, library),
			"shelves sync"
		);
	}

	static void syncPositions(Context context, LibraryClient library) throws NativeCloudRequest.RequestException {
		NativeCloudAuthorization.ensureInitialized(context);
		NativeCloudRequest.check(
			syncPositionsNative(NativeCloudRequest.CLIENT_ID, AuthConfig.SERVER_CLIENT_ID, NativeCloudRequest.CLIENT_KEY, library),
			"positions sync"
		);
	}

	private static native int syncShelvesNative(String clientId, String webClientId, String clientKey, LibraryClient library);

	private static native int syncPositionsNative(String clientId, String webClientId, String clientKey, LibraryClient library);
}
