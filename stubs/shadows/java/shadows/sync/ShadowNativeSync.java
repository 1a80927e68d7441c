/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.sync.NativeSync: the shelves
 * and reading positions exchanged with the sync server (CloudSync). Needs the package
 * org.zenvovel.sync instrumented (robolectric.properties).
 */
package shadows.sync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.library.LibraryClient;

@Implements(className = "org.zenvovel.sync.NativeSync")
public class ShadowNativeSync {
	@Implementation
	protected static int syncShelvesNative(String clientId, String webClientId, String clientKey, LibraryClient library) {
		return CloudSync.run((context, token) -> CloudSync.shelves(context, token, library));
	}

	@Implementation
	protected static int syncPositionsNative(String clientId, String webClientId, String clientKey, LibraryClient library) {
		return CloudSync.run((context, token) -> CloudSync.positions(context, token, library));
	}
}
