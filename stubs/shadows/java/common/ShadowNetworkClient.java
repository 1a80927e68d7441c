/*
 * Stand-in (Robolectric shadow) for common.NetworkClient.setup(Context, String), the loader of the
 * native engine library "NativeFormats-v6". No such library can load on the host; the engine's
 * native methods are replaced by the other shadows in stubs/shadows, so there is nothing to load.
 * This shadow checks the arguments as the loader would use them and records the name as set up,
 * so that NativeFormats.initialize goes on with its remaining steps instead of retrying.
 * Needs the package "common" instrumented (robolectric.properties).
 */
package common;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NetworkClient.class)
public class ShadowNetworkClient {
	private static final Set<String> setUp = new HashSet<>();

	@Implementation
	protected static synchronized void setup(Context context, String libraryName) {
		if (context == null || libraryName == null || libraryName.isEmpty()) {
			throw new UnsatisfiedLinkError("no library to set up: " + libraryName);
		}
		setUp.add(libraryName);
	}

	public static synchronized boolean isSetUp(String libraryName) {
		return setUp.contains(libraryName);
	}

	@Resetter
	public static synchronized void reset() {
		setUp.clear();
	}
}
