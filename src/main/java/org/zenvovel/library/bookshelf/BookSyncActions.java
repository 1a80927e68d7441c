/*
 * Decides whether books can be synced and asks the user what to do, for one book or a selection.
 * syncState derives two facts per book: whether its local files may be removed, and whether it has
 * a sync key, which counts as being linked. The confirm methods turn those facts into either a
 * single question or a two-option checklist. OK sends every choice through applyChange, which
 * deletes local files or removes the book, and may broadcast a cloud deletion. A book with neither
 * fact produces no dialog.
 */
package org.zenvovel.library.bookshelf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.theme.ThemeButtons;

abstract class BookSyncActions {
	/**
	 * Local removal needs both local files and permission from canRemoveBook(book, true); the key
	 * from BookSyncUtil becomes SyncState.key, which is null for a book without one.
	 */
	private static SyncState syncState(LibraryActivity activity, Book book) {
		final LibraryClient library = LibraryClient.getInstance(activity);
		boolean hasLocalFiles = new BookMatcher.LocalFileMatcher().matches(book);
		boolean syncEnabled = hasLocalFiles && library.canRemoveBook(book, true);
		return new SyncState(syncEnabled, bookLabel(activity, book));
	}

	/**
	 * True when at least one of the two options applies; both confirm methods use the same test to
	 * skip books.
	 */
	static boolean needsSync(LibraryActivity activity, Book book) {
		SyncState state = syncState(activity, book);
		return state.syncEnabled || state.isLinked();
	}

	private static String bookLabel(LibraryActivity activity, Book book) {
		return BookSyncUtil.getSyncKey(activity, book);
	}

	private static void applySelected(
			LibraryActivity activity,
			List<SyncEntry> entries,
			boolean deleteLocalFiles,
			boolean removeFromCloud
	) {
		for (SyncEntry entry : entries) {
			Book book = entry.book;
			SyncState state = entry.state;
			// Each choice is masked by what this book supports: with delete ticked, a book without
			// removable files keeps them, and with cloud removal ticked, an unlinked book sends no
			// broadcast.
			boolean shouldDeleteLocalFiles = deleteLocalFiles && state.syncEnabled;
			boolean shouldRemoveFromCloud = removeFromCloud && state.isLinked();
			applyChange(activity, book, state, shouldDeleteLocalFiles, shouldRemoveFromCloud);
		}
	}

	private static void applyChange(
			LibraryActivity activity,
			Book book,
			SyncState state,
			boolean removeLocalFiles,
			boolean removeFromCloud
	) {
		final LibraryClient library = LibraryClient.getInstance(activity);
		if (removeLocalFiles) {
			// A linked book only has its local files deleted. An unlinked book goes through
			// removeBook(book, true) instead.
			if (state.isLinked()) {
				library.deleteLocalBookFiles(book);
			} else {
				library.removeBook(book, true);
			}
		}
		if (removeFromCloud) {
			// Carries the book id, its sync key and its hashes; callers set removeFromCloud only
			// for linked books, so key is non-null here.
			SyncBroadcasts.sendDeleteBookFromCloud(
					activity,
					book.getId(),
					state.key,
					book.hashes()
			);
		}
	}

	static void confirmSyncAll(LibraryActivity activity, List<Book> books) {
		final List<SyncEntry> syncEntries = new ArrayList<>();
		boolean deleteLocalFilesAvailable = false;
		boolean removeFromCloudAvailable = false;
		// Books with neither option are skipped, and the two flags record whether any remaining
		// book offers each option; one linked book without files plus one unlinked book with
		// removable files sets both flags and leads to the checklist.
		for (Book book : books) {
			SyncState state = syncState(activity, book);
			if (!state.syncEnabled && !state.isLinked()) {
				continue;
			}
			syncEntries.add(new SyncEntry(book, state));
			deleteLocalFilesAvailable |= state.syncEnabled;
			removeFromCloudAvailable |= state.isLinked();
		}
		// No book qualifies, so no dialog is shown.
		if (syncEntries.isEmpty()) {
			return;
		}
		if (deleteLocalFilesAvailable && removeFromCloudAvailable) {
			// The checked state of the two choices, in the same order as choices; the builder
			// reads it as the initial state and the listener updates it, so OK sees the final
			// ticks.
			final boolean[] actions = {false, false};
			final CharSequence[] choices = {
					activity.getText(ResourceIds.delete_local_files_option),
					activity.getText(ResourceIds.remove_from_cloud_option)
			};
			final AlertDialog dialog = new MonochromeDialogBuilder(activity)
					.setTitle(ResourceIds.dialog_title_confirm)
					.setMultiChoiceItems(choices, actions, (dialogInterface, which, isChecked) -> {
						// OK stays enabled only while at least one option is ticked.
						actions[which] = isChecked;
						((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(actions[0] || actions[1]);
					})
					.setPositiveButton(ResourceIds.ok, (button, which) -> {
						applySelected(activity, syncEntries, actions[0], actions[1]);
						// The selection is cleared only after OK; Cancel leaves it as it is.
						activity.clearBookSelection();
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			dialog.setOnShowListener(unused -> {
				ThemeButtons.styleDefaultButtons(activity, dialog);
				// A transparent selector hides the list's press highlight; OK is disabled here
				// rather than earlier because dialog buttons exist only once the dialog is shown,
				// and both boxes start unticked.
				dialog.getListView().setSelector(android.R.color.transparent);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			});
			dialog.show();
			return;
		}
		// Only one flag can be true here, so the message names that option and the same flag is
		// applied: three selected books where only local deletion applies get the delete question,
		// then deleteLocalFiles true and removeFromCloud false.
		final int message = deleteLocalFilesAvailable
				? ResourceIds.sync_delete_book_files_question
				: ResourceIds.sync_remove_from_cloud_question;
		final boolean deleteLocalFiles = deleteLocalFilesAvailable;
		final boolean removeFromCloud = removeFromCloudAvailable;
		final AlertDialog dialog = new MonochromeDialogBuilder(activity)
				.setTitle(ResourceIds.dialog_title_confirm)
				.setMessage(message)
				.setPositiveButton(ResourceIds.ok, (button, which) -> {
					applySelected(activity, syncEntries, deleteLocalFiles, removeFromCloud);
					activity.clearBookSelection();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(unused -> ThemeButtons.styleDefaultButtons(activity, dialog));
		dialog.show();
	}

	static void confirmSync(LibraryActivity activity, Book book) {
		SyncState state = syncState(activity, book);
		if (!state.syncEnabled && !state.isLinked()) {
			return;
		}
		// Both options apply: the same checklist as the bulk dialog, titled with the book's title,
		// and the selection is left alone.
		if (state.syncEnabled && state.isLinked()) {
			final boolean[] actions = {false, false};
			final CharSequence[] choices = {
					activity.getText(ResourceIds.delete_local_files_option),
					activity.getText(ResourceIds.remove_from_cloud_option)
			};
			final AlertDialog dialog = new MonochromeDialogBuilder(activity)
					.setTitle(activity.getString(ResourceIds.sync_book_dialog_title, book.getTitle()))
					.setMultiChoiceItems(choices, actions, (dialogInterface, which, isChecked) -> {
						actions[which] = isChecked;
						((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(actions[0] || actions[1]);
					})
					.setPositiveButton(ResourceIds.ok, (button, which) ->
							applyChange(activity, book, state, actions[0], actions[1]))
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			dialog.setOnShowListener(unused -> {
				ThemeButtons.styleDefaultButtons(activity, dialog);
				dialog.getListView().setSelector(android.R.color.transparent);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			});
			dialog.show();
			return;
		}
		// Exactly one option applies, and OK applies it with flags taken straight from state.
		final AlertDialog dialog = new MonochromeDialogBuilder(activity)
				.setTitle(activity.getString(ResourceIds.sync_book_dialog_title, book.getTitle()))
				.setMessage(state.syncEnabled
						? ResourceIds.sync_delete_book_files_question
						: ResourceIds.sync_remove_from_cloud_question)
				.setPositiveButton(ResourceIds.ok, (button, which) -> applyChange(
						activity,
						book,
						state,
						state.syncEnabled,
						state.isLinked()
				))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(unused -> ThemeButtons.styleDefaultButtons(activity, dialog));
		dialog.show();
	}

	/**
	 * Facts captured when the dialog is built; OK acts on this snapshot and does not re-read the
	 * book.
	 */
	private static final class SyncState {
		final boolean syncEnabled;
		final String key;

		SyncState(boolean syncEnabled, String key) {
			this.syncEnabled = syncEnabled;
			this.key = key;
		}

		/**
		 * A book is linked exactly when it has a sync key.
		 */
		boolean isLinked() {
			return key != null;
		}
	}

	/**
	 * Pairs a book with the state computed while filtering, so OK reuses it.
	 */
	private static final class SyncEntry {
		final Book book;
		final SyncState state;

		SyncEntry(Book book, SyncState state) {
			this.book = book;
			this.state = state;
		}
	}
}
