package stats;

import android.content.Context;
import android.content.SharedPreferences;

import org.zenvovel.book.Book;

import app.reader.ui.ReaderView;

/**
 * Reading time per book. Each call marks the end of a reading stretch (a page turn): the time
 * since the previous mark is added to the open book's total, unless the reader was idle longer
 * than a few minutes.
 */
public final class ReadStats {
	private static final long MAX_STRETCH_MS = 5 * 60 * 1000;
	private static long lastMark;
	private static long lastBookId = -1;

	private ReadStats() {
	}

	public static synchronized void pause(ReaderView view) {
		final Book book = view.getBook();
		final long now = System.currentTimeMillis();
		if (book == null) {
			lastMark = 0;
			return;
		}
		if (book.getId() == lastBookId && lastMark != 0 && now - lastMark <= MAX_STRETCH_MS) {
			final SharedPreferences prefs = view.getContext().getSharedPreferences("read_stats", Context.MODE_PRIVATE);
			final String key = "time_" + book.getId();
			prefs.edit().putLong(key, prefs.getLong(key, 0) + (now - lastMark)).apply();
		}
		lastBookId = book.getId();
		lastMark = now;
	}
}
