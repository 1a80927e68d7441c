package org.zenvovel.library.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.download.DownloadManager;
import download.BookDownloads;
import org.zenvovel.book.Book;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.ErrorResponse;

/** Helpers of the shelf grid: covers, cloud state, label names, the shelf's loading thread. */
final class ShelfUtil {
	/** Loads shelf pages off the UI thread, one after another. */
	static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

	private static final String CUSTOM_LABEL_PREFIX = "custom_";

	private ShelfUtil() {
	}

	static void loadCover(LibraryActivity activity, Book book, BookCovers2.BitmapCallback callback) {
		BookCovers2.loadCover(activity, book, callback);
	}

	static void setPlaceholder(ImageView view, int color) {
		view.setImageDrawable(new ColorDrawable(color));
	}

	static boolean isCloudOnly(Book book) {
		return DownloadManager.isCloudOnly(book);
	}

	/** The name the user gave a custom label (the label without its prefix). */
	static String labelTitle(String label) {
		return label != null && label.startsWith(CUSTOM_LABEL_PREFIX)
			? label.substring(CUSTOM_LABEL_PREFIX.length())
			: label;
	}

	/** Fetches the cloud copy of the book, remembering whether the download failed. */
	static void startDownload(LibraryActivity activity, Book book) {
		BookDownloads.setDownloadFailed(book, false);
		DownloadManager.startBookDownload(activity.getApplicationContext(), book, new DownloadManager.DownloadListener() {
			@Override
			public void onSuccess(Book downloaded, RegularFile file) {
				BookDownloads.setDownloadFailed(book, false);
			}

			@Override
			public void onFailure(ErrorResponse error) {
				BookDownloads.setDownloadFailed(book, true);
			}
		});
	}

	/**
	 * Lays the covers side by side, each overlapping the previous one, at the height of the first;
	 * null covers are left out. Null when there is none.
	 */
	static Bitmap combineCovers(Bitmap[] covers) {
		final List<Bitmap> present = new ArrayList<>();
		for (Bitmap cover : covers) {
			if (cover != null) {
				present.add(cover);
			}
		}
		if (present.isEmpty()) {
			return null;
		}
		if (present.size() == 1) {
			return present.get(0);
		}
		final int height = present.get(0).getHeight();
		final int width = present.get(0).getWidth();
		final int step = width / 3;
		final Bitmap result = Bitmap.createBitmap(width + step * (present.size() - 1), height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		for (int i = present.size() - 1; i >= 0; i--) {
			final Bitmap cover = present.get(i);
			canvas.drawBitmap(cover, null, new Rect(step * i, 0, step * i + width, height), null);
		}
		return result;
	}
}
