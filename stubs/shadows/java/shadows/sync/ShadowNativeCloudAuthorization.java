/*
 * Stand-in (Robolectric shadow) for the native methods of
 * org.zenvovel.network.auth.NativeCloudAuthorization, the cloud account's sign-in. As the engine
 * does, connect first offers Google sign-in (NativeGoogleSignIn.signIn, silent); when the code's
 * own check finds it unavailable, it signs in the local account of the sync server
 * (POST sync/signin, see localserver.SyncService) and hands its token to the callback, on the
 * engine's own thread. No web sign-in flow is started, so none is ever pending.
 * Needs the package org.zenvovel.network.auth instrumented (robolectric.properties).
 */
package shadows.sync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.network.auth.NativeCloudAuthorization;
import org.zenvovel.network.auth.NativeGoogleSignIn;

@Implements(NativeCloudAuthorization.class)
public class ShadowNativeCloudAuthorization {
	static final ExecutorService ENGINE = Executors.newCachedThreadPool(r -> {
		final Thread thread = new Thread(r, "native-cloud");
		thread.setDaemon(true);
		return thread;
	});
	private static final AtomicLong nextRequest = new AtomicLong(1);
	/** Google sign-in requests waiting for NativeGoogleSignIn's answer. */
	static final Map<Long, NativeCloudAuthorization.Callback> pendingGoogle = new ConcurrentHashMap<>();

	@Implementation
	protected static void initializeNative() {
	}

	@Implementation
	protected static void connectNative(String nativeClientId, String webClientId, String clientKey, NativeCloudAuthorization.Callback callback) {
		ENGINE.execute(() -> {
			final long requestId = nextRequest.getAndIncrement();
			pendingGoogle.put(requestId, callback);
			if (googleSignIn(requestId, webClientId)) {
				return;
			}
			pendingGoogle.remove(requestId);
			signIn("client_id=" + nativeClientId, callback);
		});
	}

	/** Signs in at the sync server with the form given; the token goes to the callback. */
	static void signIn(String form, NativeCloudAuthorization.Callback callback) {
		final String token;
		try {
			token = CloudHttp.text("POST", "sync/signin", null, form).trim();
		} catch (CloudHttp.Failure failure) {
			callback.onFailure(new ErrorResponse(failure.code, failure.httpCode, failure.getMessage(), failure.url));
			return;
		}
		callback.onSuccess(token);
	}

	private static boolean googleSignIn(long requestId, String serverClientId) {
		try {
			final Method signIn = NativeGoogleSignIn.class.getDeclaredMethod("signIn", long.class, String.class, boolean.class);
			signIn.setAccessible(true);
			return (Boolean) signIn.invoke(null, requestId, serverClientId, true);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	@Implementation
	protected static void disconnectNative() {
		pendingGoogle.clear();
	}

	@Implementation
	protected static boolean handleWebAuthenticationNative(String url, String salt, String claimTokenUrl, String clientKey) {
		return false;
	}
}
