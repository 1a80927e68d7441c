package org.zenvovel.sync;

import android.content.Context;

import cloud.AuthConfig;

import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

/**
 * Syncs the bookmarks of the library with the cloud account: the native side exchanges them with
 * the server and reads and writes them through the library.
 */
abstract class BookmarkSync {
	static void syncBookmarks(Context context, LibraryClient library) throws NativeCloudRequest.RequestException {
		NativeCloudAuthorization.ensureInitialized(context);
		NativeCloudRequest.check(
			syncBookmarksNative(NativeCloudRequest.CLIENT_ID, AuthConfig.SERVER_CLIENT_ID, NativeCloudRequest.CLIENT_KEY, library),
			"bookmarks sync"
		);
	}

	private static native int syncBookmarksNative(String clientId, String webClientId, String clientKey, LibraryClient library);
}
