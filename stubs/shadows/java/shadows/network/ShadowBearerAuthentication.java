/*
 * Stand-in (Robolectric shadow) for the native methods of
 * org.zenvovel.nativelib.network.BearerAuthentication, the engine's side of a catalog sign-in by
 * the OAuth 2.0 device authorization grant (RFC 8628). It reads the catalog's authentication
 * document, starts the Java flow (startDeviceAuthorization), POSTs the device-code and token
 * requests the flow asks for and hands the answers back (deviceAuthorizationResponse); the tokens
 * it is given at the end sign the catalog's session in. QR codes are encoded with ZXing.
 * Needs the package org.zenvovel.nativelib instrumented (robolectric.properties).
 */
package shadows.network;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.nativelib.network.BearerAuthentication;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;

/**
 * signIn runs on an HttpEngine worker. It takes the authentication document from the given
 * address, or else the one the session kept, or else the one a 401 from the root catalog leaves
 * there, and it fails with "Authentication is not supported" when the document has no device-code
 * method. The pending sign-in is registered as an Opds handle and passed to the Java flow. The
 * device-code and token requests look up that handle and POST through post, which hands the body,
 * status and Content-Type, or the failure, back by reflection. Completion releases the handle,
 * stores the tokens, reads the profile and then notifies the callback and the profile listeners.
 */
@Implements(value = BearerAuthentication.class, isInAndroidSdk = false)
public class ShadowBearerAuthentication {
	static final String DEVICE_CODE = "urn:ietf:params:oauth:grant-type:device_code";

	/** One sign-in of a catalog session, waiting for the Java flow to finish. */
	private static final class SignIn {
		final Opds.Session session;
		final JSONObject document;
		final Catalog.Callback callback;
		final String clientId;

		SignIn(Opds.Session session, JSONObject document, Catalog.Callback callback, String clientId) {
			this.session = session;
			this.document = document;
			this.callback = callback;
			this.clientId = clientId;
		}
	}

	private static Object callJava(String name, Object... args) {
		for (Method method : BearerAuthentication.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(null, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Signs the session in through the authentication document at url (or the one its catalog answered 401 with). */
	static void signIn(Opds.Session session, String url, Catalog.Callback callback) {
		HttpEngine.WORKERS.execute(() -> {
			try {
				JSONObject document = url != null ? ShadowNativeBridge.fetchJson(session, url, Opds.AUTH_DOCUMENT) : session.authDocument;
				if (document == null) {
					try {
						ShadowNativeBridge.fetchJson(session, session.root, Opds.FEED);
					} catch (ShadowNativeBridge.Refused ignored) {
					}
					document = session.authDocument;
				}
				final JSONObject method = document != null ? deviceMethod(document) : null;
				if (method == null) {
					callback.onFailure(new ErrorResponse(0, 0, "Authentication is not supported", session.root));
					return;
				}
				session.authDocument = document;
				final String base = url != null ? url : session.root;
				final JSONObject properties = method.optJSONObject("properties");
				final String clientId = properties != null ? properties.optString("client_id", "") : "";
				final String scope = properties != null ? properties.optString("scope", "") : "";
				final long id = Opds.register(new SignIn(session, document, callback, clientId));
				callJava("startDeviceAuthorization", id, clientId,
						orEmpty(ShadowNativeBridge.linkOf(method, "verification", base)),
						orEmpty(ShadowNativeBridge.linkOf(method, "token", base)),
						orEmpty(ShadowNativeBridge.linkOf(method, "device_authorization", base)), scope);
			} catch (ShadowNativeBridge.Refused refused) {
				callback.onFailure(refused.error);
			}
		});
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	private static JSONObject deviceMethod(JSONObject document) {
		final JSONArray methods = document.optJSONArray("authentication");
		for (int i = 0; methods != null && i < methods.length(); i++) {
			final JSONObject method = methods.optJSONObject(i);
			if (method != null && DEVICE_CODE.equals(method.optString("type"))) {
				return method;
			}
		}
		return null;
	}

	private static void post(long id, String url, String[] form) {
		final SignIn signIn = Opds.get(id, SignIn.class);
		HttpEngine.WORKERS.execute(() -> {
			try {
				final HttpEngine.Response response = HttpEngine.request(url,
						new String[] { "Accept", "application/json" }, form, 64 * 1024, null);
				callJava("deviceAuthorizationResponse", id, new String(response.body, StandardCharsets.UTF_8),
						response.status, orEmpty(response.header("Content-Type")), null);
			} catch (HttpEngine.Failure failure) {
				callJava("deviceAuthorizationResponse", id, "", 0, "", ShadowNativeBridge.error(failure));
			}
		});
	}

	@Implementation
	protected static void initializeNative() {
	}

	@Implementation
	protected static void cancelNative() {
	}

	@Implementation
	protected static boolean handleUrlNative(String url) {
		return false;
	}

	@Implementation
	protected static void authenticationMethodSelectedNative(long nativeObjectId, int methodIndex) {
	}

	@Implementation
	protected static int[] qrCodeNative(String url) {
		try {
			final BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0,
					Collections.singletonMap(EncodeHintType.MARGIN, 0));
			final int size = matrix.getWidth();
			final int[] modules = new int[size * size + 1];
			modules[0] = size;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					modules[1 + y * size + x] = matrix.get(x, y) ? 1 : 0;
				}
			}
			return modules;
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static void requestDeviceCodeNative(long nativeId, String clientId, String deviceEndpoint, String scope, String appName) {
		post(nativeId, deviceEndpoint, new String[] { "client_id", clientId, "scope", scope });
	}

	@Implementation
	protected static void pollDeviceTokenNative(long nativeId, String tokenEndpoint, String deviceEndpoint, String deviceCode) {
		post(nativeId, tokenEndpoint, new String[] {
			"grant_type", DEVICE_CODE, "device_code", deviceCode, "client_id", Opds.get(nativeId, SignIn.class).clientId });
	}

	@Implementation
	protected static void deviceAuthorizationCompletedNative(long nativeId, String accessToken, String refreshToken, ErrorResponse error) {
		final SignIn signIn = Opds.get(nativeId, SignIn.class);
		Opds.release(nativeId);
		if (error != null || accessToken == null || accessToken.isEmpty()) {
			signIn.callback.onFailure(error != null ? error : new ErrorResponse(0, 0, "Authentication cancelled", signIn.session.root));
			return;
		}
		final Opds.Session session = signIn.session;
		HttpEngine.WORKERS.execute(() -> {
			session.accessToken = accessToken;
			session.refreshToken = refreshToken;
			session.authDocumentId = signIn.document.optString("id", session.root);
			try {
				final JSONObject profile = ShadowNativeBridge.profile(session);
				session.userId = profile.optString("identifier", null);
				session.userName = profile.optString("name", null);
			} catch (ShadowNativeBridge.Refused ignored) {
				session.userId = null;
			}
			signIn.callback.onSuccess();
			ShadowNativeBridge.notifyProfile(session, true);
		});
	}
}
