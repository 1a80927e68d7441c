/*
 * Lists one book's bookmarks, each drawn with a colour swatch from its highlighting style, its
 * text and an index. startListening subscribes to library events and starts a load on a background
 * thread. The load pages through the bookmarks, sorts them with the navigator's comparison and
 * gathers the styles by id. It then hands both back to the UI thread, where publishResults swaps
 * them into the adapter. loadToken ties each load to the moment it started, so only the newest
 * load is shown and nothing is shown after stopListening.
 */
package app.actions;

import util.ViewFinder;
import util.ColorUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.data.LibraryUtils;


import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.md.color.ColorView;

final class BookmarkListAdapter extends BaseAdapter implements LibraryEventSource.Listener {
	private final android.app.Activity activity;
	private final Book book;
	private final ReaderActivityBase.BookmarkNavigator listener;
	private final List items;
	private final Map stylesByKey;
	private boolean attached;
	/**
	 * Raised by every reload and by stopListening, so a load whose captured value no longer
	 * matches is stale.
	 */
	private int loadToken;

	BookmarkListAdapter(android.app.Activity activity, Book book, ReaderActivityBase.BookmarkNavigator listener) {
		this.items = new ArrayList();
		this.stylesByKey = new HashMap();
		this.activity = activity;
		this.book = book;
		this.listener = listener;
	}

	// Results from an outdated load (or after detaching) are ignored
	private void publishResults(int token, List bookmarks, Map styles) {
		if (!attached || token != loadToken) return;
		items.clear();
		items.addAll(bookmarks);
		stylesByKey.clear();
		stylesByKey.putAll(styles);
		notifyDataSetChanged();
	}

	private void loadBookmarks(int token) {
		LibraryClient client = LibraryClient.getInstance(activity);
		List bookmarks = new ArrayList();
		BookmarkQuery query = new BookmarkQuery(book, 50);
		// Fetch page by page until an empty page is returned
		while (true) {
			List page = client.listBookmarksWithPositions(query);
			// Pages are appended in the order they arrive; sorting happens once, after the last
			// page.
			if (page.isEmpty()) break;
			bookmarks.addAll(page);
			query = query.next();
		}
		// Sorting runs on the loading thread, so getView never sees an unsorted list.
		bookmarks.sort((Comparator<Bookmark>) (left, right) -> listener.compareBookmarks(left, right));
		Map styles = new HashMap();
		for (HighlightingStyle style : (List<HighlightingStyle>) client.listHighlightingStyles()) {
			styles.put(style.styleId, style);
		}
		// items and stylesByKey are only changed on the UI thread, where getView reads them, so
		// the results are posted there rather than applied here.
		activity.runOnUiThread(() -> publishResults(token, bookmarks, styles));
	}

	private void reload() {
		// Pre-increment gives each load a new value. If loads 1 and 2 overlap, only load 2 matches
		// loadToken when it posts; load 1 is dropped whichever finishes first.
		final int token = ++loadToken;
		new Thread(() -> loadBookmarks(token)).start();
	}

	private static void applyStyle(ColorView view, HighlightingStyle style) {
		Integer color = null;
		// A missing style or an invalid background colour both give a crossed-out swatch with
		// colour 0 instead of a fill.
		if (style != null && ColorUtils.isValid(style.background)) {
			color = (int) style.background;
		}
		if (color != null) {
			view.setCrossed(false);
			view.setBackgroundColor(color);
		} else {
			view.setCrossed(true);
			view.setBackgroundColor(0);
		}
	}

	@Override
	public Bookmark getItem(int position) {
		return (Bookmark) items.get(position);
	}

	void openBookmark(int position) {
		Bookmark bookmark = getItem(position);
		// touch() runs before saveBookmark, so the saved record includes whatever touch changes,
		// and the navigator is told last.
		bookmark.touch();
		LibraryClient.getInstance(activity).saveBookmark(bookmark);
		listener.select(bookmark);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused, and a row is inflated only when no convertView is given.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.bookmarkItem, parent, false);
		}
		Bookmark bookmark = getItem(position);
		// A style id missing from stylesByKey yields null, which applyStyle draws as crossed out.
		applyStyle((ColorView) ViewFinder.find(view, ViewIds.bookmarkColor), (HighlightingStyle) stylesByKey.get(bookmark.getStyleId()));
		((TextView) ViewFinder.find(view, ViewIds.bookmarkText)).setText(bookmark.getText());
		((TextView) ViewFinder.find(view, ViewIds.bookmarkIndex)).setText(listener.indexOf(bookmark) > 0 ? String.valueOf(listener.indexOf(bookmark)) : "");
		return view;
	}

	void startListening() {
		attached = true;
		LibraryClient.getInstance(activity).addListener(this);
		reload();
	}

	void stopListening() {
		attached = false;
		// Raising the token here also drops a load still running when listening stops.
		loadToken++;
		LibraryClient.getInstance(activity).removeListener(this);
	}

	@Override
	public void onBuildProgress(int progress, int total) {
		LibraryUtils.notifyProgress(this, progress, total);
	}

	@Override
	public void onBuildEvent(LibraryEventSource.BuildStatus status) {
	}

	@Override
	public void onBookEvent(BookEvent event) {
		switch (event.type) {
			case BookmarksUpdated:
				Book eventBook = (Book) event.getBook();
				// Only updates for this book, matched by id, trigger a reload; events without a
				// book are ignored.
				if (eventBook == null || eventBook.getId() != book.getId()) break;
				reload();
				break;
			case BookmarkStyleChanged:
				// Style changes reload for any book, since the swatch colours come from the shared
				// style list.
				reload();
				break;
			default:
				break;
		}
	}
}
