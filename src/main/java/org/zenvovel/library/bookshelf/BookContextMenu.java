/*
 * Builds the popup menu shown from a book's overflow button. The constructor collects a BookAction
 * for each menu item id that fits the book's current state: favourite, files, DRM, sync, selection
 * and labels. It then shows and retitles the matching inflated items, and dispatches clicks
 * through the same SparseArray, so only ids with an action become visible and respond to clicks.
 * The static helpers open the book info screen and chain the info, DRM and sync confirmation
 * dialogs, handing the sync decision to BookSyncActions.
 */
package org.zenvovel.library.bookshelf;

import android.content.Intent;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.List;

import app.download.BookFiles;
import app.download.DownloadManager;
import androidx.core.view.MenuCompat;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.theme.ThemeButtons;
import routes.ActivityRoute;

/**
 * All setup happens in the constructor, so the menu reflects the book as it was when built and
 * must be rebuilt to pick up later changes.
 */
class BookContextMenu extends PopupMenu {
	/**
	 * extraActions must hold BookAction values keyed by menu item id, since each value is cast
	 * when copied; callback may be null and runs only after a favourite change has been saved.
	 */
	BookContextMenu(LibraryActivity activity, Book book, View overflowButton, SparseArray extraActions, Runnable callback) {
		super(activity, overflowButton);

		inflate(MenuResources.book_context_menu);

		final Menu menu = getMenu();
		// Keyed by menu item id; the same array decides visibility, titles and click handling, and
		// a later put for an id replaces the earlier action.
		final SparseArray<BookAction> actions = new SparseArray<>();

		final LibraryClient library = LibraryClient.getInstance(activity);
		// Only one of the two favourite ids gets an action, chosen by whether the book already
		// carries the label.
		if (book.hasLabel("favorite")) {
			actions.put(MenuItemIds.menu_remove_from_favorites, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					book.removeLabel("favorite");
					// The change is stored first, then callback lets the caller refresh.
					library.saveBook(book);
					if (callback != null) {
						callback.run();
					}
				}
			});
		} else {
			actions.put(MenuItemIds.menu_add_to_favorites, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					book.addNewLabel("favorite");
					library.saveBook(book);
					if (callback != null) {
						callback.run();
					}
				}
			});
		}

		// The branches are exclusive: a licence-only book gets Open, a book with files gets DRM
		// status and Files, and a book without files that is downloadable gets Download; a book
		// matching none gets none of these items.
		if (DownloadManager.isLicenseOnly(activity, book)) {
			actions.put(MenuItemIds.menu_open_book, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					BookCovers2.openBook(activity, book);
				}
			});
		} else if (!book.files(activity).isEmpty()) {
			// DRMInfo.info may return null, which the next test treats like a readable book.
			DRMInfo info = DRMInfo.info(book, null);
			boolean isLcpBook = DrmStatusUtils.hasLcpFile(activity, book);
			// Readable books, books without DRM info and status code 126 get the status item; its
			// title is replaced only for LCP books, so other books keep the inflated title.
			if (info == null || info.isBookReadable || info.statusCode == 126) {
				actions.put(MenuItemIds.menu_drm_status, new BookAction() {
					@Override
					void perform(LibraryActivity activity, Book book) {
						DrmStatusUtils.showDrmStatus(activity, book);
					}

					@Override
					String labelFor(String originalLabel) {
						return isLcpBook
								? activity.getString(ResourceIds.drm_status_label)
								: originalLabel;
					}
				});
			} else if (DrmStatusUtils.isDrmError(info)) {
				// An unreadable book whose info counts as a DRM error gets a status item that
				// always uses the DRM label and opens the dialog for info.statusCode; any other
				// unreadable state gets no status item.
				actions.put(MenuItemIds.menu_drm_status, new BookAction() {
					@Override
					void perform(LibraryActivity activity, Book book) {
						showDrmInfo(activity, book, info);
					}

					@Override
					String labelFor(String originalLabel) {
						return activity.getString(ResourceIds.drm_status_label);
					}
				});
			}

			// Offered to every book that has files, whatever its DRM state.
			actions.put(MenuItemIds.menu_book_files, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					BookFiles.Dialog.show(activity, book);
				}
			});
		} else if (DownloadManager.isDownloadable(book)) {
			actions.put(MenuItemIds.menu_download, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					DownloadManager.startDownload(activity, book);
				}
			});
		}

		actions.put(MenuItemIds.menu_book_info, new BookAction() {
			@Override
			void perform(LibraryActivity activity, Book book) {
				openBookInfo(activity, book);
			}
		});

		// Shown when the book has removable local files or a sync key, as decided in
		// BookSyncActions.syncState.
		if (BookSyncActions.needsSync(activity, book)) {
			actions.put(MenuItemIds.menu_sync, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					syncBook(activity, book);
				}
			});
		}

		if (activity.canSelect()) {
			actions.put(MenuItemIds.menu_select, new BookAction() {
				@Override
				void perform(LibraryActivity activity, Book book) {
					activity.selectBookForQueue(book);
				}
			});
		}

		// Extra actions are copied after the built-in ones, so an extra action whose id is already
		// present replaces the built-in action; SparseArray.append falls back to put when the key
		// is not the largest.
		int index = extraActions.size();
		while (--index >= 0) {
			actions.append(extraActions.keyAt(index), (BookAction) extraActions.valueAt(index));
		}

		// labels also fills the label submenu below, so the select-single id choice and the
		// submenu agree on whether labels exist.
		List<String> labels = activity.listSelectedKeys();
		actions.put(
				labels.isEmpty()
						? MenuItemIds.menu_select_single_without_labels
						: MenuItemIds.menu_select_single_with_labels,
				new BookAction() {
					@Override
					void perform(LibraryActivity activity, Book book) {
						activity.selectBookSingle(book);
					}
				}
		);

		// Runs before the label actions are added, so only resource items are shown and retitled
		// here; ids with no item in the inflated menu are skipped, and each matched item must have
		// a title because getTitle() is dereferenced.
		index = actions.size();
		while (--index >= 0) {
			MenuItem menuItem = menu.findItem(actions.keyAt(index));
			if (menuItem != null) {
				BookAction action = (BookAction) actions.valueAt(index);
				menuItem.setVisible(true);
				menuItem.setTitle(action.labelFor(menuItem.getTitle().toString()));
			}
		}

		// menu_add_label must exist with a submenu, because both are dereferenced even when labels
		// is empty; the item is made visible only when there are labels.
		final MenuItem labelMenuItem = menu.findItem(MenuItemIds.menu_add_label);
		SubMenu labelMenu = labelMenuItem.getSubMenu();
		if (!labels.isEmpty()) {
			labelMenuItem.setVisible(true);
			labelMenu.clearHeader();
			int labelIndex = 0;
			// Ids start at 0 in list order and each order is one more than its id, because
			// labelIndex++ passes the old value and the next argument reads the new one: labels
			// [a, b] give ids 0 and 1 with orders 1 and 2, and labelIndex - 1 below recovers each
			// item's id.
			for (final String label : labels) {
				MenuItem item = labelMenu
						.add(
								0,
								labelIndex++,
								labelIndex,
								BookCovers2.stripCustomPrefix(label)
						);
				// Labels the book already has stay listed but disabled, so they cannot be picked
				// again here.
				if (book.hasLabel(label)) {
					item.setEnabled(false);
				}
				// These small ids share the actions array with menu resource ids, and the click
				// listener looks both kinds up the same way.
				actions.put(
						labelIndex - 1,
						new BookAction() {
							@Override
							void perform(LibraryActivity activity, Book book) {
								activity.addBookLabel(book, label);
							}
						}
				);
			}
		}

		setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Ids without an action are ignored, and the click is always reported as handled.
				BookAction action = actions.get(item.getItemId());
				if (action != null) {
					action.perform(activity, book);
				}
				return true;
			}
		});
		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	/**
	 * Handler for the Sync item; goes straight to the sync confirmation in BookSyncActions.
	 */
	static void syncBook(LibraryActivity activity, Book book) {
		showSyncDialog(activity, book);
	}

	static void openBookInfo(LibraryActivity activity, Book book) {
		// The intent is built in order: route, internal-entry mark, external-entry data copied
		// from the current activity's intent, then the book.
		Intent intent = ActivityRoute.LIBRARY_BOOK_INFO.createIntent(activity);
		NavigationIntents.markInternalEntry(intent);
		NavigationIntents.copyExternalEntry(activity.getIntent(), intent);
		BookIntents.putBookInIntent(intent, book);
		activity.startActivity(intent);
	}

	private static void showSyncDialog(LibraryActivity activity, Book book) {
		BookSyncActions.confirmSync(activity, book);
	}

	static void confirmSync(LibraryActivity activity, Book book) {
		// OK moves on to the sync confirmation and Cancel only closes; button styling waits for
		// the show listener because dialog buttons exist only once the dialog is shown.
		final AlertDialog dialog = BookInfoDialogs.createInfoDialog(activity, book).setPositiveButton(ResourceIds.ok, (button, which) -> showSyncDialog(activity, book)).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(unused -> ThemeButtons.styleDialogButtonPair(activity, dialog, 16));
		dialog.show();
	}

	static void showDrmStatus(LibraryActivity activity, Book book, int drmStatusCode) {
		// OK on the DRM dialog also continues to the sync confirmation; the status code goes to
		// DrmStatusUtils.createDrmDialog, which builds the dialog.
		final AlertDialog dialog = DrmStatusUtils.createDrmDialog(activity, book, drmStatusCode).setPositiveButton(ResourceIds.ok, (button, which) -> showSyncDialog(activity, book)).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(unused -> ThemeButtons.styleDefaultButtons(activity, dialog));
		dialog.show();
	}

	/**
	 * drmInfo must be non-null; only its statusCode is used.
	 */
	static void showDrmInfo(LibraryActivity activity, Book book, DRMInfo drmInfo) {
		showDrmStatus(activity, book, drmInfo.statusCode);
	}

	/** Request code of the chooser that re-grants access to a book file the library can't read. */
	static final int FILE_ACCESS_REQUEST = 48;

	/** The book's file is missing or unreadable: offers to pick it again, starting near the old place. */
	static void showFileMissingDialog(LibraryActivity activity, Book book) {
		app.download.IntentBooks.chooseFileForBook(activity, book, FILE_ACCESS_REQUEST);
	}

	/** A licence that can be renewed: shows its DRM status, from where the user goes on. */
	static void showLicenseDialog(LibraryActivity activity, Book book, DRMInfo drmInfo) {
		showDrmInfo(activity, book, drmInfo);
	}

	/**
	 * perform runs on click with the activity and book the menu was built for; labelFor may
	 * override the inflated title, which is kept by default.
	 */
	abstract static class BookAction {
		String labelFor(String originalLabel) {
			return originalLabel;
		}

		abstract void perform(LibraryActivity activity, Book book);
	}
}
