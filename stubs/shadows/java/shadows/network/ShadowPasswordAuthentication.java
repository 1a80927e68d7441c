/*
 * Stand-in (Robolectric shadow) for the native methods of
 * org.zenvovel.nativelib.network.PasswordAuthentication, the engine's side of HTTP Basic prompts:
 * a catalog answering 401 with a Basic challenge is asked for credentials through the Java side
 * (requestCredentials), and the credentials entered there come back here (credentialsEnteredNative).
 * Needs the package org.zenvovel.nativelib instrumented (robolectric.properties).
 */
package shadows.network;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.nativelib.network.PasswordAuthentication;

@Implements(value = PasswordAuthentication.class, isInAndroidSdk = false)
public class ShadowPasswordAuthentication {
	private static final Map<Long, CompletableFuture<String[]>> PENDING = new ConcurrentHashMap<>();

	/** Asks the Java side for credentials and waits for them (null: cancelled); runs on an engine worker. */
	static String[] askCredentials(String url, String realm, String reason) {
		final long id = Opds.register(PENDING);
		final CompletableFuture<String[]> answer = new CompletableFuture<>();
		PENDING.put(id, answer);
		try {
			for (Method method : PasswordAuthentication.class.getDeclaredMethods()) {
				if (method.getName().equals("requestCredentials")) {
					method.setAccessible(true);
					method.invoke(null, id, url, realm, "", "", reason);
				}
			}
			final String[] result = answer.get(5, TimeUnit.MINUTES);
			return result[0] != null ? result : null;
		} catch (Exception e) {
			return null;
		} finally {
			PENDING.remove(id);
			Opds.release(id);
		}
	}

	@Implementation
	protected static void initializeNative() {
	}

	@Implementation
	protected static void credentialsEnteredNative(long requestId, String userName, String password) {
		final CompletableFuture<String[]> answer = PENDING.get(requestId);
		if (answer != null) {
			answer.complete(new String[] { userName, password });
		}
	}
}
