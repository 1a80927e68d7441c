/*
 * Stand-in (Robolectric shadow) for the native method of org.zenvovel.sync.BookmarkSync: the
 * bookmarks exchanged with the sync server (CloudSync).
 */
package shadows.sync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.library.LibraryClient;

@Implements(className = "org.zenvovel.sync.BookmarkSync")
public class ShadowBookmarkSync {
	@Implementation
	protected static int syncBookmarksNative(String clientId, String webClientId, String clientKey, LibraryClient library) {
		return CloudSync.run((context, token) -> CloudSync.bookmarks(context, token, library));
	}
}
