package common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the native engine (formats, archives and the network layer) before its first use.
 */
public abstract class NetworkClient {
	private static final Set<String> myLoaded = new HashSet<>();

	/**
	 * Loads the named native library once per process: from the application's native library
	 * folder when it is there, else through the system's library path. Throws UnsatisfiedLinkError
	 * when it can be found in neither, so the caller can retry.
	 */
	public static synchronized void setup(Context context, String libraryName) {
		if (myLoaded.contains(libraryName)) {
			return;
		}
		final ApplicationInfo info = context.getApplicationInfo();
		final File file = info != null && info.nativeLibraryDir != null
			? new File(info.nativeLibraryDir, System.mapLibraryName(libraryName))
			: null;
		if (file != null && file.isFile()) {
			System.load(file.getAbsolutePath());
		} else {
			System.loadLibrary(libraryName);
		}
		myLoaded.add(libraryName);
	}
}
