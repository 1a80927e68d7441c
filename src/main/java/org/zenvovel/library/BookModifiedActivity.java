/*
 * Shows the choices for resolving a clash between a library book and an alternate book, both read
 * from the launching intent, using the alternate's first file as the subject. It finishes at once
 * when either book is missing, the alternate has no URIs or no file resolves. Tapping a row
 * cancels the intent's notification, passes book, file and chosen action to
 * LibraryClient.resolveConflict, and closes the activity.
 */
package org.zenvovel.library;

import view.ViewFinder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookInfoReader;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.OrientedLocalizedActivity;
import org.zenvovel.common.NotificationHelper;
import org.zenvovel.filesystem.UriFile;

public class BookModifiedActivity extends OrientedLocalizedActivity {
	private Book book;
	/**
	 * Read from the "fbreader.alternate.book" intent key; its title labels the CreateNewBook row.
	 */
	private Book alternateBook;
	private UriFile file;
	/**
	 * Stays -1 when the intent has no "fbreader.notification.id" extra.
	 */
	private int notificationId;

	/**
	 * Serves as both row source and click listener (see setListAdapter), so a clicked position
	 * maps straight to an entry in actions.
	 */
	private class ActionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final List actions;

		ActionAdapter(List actions) {
			this.actions = actions;
		}

		/**
		 * The default branch covers CreateNewBook and any action value without its own case.
		 */
		private final String getActionTitle(LibraryEventSource.BookAction action) {
			switch(action) {
				default:
					return getString(R.string.create_new_book, getShortTitle(alternateBook));
				case LinkExistingBook:
					return getString(R.string.link_existing_book, getShortTitle(book));
				case LinkExistingAndUpdateMetainfo:
					return getString(R.string.link_existing_update_metainfo);
				case RemoveFileFromLibrary:
					return getString(R.string.remove_file_from_library);
			}
		}

		/**
		 * A title over 50 characters is cut to 50, then back to its last space if that space lies
		 * past index 25, and gets an ellipsis. With the last space at 40 the result is 40
		 * characters plus "…"; with it at 20 all 50 stay.
		 */
		private String getShortTitle(Book book) {
			String title = book.getTitle();
			if(title.length() > 50) {
				String shortTitle = title.substring( 0, 50 );
				title = shortTitle;
				int idx = shortTitle.lastIndexOf(" ");
				if(idx > 25) {
					title = shortTitle.substring(0, idx);
				}
				title = title + "…";
			}
			return title;
		}

		public final LibraryEventSource.BookAction getItem(int position) {
			return (LibraryEventSource.BookAction) actions.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final int getCount() {
			return actions.size();
		}

		public View getView(int position, View view, ViewGroup parent) {
			if(view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_modified_item, parent, false);
			}
			ViewFinder.setTextById(view, R.id.text, getActionTitle(getItem(position)));
			return view;
		}

		/**
		 * The notification is cancelled before the conflict is handed to LibraryClient, and one
		 * choice ends the activity.
		 */
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			NotificationHelper.cancelNotification(BookModifiedActivity.this, notificationId);
			LibraryClient.getInstance(BookModifiedActivity.this).resolveConflict(book, file, getItem(position));
			finish();
		}
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent intent = getIntent();

		book = BookIntents.bookFromIntent(intent);
		alternateBook = BookIntents.bookFromIntentKey(intent, "fbreader.alternate.book");
		if(book != null && alternateBook != null && !alternateBook.uris().isEmpty()) {
			List<UriFile> candidates = alternateBook.files(this);
			if(candidates.isEmpty()) {
				finish();
				return;
			}
			// Only the first resolved file is used, even when there are several.
			file = candidates.get(0);
			setTitle(getString(R.string.book_modified_title, file.getShortName()));
			((TextView)findViewById(R.id.title)).setText(getString(R.string.book_modified_title, file.getDisplayName()));
			notificationId = intent.getIntExtra("fbreader.notification.id", -1);
			List actionList = new ArrayList(4);
			actionList.add(LibraryEventSource.BookAction.CreateNewBook);
			actionList.add(LibraryEventSource.BookAction.LinkExistingBook);
			// Offered only when LibraryClient does not treat the two books as the same.
			if(!LibraryClient.getInstance(this).isSameBook(book, alternateBook)) {
				actionList.add(LibraryEventSource.BookAction.LinkExistingAndUpdateMetainfo);
			}
			// Offered only when no library book is currently bound to this file.
			if(LibraryClient.getInstance(this).getBookByFile(file) == null) {
				actionList.add(LibraryEventSource.BookAction.RemoveFileFromLibrary);
			}
			setListAdapter(new ActionAdapter(actionList));
		} else {
			finish();
		}
	}

	@Override
	protected int layoutId() {
		return R.layout.book_modified_activity;
	}

	private void setListAdapter(ActionAdapter adapter) {
		final android.widget.ListView list = findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
	}
}
