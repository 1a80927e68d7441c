package app.actions;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Map;

import app.zalnemex.R;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.common.BaseActivity;

import routes.ActivityRoute;
import toc.TocResult;

/**
 * The bookmark list of the book in the intent (route BOOKMARKS), opened by the reader when there
 * is no side panel. Bookmarks are in the order of their pages (the page map of bookmark uid to
 * page index that the reader sends) and show that page; a tap opens the book at the bookmark
 * through the launcher, a long tap opens the bookmark's editor (route EDIT_BOOKMARK).
 */
public final class BookmarksActivity extends BaseActivity implements ReaderActivityBase.BookmarkNavigator {
	private Book book;
	private Map pageMap;
	private BookmarkListAdapter adapter;

	@Override
	protected int layoutId() {
		return R.layout.reader_list_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringRes.bookmarksTitle);
		book = BookIntents.bookFromIntent(getIntent());
		if (book == null) {
			finish();
			return;
		}
		pageMap = (Map) getIntent().getSerializableExtra(String.valueOf(TocResult.Extra.page_map));
		final ListView listView = (ListView) findViewById(android.R.id.list);
		adapter = new BookmarkListAdapter(this, book, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> adapter.openBookmark(position));
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			final Intent intent = ActivityRoute.EDIT_BOOKMARK.createIntent(this);
			BookIntents.putBookmarkInIntent(intent, adapter.getItem(position));
			startActivity(intent);
			return true;
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.startListening();
		}
	}

	@Override
	protected void onStop() {
		if (adapter != null) {
			adapter.stopListening();
		}
		super.onStop();
	}

	@Override
	public int indexOf(Bookmark bookmark) {
		final Object index = pageMap != null ? pageMap.get(bookmark.uid) : null;
		return index instanceof Integer ? (Integer) index : -1;
	}

	@Override
	public int compareBookmarks(Bookmark bookmark1, Bookmark bookmark2) {
		final int byPage = Integer.compare(indexOf(bookmark1), indexOf(bookmark2));
		return byPage != 0 ? byPage : bookmark1.compareTo(bookmark2);
	}

	@Override
	public boolean hasState() {
		return false;
	}

	@Override
	public void select(Bookmark bookmark) {
		final Intent intent = ActivityRoute.VIEW.createIntent(this);
		BookIntents.putBookInIntent(intent, book);
		BookIntents.putBookmarkInIntent(intent, bookmark);
		startActivity(intent);
		finish();
	}

	@Override
	public void clearState() {
	}
}
