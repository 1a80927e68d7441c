package events;

import org.zenvovel.library.LibraryEventSource;

/** Default library-listener callbacks for listeners that do not follow a scan's progress. */
public final class LibraryListenerDefaults {
	private LibraryListenerDefaults() {
	}

	/** Scan progress changes nothing on its own: the books it adds arrive as book events. */
	public static void onBuildProgress(LibraryEventSource.Listener listener, int processed, int total) {
	}
}
