/*
 * Binds network catalog entries to list buttons and their item views, and runs the open, download,
 * info, share and save actions those buttons and popups offer. Local book lookups run on
 * BookOpener.executor, and their results come back through runOnUiThread or the main-looper
 * handler. Results are applied only if the button's plain tag still holds the entry's title key
 * and the host is active. The R.id.progress tag holds the BookInfoProgress that currently owns a
 * button. The item view's ViewTag carries a version number that drops stale results. progressCount
 * drives the host's busy state.
 */
package org.zenvovel.library.bookshelf;

import util.DeviceUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.LifecycleEventObserver;

import validation.BookValidator;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookFields;
import org.zenvovel.library.LibraryStore;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrors;

final class NetworkBookActions {

	/**
	 * isActive gates every UI update that follows async work, and setBusy receives whether
	 * progressCount is above zero. onFinished is called after a save toggle succeeds and is also
	 * handed to BookMenu.
	 */
	interface ActivityHost {
		boolean isActive();
		void onFinished();
		void setBusy(boolean busy);
	}

	private final LibraryActivity activity;
	private final ActivityHost callback;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread. It delays showing the
	 * progress spinner and carries BookEntry.update completions back from whatever thread reports
	 * them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Counts pending save or remove requests and is changed only on the UI thread. For example,
	 * two toggles in flight give 2; after one finishes it is 1, and the host stays busy.
	 */
	private int progressCount;

	NetworkBookActions(LibraryActivity activity, ActivityHost callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Kept as the item view's plain tag; it holds the locally resolved book and the version used
	 * to reject late background results.
	 */
	private static final class ViewTag {
		final String title;
		final boolean available;
		// bumped on every item view update so that stale background results are dropped
		int version;
		Book book;

		/**
		 * The previous book carries over only when the title key matches, so rebinding the same
		 * entry keeps its known book until the lookup reapplies. A different entry starts with
		 * null, and every new tag starts at version 0.
		 */
		ViewTag(String title, boolean available, Object previousTag) {
			this.title = title;
			this.available = available;
			if (previousTag instanceof ViewTag) {
				ViewTag previous = (ViewTag) previousTag;
				if (title.equals(previous.title)) {
					book = previous.book;
				}
			}
		}
	}

	/**
	 * Binds in a fixed order: set the item tag, set the button's title tag (the key every later
	 * callback checks), refresh the item, wire the click, query load state, then look up a local
	 * copy. canLoad becomes the menu flag used by dispatchAction.
	 */
	void bindEntry(final View button, final View itemView, final BookEntry entry, final boolean canLoad) {
		final BookActionHelper.ActionInfo action = BookActionHelper.ActionInfo.fromEntry(entry);
		final int availability = getAvailabilityText(entry);
		final String title = describeEntry(entry, action);
		final BookEntry.BorrowInfo borrowInfo = entry.getBorrowInfo();
		final boolean available = borrowInfo != null && borrowInfo.state == BookEntry.BorrowState.AVAILABLE;
		final ViewTag viewTag = new ViewTag(title, available, itemView != null ? itemView.getTag() : null);

		if (itemView != null) {
			itemView.setTag(viewTag);
		}

		// A different stored title means the button was recycled for another entry. Any
		// BookInfoProgress left on it is dismissed so its spinner and disabled state do not carry
		// over.
		if (!title.equals(button.getTag())) {
			cancelProgress(button);
		}
		button.setTag(title);
		updateItemView(itemView, action, viewTag.book, availability);
		button.setOnClickListener(v -> handleClick(entry, action, title, canLoad, availability, v));
		updateButtonState(button, itemView, action, title, availability);
		// With neither url nor uri there is nothing to look up, so the button is bound to no book
		// at once.
		if (!hasBookUrl(action)) {
			activity.bindBookView(button, null);
			return;
		}

		// The version is captured after the synchronous item updates above. Any later
		// updateItemView raises it, which makes applyLoadedBook drop this lookup's result.
		final int version = viewTag.version;
		BookOpener.executor.execute(() -> scheduleBookApply(action, button, title, viewTag, version, itemView, availability));
	}

	private void handleClick(
		final BookEntry entry,
		final BookActionHelper.ActionInfo action,
		final String title,
		final boolean canLoad,
		final int availability,
		final View v
	) {
		// In selection mode startBookLoad takes the click and returns true; only otherwise does
		// the normal action run.
		activity.refreshNavigationPanel();
		if (startBookLoad(v, entry)) {
			return;
		}
		dispatchAction(v, entry, action, title, canLoad, availability);
	}

	/**
	 * This is the guard against recycled views: true only while the host is active and the view's
	 * plain tag still equals the title key captured when the work started.
	 */
	private boolean isViewTagCurrent(final View v, final String title) {
		return callback.isActive() && title.equals(v.getTag());
	}

	/**
	 * Dismissing is enough here, because dismiss restores the view only if that progress still
	 * owns the tag.
	 */
	private static void cancelProgress(final View v) {
		final Object progress = v.getTag(R.id.progress);
		if (progress instanceof BookInfoProgress) {
			((BookInfoProgress) progress).dismiss();
		}
	}

	private void scheduleBookApply(
		final BookActionHelper.ActionInfo action,
		final View button,
		final String title,
		final ViewTag viewTag,
		final int version,
		final View itemView,
		final int availability
	) {
		final Book book = resolveBook(action);
		activity.runOnUiThread(() -> applyLoadedBook(button, title, viewTag, version, itemView, book, action, availability));
	}

	private void applyLoadedBook(
		final View button,
		final String title,
		final ViewTag viewTag,
		final int version,
		final View itemView,
		final Book book,
		final BookActionHelper.ActionInfo action,
		final int availability
	) {
		// Both conditions must hold: the button still shows this entry, and the item has not been
		// refreshed since the lookup was scheduled.
		if (!isViewTagCurrent(button, title) || viewTag.version != version) {
			return;
		}
		// The check is by identity, because rebinding installs a new ViewTag even for the same
		// title.
		if (itemView != null && itemView.getTag() != viewTag) {
			return;
		}
		activity.bindBookView(button, book);
		updateItemView(itemView, action, book, availability);
	}

	/**
	 * Used only in selection mode. The entry is duplicated so the background work has its own
	 * copy, which applyBook closes. The button stays disabled until applyBook runs, and then
	 * onEntryClick receives the copy and any local book.
	 */
	private boolean startBookLoad(final View button, final BookEntry entry) {
		if (!activity.hasSelection()) {
			return false;
		}
		final BookEntry network = entry.duplicate();
		final BookActionHelper.ActionInfo action = BookActionHelper.ActionInfo.fromEntry(network);
		final String title = describeEntry(network, action);
		button.setEnabled(false);
		BookOpener.executor.execute(() -> scheduleApplyBook(action, button, title, network));
		return true;
	}

	/**
	 * Runs on executor threads. It tries url first, then uri; for example, an empty url with a
	 * non-empty uri skips straight to the uri lookup.
	 */
	Book resolveBook(final BookActionHelper.ActionInfo action) {
		final LibraryStore store = LibraryStore.getInstance(activity);
		final Book files = findBookByUri(store, action.url);
		return files != null ? files : findBookByUri(store, action.uri);
	}

	/**
	 * Yields null for an empty string, a missing stored book, a book BookValidator rejects, or any
	 * exception from parsing or the store. Callers therefore only ever see null or a valid book.
	 */
	private Book findBookByUri(final LibraryStore store, final String uri) {
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		try {
			final Book book = store.getBookByUri(Uri.parse(uri));
			return book != null && BookValidator.isValid(activity, book) ? book : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void scheduleApplyBook(
		final BookActionHelper.ActionInfo action,
		final View button,
		final String title,
		final BookEntry network
	) {
		final Book book = resolveBook(action);
		activity.runOnUiThread(() -> applyBook(button, title, book, network));
	}

	/**
	 * The copy is closed in finally, so it is released even when the button has been recycled and
	 * nothing is applied.
	 */
	private void applyBook(final View button, final String title, final Book book, final BookEntry network) {
		try {
			if (!isViewTagCurrent(button, title)) {
				return;
			}
			button.setEnabled(true);
			activity.bindBookView(button, book);
			activity.onEntryClick(button, network, book);
		} finally {
			network.close();
		}
	}

	/**
	 * Outside selection mode, the copy either goes to the popup, which closes it on dismiss, or is
	 * closed by showPopupIfCurrent when the button is stale or detached.
	 */
	void showEntryMenu(final View v, final BookEntry entry, final boolean canLoad) {
		if (startBookLoad(v, entry)) {
			return;
		}

		final BookEntry network = entry.duplicate();
		final BookActionHelper.ActionInfo action = BookActionHelper.ActionInfo.fromEntry(network);
		final String title = describeEntry(network, action);
		BookOpener.executor.execute(() -> loadBookForPopup(action, v, title, network, canLoad));
	}

	private void loadBookForPopup(
		final BookActionHelper.ActionInfo action,
		final View button,
		final String title,
		final BookEntry network,
		final boolean menu
	) {
		// A null book here leads buildPopupMenu to the generic entry menu instead of BookMenu.
		final Book book = hasBookUrl(action) ? resolveBook(action) : null;
		activity.runOnUiThread(() -> showPopupIfCurrent(button, title, network, book, action, menu));
	}

	private void showPopupIfCurrent(
		final View button,
		final String title,
		final BookEntry network,
		final Book book,
		final BookActionHelper.ActionInfo action,
		final boolean menu
	) {
		// The popup is anchored to this button, so it is built only while the button is attached
		// to a window.
		if (isViewTagCurrent(button, title) && button.isAttachedToWindow()) {
			activity.bindBookView(button, book);
			buildPopupMenu(button, network, action, book, menu);
			return;
		}
		network.close();
	}

	private void scheduleBookInfo(
		final BookActionHelper.ActionInfo action,
		final BookInfoProgress progress,
		final boolean menu,
		final BookEntry network
	) {
		final Book book = resolveBook(action);
		activity.runOnUiThread(() -> finishBookInfo(progress, book, action, menu, network));
	}

	/**
	 * If the host is gone or another progress now owns the button, the spinner is dismissed and
	 * nothing opens. With a local book: in menu mode it opens directly; otherwise the book menu
	 * opens under the spinner. Without one, the info screen is loaded instead.
	 */
	private void finishBookInfo(
		final BookInfoProgress progress,
		final Book book,
		final BookActionHelper.ActionInfo action,
		final boolean menu,
		final BookEntry network
	) {
		try {
			if (!callback.isActive() || !progress.isTagOwner()) {
				progress.dismiss();
				return;
			}
			if (book != null) {
				setBookField(book, action.field);
				if (menu) {
					progress.dismiss();
					BookOpener.openBook(activity, book);
				} else {
					progress.runWithProgress(() -> openBook(book));
				}
			} else {
				// loadWithProgress makes its own duplicate, so closing this copy in finally does
				// not affect the later info load.
				loadWithProgress(network, progress);
			}
		} finally {
			network.close();
		}
	}

	/**
	 * The catalog identifier is read now, before the asynchronous update. If update throws, the
	 * info screen opens at once from the not-yet-updated copy. runBookInfoOpen closes that copy
	 * either way.
	 */
	private void loadWithProgress(final BookEntry entry, final BookInfoProgress progress) {
		final String root = activity.currentCatalogueIdentifier();
		final BookEntry network = entry.duplicate();
		final Runnable open = () -> runBookInfoOpen(progress, network, root);

		try {
			network.update(() -> postToMain(open));
		} catch (Throwable ignored) {
			open.run();
		}
	}

	/**
	 * The completion passed to update may arrive on any thread; posting moves runBookInfoOpen onto
	 * the UI thread.
	 */
	private void postToMain(final Runnable action) {
		handler.post(action);
	}

	private void runBookInfoOpen(final BookInfoProgress progress, final BookEntry entry, final String root) {
		try {
			if (callback.isActive()) {
				progress.runWithProgress(() -> openBookInfo(entry, root));
			} else {
				progress.dismiss();
			}
		} finally {
			entry.close();
		}
	}

	private void openBookInfo(final BookEntry entry, final String root) {
		NetworkBookInfoActivity.start(activity, entry, root);
	}

	private void openBook(final Book book) {
		BookMenu.open(activity, book);
	}

	/**
	 * In menu mode a loadable entry is first checked for a local copy, with the button disabled
	 * meanwhile. Every other case shows progress and loads book info.
	 */
	private void dispatchAction(
		final View button,
		final BookEntry entry,
		final BookActionHelper.ActionInfo action,
		final String title,
		final boolean menu,
		final int availability
	) {
		if (menu && action.isLoadable()) {
			button.setEnabled(false);
			BookOpener.executor.execute(() -> loadBookForMenu(action, button, title, availability));
			return;
		}

		showProgressAndLoad(button, entry, menu);
	}

	private void loadBookForMenu(
		final BookActionHelper.ActionInfo action,
		final View button,
		final String title,
		final int availability
	) {
		final Book book = hasBookUrl(action) ? resolveBook(action) : null;
		activity.runOnUiThread(() -> openBookOrMenu(button, title, book, action, availability));
	}

	/**
	 * With no local copy, updateAction is called with menu set to true, so a finished download
	 * opens the book directly.
	 */
	private void openBookOrMenu(
		final View button,
		final String title,
		final Book book,
		final BookActionHelper.ActionInfo action,
		final int availability
	) {
		if (!isViewTagCurrent(button, title)) {
			return;
		}
		if (book != null) {
			button.setEnabled(true);
			setBookField(book, action.field);
			BookOpener.openBook(activity, book);
		} else {
			updateAction(button, action, title, true, availability);
		}
	}

	private boolean hasBookUrl(final BookActionHelper.ActionInfo action) {
		return !TextUtils.isEmpty(action.url) || !TextUtils.isEmpty(action.uri);
	}

	/**
	 * An empty field is skipped. Callers pass either the action's field or the entry summary.
	 */
	private static void setBookField(final Book book, final String field) {
		if (!TextUtils.isEmpty(field)) {
			BookFields.setField(book, field);
		}
	}

	/**
	 * The BookInfoProgress constructor claims the button and disables it before the background
	 * lookup starts.
	 */
	private void showProgressAndLoad(final View button, final BookEntry entry, final boolean menu) {
		final BookEntry network = entry.duplicate();
		final BookActionHelper.ActionInfo action = BookActionHelper.ActionInfo.fromEntry(network);
		final BookInfoProgress progress = new BookInfoProgress(button);
		BookOpener.executor.execute(() -> scheduleBookInfo(action, progress, menu, network));
	}

	private void updateProgress(final boolean add) {
		progressCount += add ? 1 : -1;
		if (callback.isActive()) {
			callback.setBusy(progressCount > 0);
		}
	}

	/**
	 * Tracks one button's spinner from claim to release. The constructor claims the R.id.progress
	 * tag and schedules the spinner. runWithProgress runs an action while watching the lifecycle.
	 * dismiss stops watching and restores the button only if this instance still owns the tag.
	 */
	private final class BookInfoProgress implements Runnable, LifecycleEventObserver {

		private final View view;
		private final View progressView;
		private boolean started;

		BookInfoProgress(final View button) {
			view = button;
			progressView = button.findViewById(R.id.progress);

			// The previous owner is dismissed while it still owns the tag, so it resets the view
			// before this instance takes over.
			cancelProgress(button);
			button.setTag(R.id.progress, this);
			button.setEnabled(false);
			// The spinner appears only if the work is still pending 150 ms later and this instance
			// still owns the button.
			handler.postDelayed(this, 150);
		}

		@Override
		public void onStateChanged(androidx.lifecycle.LifecycleOwner owner, androidx.lifecycle.Lifecycle.Event event) {
			// addObserver replays the events up to the current state, such as ON_RESUME, to a new
			// observer. The started flag keeps that replay from dismissing. After a successful
			// action, leaving the activity or returning to it ends the spinner.
			if (started && (event == androidx.lifecycle.Lifecycle.Event.ON_STOP || event == androidx.lifecycle.Lifecycle.Event.ON_RESUME)) {
				dismiss();
			}
		}

		void dismiss() {
			activity.getLifecycle().removeObserver(this);
			handler.removeCallbacks(this);
			if (isTagOwner()) {
				view.setTag(R.id.progress, null);
				progressView.setVisibility(View.GONE);
				view.setEnabled(true);
			}
		}

		boolean isTagOwner() {
			return view.getTag(R.id.progress) == this;
		}

		/**
		 * If the action throws, the progress is always dismissed on the first run, because started
		 * is still false, and the error is rethrown. After success the spinner stays only while
		 * this instance owns the tag, the spinner is visible, and the activity is at least
		 * STARTED. For example, a spinner not yet shown within the 150 ms delay is dismissed at
		 * once.
		 */
		void runWithProgress(final Runnable action) {
			final androidx.lifecycle.Lifecycle lifecycle = activity.getLifecycle();
			lifecycle.addObserver(this);
			try {
				action.run();
				started = true;
			} catch (Throwable e) {
				if (!started
					|| !isTagOwner()
					|| !progressView.isShown()
					|| !lifecycle.getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
					dismiss();
				}
				throw e;
			}
			if (isTagOwner()
				&& progressView.isShown()
				&& lifecycle.getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
				return;
			}
			dismiss();
		}

		@Override
		public void run() {
			// This is the delayed job posted in the constructor; it checks again because the host
			// or the owner may have changed in the meantime.
			if (callback.isActive() && isTagOwner()) {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the title key used as the button tag: uri if set, else url, else the title plus a
	 * newline plus comma-joined authors. For example, title A with authors B and C gives "A\nB,C",
	 * and null authors give "A\n".
	 */
	private String describeEntry(final BookEntry entry, final BookActionHelper.ActionInfo action) {
		if (!TextUtils.isEmpty(action.uri)) {
			return action.uri;
		}
		if (!TextUtils.isEmpty(action.url)) {
			return action.url;
		}
		final String[] authors = entry.getAuthors();
		return entry.getTitle() + "\n" + TextUtils.join(",", authors != null ? authors : new String[0]);
	}

	/**
	 * Returns a string resource id, or 0 for no label. It is 0 when there is a buy offer, no
	 * borrow info, or the book is available; reserved gives the reserved text, and any other state
	 * gives unavailable.
	 */
	private int getAvailabilityText(final BookEntry entry) {
		if (entry.hasBuyOffer()) {
			return 0;
		}

		final BookEntry.BorrowInfo borrowInfo = entry.getBorrowInfo();
		if (borrowInfo == null || borrowInfo.state == BookEntry.BorrowState.AVAILABLE) {
			return 0;
		}
		if (borrowInfo.state == BookEntry.BorrowState.RESERVED) {
			return StringIds.book_reserved;
		}
		return StringIds.book_unavailable;
	}

	/**
	 * Callbacks may arrive on any thread; each one is moved to the UI thread and checks the title
	 * key before touching views.
	 */
	private void updateButtonState(
		final View button,
		final View itemView,
		final BookActionHelper.ActionInfo action,
		final String title,
		final int availability
	) {
		final boolean cached = BookActionHelper.requestLoad(action, new BookActionHelper.ActionCallback() {
			@Override
			public void onState(BookActionHelper.ActionState state) {
				activity.runOnUiThread(() -> onStateUi(button, title, itemView, action, availability));
			}

			@Override
			public void onBook(Book book) {
				activity.runOnUiThread(() -> onBookUi(button, title, book, itemView, action, availability));
			}

			@Override
			public void onFailure(ErrorResponse errorResponse) {
				activity.runOnUiThread(() -> onFailureUi(button, title, itemView, action, availability));
			}

			private void onStateUi(View v, String requestTitle, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				if (isViewTagCurrent(v, requestTitle)) {
					updateItemView(item, requestAction, null, requestAvailability);
				}
			}

			private void onFailureUi(View v, String requestTitle, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				if (isViewTagCurrent(v, requestTitle)) {
					// The button is re-enabled only if no BookInfoProgress currently owns it.
					v.setEnabled(v.getTag(R.id.progress) == null);
					updateItemView(item, requestAction, null, requestAvailability);
				}
			}

			private void onBookUi(View v, String requestTitle, Book book, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				if (isViewTagCurrent(v, requestTitle)) {
					v.setEnabled(v.getTag(R.id.progress) == null);
					activity.bindBookView(v, book);
					updateItemView(item, requestAction, book, requestAvailability);
				}
			}
		});
		// A cached result leaves the button disabled, as does a progress that owns it.
		button.setEnabled(!cached && button.getTag(R.id.progress) == null);
	}

	/**
	 * Raising the version first invalidates any pending applyLoadedBook, and that holds even when
	 * the call comes from applyLoadedBook itself.
	 */
	private void updateItemView(
		final View itemView,
		final BookActionHelper.ActionInfo action,
		final Book book,
		final int availability
	) {
		if (itemView == null) {
			return;
		}
		final Object tag = itemView.getTag();
		if (tag instanceof ViewTag) {
			final ViewTag viewTag = (ViewTag) tag;
			viewTag.book = book;
			viewTag.version++;
		}
		final ImageView icon = itemView.findViewById(R.id.item_action_icon);
		final View progress = itemView.findViewById(R.id.item_action_progress);
		final View star = itemView.findViewById(R.id.item_star);
		// If the item view lacks any of the three children, the whole item is hidden.
		if (icon == null || progress == null || star == null) {
			itemView.setVisibility(View.GONE);
			return;
		}

		// Picks one indicator. Loading shows the progress bar. A non-zero availability while idle
		// shows the star and the label. A loadable entry with no book shows the download icon.
		// Otherwise, an available entry with no book shows the borrow icon. For example, a present
		// book with availability 0 while idle hides the item.
		final boolean loading = BookActionHelper.stateOf(action) != BookActionHelper.ActionState.IDLE;
		final boolean actionLabel = availability != 0 && !loading;
		final boolean downloadIcon = !actionLabel && action.isLoadable() && book == null;
		final Object itemTag = itemView.getTag();
		boolean available = false;
		if (itemTag instanceof ViewTag) {
			available = ((ViewTag) itemTag).available;
		}
		final boolean borrowIcon = !actionLabel && !downloadIcon && book == null && available;
		itemView.setContentDescription(activity.getString(
			loading
				? StringIds.action_loading
				: actionLabel
					? availability
					: borrowIcon
						? StringIds.action_borrow
						: StringIds.action_download
		));
		itemView.setVisibility(loading || actionLabel || downloadIcon || borrowIcon ? View.VISIBLE : View.GONE);
		icon.setImageResource(borrowIcon ? R.drawable.bks_ic_borrow : R.drawable.ic_download);
		icon.setVisibility(!loading && (downloadIcon || borrowIcon) ? View.VISIBLE : View.GONE);
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		star.setVisibility(actionLabel ? View.VISIBLE : View.GONE);
	}

	/**
	 * A toast is shown both when the entry has no link and when no activity can handle the share
	 * chooser.
	 */
	private void shareLink(final BookEntry entry) {
		final String link = entry.getAlternateUrl();
		if (TextUtils.isEmpty(link)) {
			DeviceUtils.makeToast(activity, StringIds.no_link_to_share, Toast.LENGTH_SHORT).show();
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, link);
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.share)));
		} catch (ActivityNotFoundException ignored) {
			DeviceUtils.makeToast(activity, StringIds.no_link_to_share, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty or generic failure message is replaced by the unknown-error text before being
	 * formatted into the download error string.
	 */
	private String buildErrorMessage(String message) {
		final String details = TextUtils.isEmpty(message) || "Download failed".equals(message)
			? activity.getString(StringIds.download_error_unknown)
			: message;
		return activity.getString(StringIds.download_error, details);
	}

	/**
	 * The summary is written as the book's field. The open item is replaced by a book info load
	 * under a fresh progress, and the entry is closed when the menu is dismissed.
	 */
	private void showBookMenu(final View v, final BookEntry entry, final Book book) {
		setBookField(book, entry.getSummary());

		final SparseArray<BookMenu.ActionListener> listeners = new SparseArray<>();
		listeners.put(R.id.open, new BookMenu.ActionListener() {
			@Override
			void onAction(LibraryActivity activity, Book backend) {
				loadWithProgress(entry, new BookInfoProgress(v));
			}
		});

		final PopupMenu menu = new BookMenu(activity, book, v, listeners, callback::onFinished);
		menu.setOnDismissListener(ignored -> entry.close());
		menu.show();
	}

	/**
	 * Menu order values are 0, 10, 20, 30 and 40. A loadable entry in menu mode gets download then
	 * info; a loadable entry otherwise gets info then download. A non-loadable entry gets info
	 * only.
	 */
	private void buildPopupMenu(
		final View view,
		final BookEntry entry,
		final BookActionHelper.ActionInfo action,
		final Book book,
		final boolean menu
	) {
		if (book != null) {
			showBookMenu(view, entry, book);
			return;
		}

		final PopupMenu popupMenu = new PopupMenu(activity, view);
		if (activity.canSelectAllItems()) {
			popupMenu.getMenu().add(Menu.NONE, R.id.all_selection, 0, StringIds.select);
		}

		if (menu && action.isLoadable()) {
			popupMenu.getMenu().add(Menu.NONE, R.id.entry_load, 10, StringIds.download);
		} else {
			popupMenu.getMenu().add(Menu.NONE, R.id.entry_info, 10, StringIds.book_info);
		}

		if (!menu && action.isLoadable()) {
			popupMenu.getMenu().add(Menu.NONE, R.id.entry_load, 20, StringIds.download);
		} else if (menu && action.isLoadable()) {
			popupMenu.getMenu().add(Menu.NONE, R.id.entry_info, 20, StringIds.book_info);
		}

		final MenuItem share = popupMenu.getMenu().add(Menu.NONE, R.id.entry_share, 30, StringIds.share);
		share.setEnabled(!TextUtils.isEmpty(entry.getAlternateUrl()));

		// When a saved-books link exists but the entry is neither saved nor saveable, the item
		// opens the saved list instead of toggling.
		final BookEntry.Link savedLink = entry.getSavedBooksLink();
		final boolean inSaved = ActionUtils.matches(
			entry.hasAction("https://readino.com/opds/rel/action/remove-from-saved"),
			savedLink != null ? savedLink.title : null,
			activity.currentCatalogueIdentifier()
		);
		final boolean canSave = entry.hasAction("https://readino.com/opds/rel/action/save-for-later");
		final boolean savedBooks = savedLink != null && !inSaved && !canSave;
		if (canSave || inSaved || savedBooks) {
			popupMenu.getMenu().add(Menu.NONE, R.id.entry_save_later, 40, inSaved
				? StringIds.remove_from_saved
				: savedBooks ? StringIds.saved_books : StringIds.save_for_later);
		}

		popupMenu.setOnMenuItemClickListener(item -> {
			final int id = item.getItemId();
			if (id == R.id.all_selection) {
				activity.toggleNetworkSelection(view, entry);
			} else if (id == R.id.entry_load) {
				// The title key and availability are recomputed from the entry, since the popup
				// has no bound values.
				updateAction(view, action, describeEntry(entry, action), menu, getAvailabilityText(entry));
			} else if (id == R.id.entry_info) {
				showProgressAndLoad(view, entry, false);
			} else if (id == R.id.entry_share) {
				shareLink(entry);
			} else if (id == R.id.entry_save_later) {
				if (savedBooks) {
					activity.openSavedBooks(entry.getRootCatalogUrl(), savedLink.title);
				} else {
					toggleSaved(entry, inSaved);
				}
			} else {
				return false;
			}
			return true;
		});
		popupMenu.setOnDismissListener(ignored -> entry.close());
		popupMenu.show();
	}

	/**
	 * The item view is looked up as a child of the button. When the request is not handled and the
	 * view is current, the button is enabled only if the load state is idle.
	 */
	private void updateAction(
		final View button,
		final BookActionHelper.ActionInfo action,
		final String title,
		final boolean menu,
		final int availability
	) {
		final View itemView = button.findViewById(R.id.item);
		final boolean handled = BookActionHelper.requestLoadInContext(activity.getApplicationContext(), action, new BookActionHelper.ActionCallback() {
			@Override
			public void onState(BookActionHelper.ActionState state) {
				activity.runOnUiThread(() -> onStateUi(button, title, itemView, action, availability));
			}

			@Override
			public void onBook(Book book) {
				activity.runOnUiThread(() -> onBookUi(menu, book, button, title, itemView, action, availability));
			}

			@Override
			public void onFailure(ErrorResponse errorResponse) {
				activity.runOnUiThread(() -> onFailureUi(errorResponse, button, title, itemView, action, availability));
			}

			private void onStateUi(View v, String requestTitle, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				if (isViewTagCurrent(v, requestTitle)) {
					// The button stays disabled while a download reports progress.
					v.setEnabled(false);
					updateItemView(item, requestAction, null, requestAvailability);
				}
			}

			private void onBookUi(boolean requestMenu, Book book, View v, String requestTitle, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				// In menu mode the downloaded book opens whenever the host is active, even if the
				// button was recycled.
				if (requestMenu && callback.isActive()) {
					BookOpener.openBook(activity, book);
				} else if (isViewTagCurrent(v, requestTitle)) {
					v.setEnabled(true);
					activity.bindBookView(v, book);
					updateItemView(item, requestAction, book, requestAvailability);
				}
			}

			private void onFailureUi(ErrorResponse errorResponse, View v, String requestTitle, View item, BookActionHelper.ActionInfo requestAction, int requestAvailability) {
				// The error text is computed before the active check; when the host is inactive
				// nothing is shown.
				final String message = NetworkErrors.describe(activity, errorResponse);
				if (!callback.isActive()) {
					return;
				}
				if (isViewTagCurrent(v, requestTitle)) {
					v.setEnabled(true);
					updateItemView(item, requestAction, null, requestAvailability);
				}
				DeviceUtils.makeTextToast(activity, buildErrorMessage(message), Toast.LENGTH_LONG).show();
			}
		});

		if (!handled && isViewTagCurrent(button, title)) {
			button.setEnabled(BookActionHelper.stateOf(action) == BookActionHelper.ActionState.IDLE);
			updateItemView(itemView, action, null, availability);
		}
	}

	/**
	 * A relation the entry does not offer fails at once with a toast and sends no request. Both
	 * callbacks decrement progressCount before checking the host, so the count stays balanced even
	 * after the host goes inactive. On success onFinished runs before the toast.
	 */
	private void toggleSaved(final BookEntry entry, final boolean inSaved) {
		final String relation = inSaved
			? "https://readino.com/opds/rel/action/remove-from-saved"
			: "https://readino.com/opds/rel/action/save-for-later";
		if (!entry.hasAction(relation)) {
			DeviceUtils.makeToast(activity, inSaved ? StringIds.remove_from_saved_failed : StringIds.save_for_later_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		updateProgress(true);
		entry.runAction(relation, new Catalog.Callback() {
			@Override
			public void onSuccess() {
				activity.runOnUiThread(() -> finishWithResult(inSaved));
			}

			@Override
			public void onFailure(ErrorResponse errorResponse) {
				activity.runOnUiThread(() -> showResult(inSaved));
			}

			private void finishWithResult(boolean wasInSaved) {
				updateProgress(false);
				if (!callback.isActive()) {
					return;
				}
				callback.onFinished();
				DeviceUtils.makeToast(activity, wasInSaved ? StringIds.removed_from_saved : StringIds.saved_for_later, Toast.LENGTH_SHORT).show();
			}

			private void showResult(boolean wasInSaved) {
				updateProgress(false);
				if (!callback.isActive()) {
					return;
				}
				DeviceUtils.makeToast(activity, wasInSaved ? StringIds.remove_from_saved_failed : StringIds.save_for_later_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

}
