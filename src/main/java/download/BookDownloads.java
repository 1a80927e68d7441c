package download;

import android.app.Activity;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.download.DownloadManager;
import org.zenvovel.book.Book;

/**
 * Download state of library books whose file is only in the cloud: whether one can be fetched,
 * is being fetched, or failed the last time.
 */
public final class BookDownloads {
	private static final Set<Long> failed = Collections.synchronizedSet(new HashSet<>());

	private BookDownloads() {
	}

	/** A cloud-only book with a download address that is not being fetched now. */
	public static boolean isDownloadable(android.content.Context context, Book book) {
		return DownloadManager.isDownloadable(book) && !DownloadManager.isDownloading(book);
	}

	public static boolean isDownloading(Book book) {
		return DownloadManager.isDownloading(book);
	}

	public static boolean hasPendingDownload(Book book) {
		return DownloadManager.isDownloading(book);
	}

	/** Tells how far the running download of the book is. */
	public static void showDownload(Activity activity, Book book) {
		final int percent = DownloadManager.getProgress(book);
		final String text = percent >= 0
			? book.getTitle() + ": " + percent + "%"
			: book.getTitle() + "…";
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isDownloadFailed(Book book) {
		return failed.contains(book.getId());
	}

	/** Records how the last download of the book ended. */
	public static void setDownloadFailed(Book book, boolean value) {
		if (value) {
			failed.add(book.getId());
		} else {
			failed.remove(book.getId());
		}
	}
}
