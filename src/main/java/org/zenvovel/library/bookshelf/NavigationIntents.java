/*
 * Turns navigation history entries into activity launches and keeps history, intent extras and
 * navigation buttons in step. Back, forward, last-entry and home moves all end in startEntry,
 * which builds an intent by entry type, carries the caller's external entry across, decides
 * whether the internal marker survives, and starts the activity. Entries that cannot be started
 * are removed from the shared NavigationHistory and the next one is tried. An entry's type, key
 * and data travel as string extras written by putEntryExtras and read back by restoreEntry.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.common.ShelfBookmarks;
import org.zenvovel.library.LibraryClient;
import org.json.JSONObject;
import routes.ActivityRoute;

public abstract class NavigationIntents {
	/**
	 * Pairs a history entry with a non-negative position from intent extras; only getExternalEntry
	 * creates one, through the private constructor.
	 */
	public static final class ExternalEntry {
		public final NavigationHistory.Entry entry;
		public final int position;

		private ExternalEntry(@NonNull NavigationHistory.Entry entry, int position) {
			this.entry = entry;
			this.position = position;
		}
	}
    @NonNull
    public static NavigationHistory.Entry getCurrentEntry(@NonNull Activity activity)
    {
        // Passes a fresh home entry to the history's leaveBook and returns whatever it gives back.
        return NavigationHistory.getInstance(activity).leaveBook(homeEntry());
    }

    @Nullable
    public static NavigationHistory.Entry restoreEntry(@Nullable Intent intent)
    {
        // Only intents flagged by putEntryExtras are restored; a null intent or a missing flag
        // gives null.
        if (intent == null || !intent.getBooleanExtra("org.zenvovel.library.navigation.RESTORE", false))
        {
            return null;
        }

        // Rebuilds the entry from the three extras putEntryExtras wrote; an unknown type name,
        // malformed data JSON or any other exception yields null instead of propagating.
        try
        {
            return new NavigationHistory.Entry(
                    NavigationHistory.EntryType.valueOf(intent.getStringExtra("org.zenvovel.library.navigation.TYPE")),
                    intent.getStringExtra("org.zenvovel.library.navigation.KEY"),
                    new JSONObject(intent.getStringExtra("org.zenvovel.library.navigation.DATA")));
        }
        catch (Exception e)
        {
            return null;
        }
    }


	@Nullable
	public static ExternalEntry getExternalEntry(@Nullable Intent intent) {
		if (intent == null) {
			return null;
		}

		final String type = intent.getStringExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_TYPE");
		final String key = intent.getStringExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_KEY");
		final int position = intent.getIntExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_POSITION", -1);
		// A missing position extra defaults to -1, so an intent with only type and key is
		// rejected.
		if (type == null || key == null || position < 0) {
			return null;
		}

		try {
			// The entry is rebuilt from type and key alone; an unknown type name throws
			// IllegalArgumentException and gives null.
			final NavigationHistory.EntryType entryType = NavigationHistory.EntryType.valueOf(type);
			return new ExternalEntry(new NavigationHistory.Entry(entryType, key), position);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
    public static boolean goBack(@NonNull Activity activity) {
        return goBackInHistory(activity, false);
    }


    /**
     * Steps back once, then tries the current entry, removing each one that cannot be started,
     * such as a local book no longer in the library; the loop ends only when an entry starts or
     * current returns null.
     */
    private static boolean goBackInHistory(@NonNull Activity activity, boolean forceRefresh) {
        final NavigationHistory hist = NavigationHistory.getInstance(activity);
        if (!hist.hasPrevious()) {
            return false;
        }
        hist.back();

        while (hist.current() != null) {
            final NavigationHistory.Entry e = hist.current();
            if (startEntry(activity, e, forceRefresh)) {
                return true;
            }
            hist.remove(e);
        }
        return false;
    }

    public static boolean refreshHome(@NonNull Activity activity)
    {
        final NavigationHistory hist = NavigationHistory.getInstance(activity);
        final NavigationHistory.Entry homeEntry = hist.leaveBook(homeEntry());
        // forceRefresh only changes the intent for a CATALOG entry; if nothing starts, openHome
        // pushes and opens a new home entry.
        return startEntry(activity, homeEntry, true) || openHome(activity);
    }

    public static boolean goForward(@NonNull Activity activity) {
        final NavigationHistory hist = NavigationHistory.getInstance(activity);
        // Here the history moves forward before each attempt, and failed entries are removed until
        // one opens or no next entry remains.
        while (hist.hasNext()) {
            final NavigationHistory.Entry e = hist.forward();
            if (openEntry(activity, e)) {
                return true;
            }
            hist.remove(e);
        }
        return false;
    }

    public static boolean openHome(@NonNull Activity activity)
    {
        final NavigationHistory.Entry entry = homeEntry();
        final NavigationHistory hist = NavigationHistory.getInstance(activity);
        // The entry is pushed before opening; HOME always takes the library branch of startEntry,
        // so the result is true once startActivity returns.
        hist.push(entry);

        return openEntry(activity, entry);
    }


    @NonNull
    public static NavigationHistory.Entry homeEntry() {
        // Returns a new HOME entry keyed "home" on every call.
        return new NavigationHistory.Entry(NavigationHistory.EntryType.HOME, "home");
    }

	public static void copyExternalEntry(@Nullable Intent from, @NonNull Intent to) {
		// The target intent is left untouched when the source carries no valid external entry.
		final ExternalEntry externalEntry = getExternalEntry(from);
		if (externalEntry != null) {
				putExternalEntry(to, externalEntry.entry, externalEntry.position);
		}
	}

	public static boolean isInternalEntry(@Nullable Intent intent) {
		return intent != null && intent.getBooleanExtra("org.zenvovel.library.history.INTERNAL_ENTRY", false);
	}

	@NonNull
	public static Intent clearInternalEntry(@NonNull Intent intent) {
		// Mutates and returns the same intent so calls can be chained, as openShelves does.
		intent.removeExtra("org.zenvovel.library.history.INTERNAL_ENTRY");
		return intent;
    }

    public static Intent markInternalEntry(@NonNull Intent intent) {
        return intent.putExtra("org.zenvovel.library.history.INTERNAL_ENTRY", true);
    }

    public static boolean openEntry(@NonNull Activity activity, @Nullable NavigationHistory.Entry entry)
    {
        return startEntry(activity, entry, false);
    }

    private static boolean startEntry(@NonNull Activity activity, @Nullable NavigationHistory.Entry entry, boolean forceRefresh)
    {
        // Returns false without launching for a null entry, a local book not found, or a type with
        // no branch, so callers can drop that entry from history.
        if (entry == null) {
            return false;
        }

        final Intent intent;

        switch (entry.type) {
            case HOME:
            case SHELF:
            case CATALOG:
            case CATALOGUES:
            case SEARCH:
            case LOCAL_SEARCH:
                // CLEAR_TOP with SINGLE_TOP makes an existing LibraryActivity receive the intent
                // instead of stacking a new instance above it.
                intent = new Intent(activity, LibraryActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                putEntryExtras(intent, entry);
                if (entry.type == NavigationHistory.EntryType.CATALOG && forceRefresh) {
                    intent.putExtra("org.zenvovel.library.FORCE_CATALOG_REFRESH", true);
                }
                break;
            case LOCAL_BOOK: {
                // The entry's "id" defaults to -1 when absent; a lookup that finds no book makes
                // the entry unusable.
                final Book book = LibraryClient.getInstance(activity).getBookById(
                                entry.getLong("id", -1L)
                        );
                    if (book == null)
                    {
                        return false;
                    }

                intent = ActivityRoute.LIBRARY_BOOK_INFO.createIntent(activity);
                putEntryExtras(intent, entry);
                BookIntents.putBookInIntent(intent, book);
                break;
            }
            case NETWORK_BOOK:
                intent = NetworkBookInfoActivity.intentForEntry(activity, entry);
                break;
            default:
                return false;
        }

        // The caller's external entry follows the user to the next screen.
        copyExternalEntry(activity.getIntent(), intent);

        final boolean isLibrary = activity instanceof LibraryActivity;
        // The internal marker is kept only when launching from LibraryActivity or from an activity
        // that was itself launched as internal; otherwise it is stripped.
        if (!isLibrary && !isInternalEntry(activity.getIntent())) {
            clearInternalEntry(intent);
        }
        activity.startActivity(intent);
        // Other activities finish so they do not stay under the new screen; LibraryActivity stays.
        if (!isLibrary) {
            activity.finish();
        }
        return true;
    }

	public static boolean openLastEntry(@NonNull Activity activity) {
		final NavigationHistory hist = NavigationHistory.getInstance(activity);
		// Retries from the current entry without stepping, removing entries that fail; once the
		// history runs out it falls back to opening home.
		while (hist.current() != null) {
				final NavigationHistory.Entry e = hist.current();
				if (openEntry(activity, e)) {
					return true;
				} else {
					hist.remove(e);
				}
		}
		return openHome(activity);
	}

	public static void openShelves(@NonNull Activity activity, boolean fromParent) {
		// Opens the library's shelves without recording history or finishing the caller; the
		// internal marker is kept only when the caller's own intent has it.
		final Intent intent = ActivityRoute.LIBRARY.createIntent(activity)
			.putExtra("org.zenvovel.library.bookshelf.OPEN_SHELVES", true)
			.putExtra("org.zenvovel.library.bookshelf.SHELVES_PARENT_MENU", fromParent)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		copyExternalEntry(activity.getIntent(), intent);
		activity.startActivity(isInternalEntry(activity.getIntent()) ? markInternalEntry(intent) : clearInternalEntry(intent));
	}

    public static void putEntryExtras(
			@NonNull Intent intent,
			@NonNull NavigationHistory.Entry entry) {
		// The marker is set before the restore extras, and data is stored as JSON text so
		// restoreEntry can parse it back.
		markInternalEntry(intent);
		intent.putExtra("org.zenvovel.library.navigation.RESTORE", true)
				.putExtra("org.zenvovel.library.navigation.TYPE", entry.type.name())
				.putExtra("org.zenvovel.library.navigation.KEY", entry.key)
				.putExtra("org.zenvovel.library.navigation.DATA", entry.getData().toString());
    }

	private static void setViewEnabled(@Nullable View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public static void putExternalEntry(
			@Nullable Intent intent,
			@Nullable NavigationHistory.Entry entry,
			int position) {
		// Nothing is written for a null intent or entry or a negative position, matching the
		// checks in getExternalEntry.
		if (intent == null || entry == null || position < 0) {
				return;
		}
		intent.putExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_TYPE", entry.type.name())
				.putExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_KEY", entry.key)
				.putExtra("org.zenvovel.library.history.EXTERNAL_ENTRY_POSITION", position);
	}

	public static boolean addBookmark(
        @NonNull Activity activity,
        @NonNull NavigationHistory.Entry entry,
        @Nullable CharSequence text
    ) {
        // Returns whatever ShelfBookmarks.toggle reports for this entry and text.
        return ShelfBookmarks.getInstance(activity).toggle(entry, text);
    }

	public static void updateBookmarkIcon(
			@NonNull Activity activity,
			@Nullable ImageView add,
			@Nullable NavigationHistory.Entry entry) {
		if (add == null) {
			return;
		}
		// A null entry disables the icon and shows the outline image with the not-bookmarked
		// description; the bookmark store is queried only for a non-null entry.
		final boolean isEnabled = entry != null;
		final boolean isBookmark = isEnabled && ShelfBookmarks.getInstance(activity).contains(entry);
		setViewEnabled(add, isEnabled);
		add.setImageResource(isBookmark ? R$drawable.bks_ic_bookmark : R$drawable.bks_ic_bookmark_outline);
		add.setContentDescription(
			activity.getText(isBookmark ?
				StringResourceIds.bookmarkedDescription :
				StringResourceIds.notBookmarkedDescription
			)
		);
	}

	public static void updateNavigationButtons(Activity activity, View back, View forward) {
		final NavigationHistory hist = NavigationHistory.getInstance(activity);
		// Each button is enabled only when the history has a step in that direction; null views
		// are skipped by setViewEnabled.
		setViewEnabled(back, hist.hasPrevious());
		setViewEnabled(forward, hist.hasNext());
	}
}
