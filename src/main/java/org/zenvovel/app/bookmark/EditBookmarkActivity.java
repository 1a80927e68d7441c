package org.zenvovel.app.bookmark;

import android.os.Bundle;

import app.zalnemex.R;

import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.common.BaseActivity;

/**
 * Edits the bookmark of the intent (route EDIT_BOOKMARK): its text (EditBookmarkFragment) above
 * the list of highlighting styles to pick from (BookmarkListFragment). Without a bookmark the
 * screen closes.
 */
public final class EditBookmarkActivity extends BaseActivity {
	Bookmark bookmark;

	@Override
	protected int layoutId() {
		return R.layout.bookmark_edit_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which re-attaches the fragments after a restore.
		bookmark = BookIntents.bookmarkFromIntent(getIntent());
		super.onCreate(savedInstanceState);
		if (bookmark == null) {
			finish();
			return;
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.bookmark_text_container, new EditBookmarkFragment())
					.add(R.id.bookmark_styles_container, new BookmarkListFragment())
					.commit();
		}
	}
}
