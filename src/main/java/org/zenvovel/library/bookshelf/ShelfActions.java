/*
 * Offers two actions on library books: adding a book to the shelf and syncing it through its URL.
 * computeState decides per book whether each action applies. showBookDialog and showBulkDialog
 * show a multi-choice dialog when both actions are possible and a plain confirmation when only one
 * is. Both route the confirmed choice through applyToBook. hasActions lets callers check ahead of
 * time whether a dialog would appear at all.
 */
package org.zenvovel.library.bookshelf;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookQuery;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.material.ThemedDialogBuilder;
import org.zenvovel.sync.SyncClient;
import org.zenvovel.theme.ThemeUtils;

abstract class ShelfActions {
	/**
	 * Snapshot taken before a dialog opens; the confirm handlers apply this stored state rather
	 * than checking the book again.
	 */
	private static final class ActionState {
		final boolean addable;
		final String url;

		ActionState(boolean addable, String url) {
			this.addable = addable;
			this.url = url;
		}

		boolean hasUrl() {
			return url != null;
		}
	}

	private static ActionState computeState(LibraryActivity activity, Book book) {
		final LibraryClient store = LibraryClient.getInstance(activity);
		// Addable only when the book matches a default BookQuery.Matcher and the store's contains
		// check, called with true, passes; a non-null URL makes syncing possible.
		final boolean addable = new BookQuery.Matcher().matches(book)
				&& store.contains(book, true);
		return new ActionState(addable, getBookUrl(activity, book));
	}

	static boolean hasActions(LibraryActivity activity, Book book) {
		final ActionState state = computeState(activity, book);
		return state.addable || state.hasUrl();
	}

	private static String getBookUrl(LibraryActivity activity, Book book) {
		return BookUrls.urlFor(activity, book);
	}

	private static final class PendingBook {
		final Book book;
		final ActionState state;

		PendingBook(Book book, ActionState state) {
			this.book = book;
			this.state = state;
		}
	}

	/**
	 * Each chosen flag is ANDed with the book's own state, so a bulk choice only touches books
	 * where it is possible. With both chosen, a book with no URL is only added.
	 */
	private static void applyToAll(
			LibraryActivity activity,
			List<PendingBook> pending,
			boolean addToShelf,
			boolean syncBook
	) {
		for (PendingBook item : pending) {
			applyToBook(
				activity,
				item.book,
				item.state,
				addToShelf && item.state.addable,
				syncBook && item.state.hasUrl()
			);
		}
	}

	private static void applyToBook(
			LibraryActivity activity,
			Book book,
			ActionState state,
			boolean addToShelf,
			boolean syncBook
	) {
		final LibraryClient store = LibraryClient.getInstance(activity);
		// Adding runs before syncing when both are requested.
		if (addToShelf) {
			store.addToShelf(book, true);
		}
		if (syncBook) {
			SyncClient.syncBook(activity, book.getId(), state.url, book.hashes());
		}
	}

	static void showBulkDialog(final LibraryActivity activity, List<Book> books) {
		final List<PendingBook> pending = new ArrayList<>();
		boolean anyAddable = false;
		boolean anyUrl = false;
		// Books with neither action are dropped; anyAddable and anyUrl summarise the rest.
		// Example: A is addable only and B has only a URL, so both flags are true and the
		// multi-choice dialog appears; choosing both adds A and syncs B.
		for (Book book : books) {
			final ActionState state = computeState(activity, book);
			if (state.addable || state.hasUrl()) {
				pending.add(new PendingBook(book, state));
				anyAddable |= state.addable;
				anyUrl |= state.hasUrl();
			}
		}
		// Nothing applies to any book, so no dialog is shown.
		if (pending.isEmpty()) {
			return;
		}

		if (anyAddable && anyUrl) {
			// Captured by the lambdas. Index 0 is add and index 1 is sync, matching the order of
			// items and of applyToAll's parameters.
			final boolean[] selection = new boolean[] { false, false };
			final CharSequence[] items = new CharSequence[] {
				activity.getText(StringIds.stringLowerG1),
				activity.getText(StringIds.stringLowerF1),
			};
			final AlertDialog dialog = new ThemedDialogBuilder(activity)
				.setTitle(StringIds.stringLowerP0)
				.setMultiChoiceItems(items, selection, (d, which, isChecked) -> {
					// OK stays enabled only while at least one option is checked.
					selection[which] = isChecked;
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(selection[0] || selection[1]);
				})
				.setPositiveButton(StringIds.stringUpperK0, (d, which) -> {
					applyToAll(activity, pending, selection[0], selection[1]);
					// The selection is cleared only after applying; cancel leaves it intact.
					activity.clearSelection();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			dialog.setOnShowListener(d -> {
				ThemeUtils.applyTheme(activity, dialog);
				dialog.getListView().setSelector(android.R.color.transparent);
				// Disabled at first because nothing starts checked; this is done in the show
				// listener because the buttons are only reachable once the dialog is shown.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			});
			dialog.show();
		} else {
			// Copied into final locals for the lambda; exactly one is true here, because pending
			// is non-empty and not both flags are set.
			final boolean finalAddable = anyAddable;
			final boolean finalUrl = anyUrl;
			final AlertDialog dialog = new ThemedDialogBuilder(activity)
				.setTitle(StringIds.stringLowerP0)
				.setMessage(finalAddable ? StringIds.stringLowerE1 : StringIds.stringLowerD1)
				.setPositiveButton(StringIds.stringUpperK0, (d, which) -> {
					applyToAll(activity, pending, finalAddable, finalUrl);
					activity.clearSelection();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			dialog.setOnShowListener(d -> ThemeUtils.applyTheme(activity, dialog));
			dialog.show();
		}
	}

	static void showBookDialog(final LibraryActivity activity, Book book) {
		final ActionState state = computeState(activity, book);
		// Same condition as hasActions: with no possible action, no dialog appears.
		if (!state.addable && !state.hasUrl()) {
			return;
		}

		// Both actions are possible, so the user picks through the same two-option multi-choice
		// flow as the bulk dialog.
		if (state.addable && state.hasUrl()) {
			final boolean[] selection = new boolean[] { false, false };
			final CharSequence[] items = new CharSequence[] {
				activity.getText(StringIds.stringLowerG1),
				activity.getText(StringIds.stringLowerF1),
			};
			final AlertDialog dialog = new ThemedDialogBuilder(activity)
				.setTitle(activity.getString(StringIds.stringLowerH1, book.getTitle()))
				.setMultiChoiceItems(items, selection, (d, which, isChecked) -> {
					selection[which] = isChecked;
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(selection[0] || selection[1]);
				})
				.setPositiveButton(StringIds.stringUpperK0, (d, which) ->
					applyToBook(activity, book, state, selection[0], selection[1])
				)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			dialog.setOnShowListener(d -> {
				ThemeUtils.applyTheme(activity, dialog);
				dialog.getListView().setSelector(android.R.color.transparent);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			});
			dialog.show();
		} else {
			// Only one action applies, so confirming passes the state's own flags, exactly one of
			// which is true.
			final AlertDialog dialog = new ThemedDialogBuilder(activity)
				.setTitle(activity.getString(StringIds.stringLowerH1, book.getTitle()))
				.setMessage(state.addable ? StringIds.stringLowerE1 : StringIds.stringLowerD1)
				.setPositiveButton(
					StringIds.stringUpperK0,
					(d, which) -> applyToBook(activity, book, state, state.addable, state.hasUrl())
				)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			// The theme is applied once the dialog is shown, matching the other dialogs.
			dialog.setOnShowListener(d -> ThemeUtils.applyTheme(activity, dialog));
			dialog.show();
		}
	}
}
