package app.update;

/**
 * Receives the number of bytes of an update APK downloaded so far.
 */
interface ProgressListener {
	void onProgress(long downloadedBytes);
}
