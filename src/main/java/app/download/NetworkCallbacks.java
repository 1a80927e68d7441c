/*
 * Static progress, start and cancel hooks, each taking the download listener concerned; onProgress
 * also gets the loaded and total counts.
 */
package app.download;

public abstract class NetworkCallbacks {
    public static void onProgress(final DownloadManager.DownloadListener listener, final long loaded, final long total) {

    }

    public static void onStart(final DownloadManager.DownloadListener listener) {
    }

    public static void onCancel(final DownloadManager.DownloadListener listener) {
    }
}
