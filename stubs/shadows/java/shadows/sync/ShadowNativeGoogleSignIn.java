/*
 * Stand-in (Robolectric shadow) for the native methods of
 * org.zenvovel.network.auth.NativeGoogleSignIn, through which Google sign-in answers the engine's
 * request (ShadowNativeCloudAuthorization): a token signs in at the sync server with it, an error
 * fails the request, a cancel cancels it. Play services are not present here, so the code's own
 * check reports Google sign-in unavailable and these are reached only if a test makes it available.
 */
package shadows.sync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.network.auth.NativeGoogleSignIn;

@Implements(NativeGoogleSignIn.class)
public class ShadowNativeGoogleSignIn {
	@Implementation
	protected static void initializeNative() {
	}

	@Implementation
	protected static void errorNative(long requestId, String error) {
		final NativeCloudAuthorization.Callback callback = ShadowNativeCloudAuthorization.pendingGoogle.remove(requestId);
		if (callback != null) {
			callback.onFailure(new ErrorResponse(0, 0, error, null));
		}
	}

	@Implementation
	protected static void cancel(long requestId) {
		final NativeCloudAuthorization.Callback callback = ShadowNativeCloudAuthorization.pendingGoogle.remove(requestId);
		if (callback != null) {
			callback.onCancelled(null);
		}
	}

	@Implementation
	protected static void tokenReceivedNative(long requestId, String idToken, String authCode) {
		final NativeCloudAuthorization.Callback callback = ShadowNativeCloudAuthorization.pendingGoogle.remove(requestId);
		if (callback != null) {
			ShadowNativeCloudAuthorization.ENGINE.execute(() -> ShadowNativeCloudAuthorization.signIn(
				"google_id_token=" + android.net.Uri.encode(idToken) + "&code=" + android.net.Uri.encode(authCode == null ? "" : authCode),
				callback
			));
		}
	}
}
