/*
 * Builds and runs a popup of bulk actions for a list of selected books. start disables the anchor
 * view and walks the items one at a time: each item may first refresh its entry, then a task on
 * BookCovers2.executor fills in the item's flags, and the UI thread moves on to the next index.
 * Once every item is done, showMenu groups the items into download, save-for-later,
 * remove-from-saved and share sections. Choosing one of these runs an AsyncSequence batch through
 * performAction, and showResult reports the counts in a toast. The busy flag stays true from start
 * until finishUpdate or showResult runs.
 */
package org.zenvovel.library.bookshelf;

import helpers.MenuHelper;

import ui.MediaControls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.zenvovel.nativelib.network.BookEntry;

final class BookActionMenu {
    /**
     * Per-book working state for one menu run. The flag and text fields start as false and null,
     * and only scheduleUpdate fills them in. An item whose entry could not be reached keeps these
     * defaults and so lands in no section.
     */
    static final class BookItem implements AutoCloseable {
        final String key;
        final BookEntry bookEntry;
        final boolean needsLookup;
        String title;
        String summary;
        boolean available;
        boolean canSaveForLater;
        boolean canRemoveFromSaved;

        BookItem(final String key, final BookEntry bookEntry, final boolean needsLookup) {
            this.key = key;
            // The item keeps its own copy of the entry, and close releases that copy rather than
            // the caller's entry.
            this.bookEntry = bookEntry.duplicate();
            this.needsLookup = needsLookup;
        }

        @Override
        public void close() {
            bookEntry.close();
        }
    }

    private final LibraryActivity activity;
    private final BookEntryController bookModel;
    /**
     * Receives the set of item keys after a save-for-later or remove-from-saved batch. The set is
     * empty when the action is no longer current.
     */
    private final Consumer selectionConsumer;
    /**
     * Holds the popup while it is shown; onMenuDismissed sets it back to null.
     */
    private PopupMenu popupMenu;
    private boolean busy;

    BookActionMenu(final LibraryActivity activity,
                   final BookEntryController bookModel,
                   final Consumer selectionConsumer) {
        this.activity = activity;
        this.bookModel = bookModel;
        this.selectionConsumer = selectionConsumer;
    }

    /**
     * Puts one text block per distinct title, separated by a blank line, with the summary (when
     * non-empty) on the line above the title. With titles A, B, A only the first A and B are
     * shared, because LinkedHashSet.add returns false for the repeat.
     */
    private void shareBooks(final List<BookItem> items) {
        final Set<String> seenTitles = new LinkedHashSet<>();
        final StringBuilder text = new StringBuilder();
        for (final BookItem item : items) {
            if (!seenTitles.add(item.title)) {
                continue;
            }
            if (text.length() != 0) {
                text.append("\n\n");
            }
            if (!TextUtils.isEmpty(item.summary)) {
                text.append(item.summary);
                text.append('\n');
            }
            text.append(item.title);
        }
        // The send intent goes through a chooser so the user picks the target app.
        final Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(ResourceIds.resK)));
        } catch (ActivityNotFoundException e) {
            MediaControls.makeText(activity, ResourceIds.resLt2,
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the executor and mutates the item off the UI thread. The finally block always posts
     * advanceUpdate back to the UI thread, so the walk over the items continues even when the
     * entry throws or access was denied. Because of this, items are processed strictly one after
     * another.
     */
    private void scheduleUpdate(final BookItem item,
                                final String currentCatalogId,
                                final View anchorView,
                                final List<BookItem> items,
                                final int batchSize,
                                final BooleanSupplier isCurrentAction,
                                final int nextIndex,
                                final Boolean isCanAccessCurrentActivity) {
        BookCovers2.executor.execute(() -> {
            try {
                if (isCanAccessCurrentActivity) {
                    // title holds the entry's alternate URL and summary holds the entry's title;
                    // shareBooks and showMenu use these fields as they are set here.
                    item.title = item.bookEntry.getAlternateUrl();
                    item.summary = item.bookEntry.getTitle();
                    final boolean isCurrentRoot = CatalogSelection.isCurrentUrl(
                        activity, item.bookEntry.getRootCatalogUrl()
                    );
                    // Both catalog actions need the entry's root catalog to be the one currently
                    // selected in the activity.
                    item.canSaveForLater = isCurrentRoot
                        && item.bookEntry.hasAction("https://readino.com/opds/rel/action/save-for-later");
                    final BookEntry.Link savedBooksLink = item.bookEntry.getSavedBooksLink();
                    // The remove flag comes from MatchUtils.matches over three values: the remove
                    // action flag, the saved-books link URL (null when the entry has no such link)
                    // and the catalog id captured on the UI thread.
                    item.canRemoveFromSaved = isCurrentRoot && MatchUtils.matches(
                        item.bookEntry.hasAction("https://readino.com/opds/rel/action/remove-from-saved"),
                        savedBooksLink != null ? savedBooksLink.url : null,
                        currentCatalogId
                    );
                    // Uses the same download check that checkItem repeats later, just before a
                    // download starts.
                    item.available = canDownload(
                        DownloadManager.DownloadRequest.fromEntryWith(item.bookEntry, true)
                    );
                }
            } catch (RuntimeException ignored) {
                // skip unavailable book cleanly
            } finally {
                // Runs whether or not an exception was swallowed, so one failing entry cannot
                // stall the menu.
                activity.runOnUiThread(() -> advanceUpdate(anchorView, items, batchSize, isCurrentAction, nextIndex));
            }
        });
    }

    /**
     * Adds a section only when it has items, labelled with its count. groupId is passed as the
     * menu item id, which onMenuItemSelected compares against. The order is the current menu size,
     * so sections appear in the order they are added.
     */
    private void addSection(final PopupMenu popupMenu,
                            final int groupId,
                            final int titleResource,
                            final List<BookItem> items) {
        if (!items.isEmpty()) {
            popupMenu.getMenu().add(BookshelfResourceIds.resLowerO,
                groupId, popupMenu.getMenu().size(), activity.formatCountRes(titleResource, items.size()));
        }
    }

    /**
     * A download is offered only when the request exists, is valid, is in the IDLE state, and
     * bookModel.loadBook returns null for it.
     */
    private boolean canDownload(final DownloadManager.DownloadRequest request) {
        return request != null
            && request.isValid()
            && DownloadManager.getState(request) == DownloadManager.DownloadState.IDLE
            && bookModel.loadBook(request) == null;
    }

    /**
     * Moves the download check off the UI thread.
     */
    private void queueCheck(final BookItem item, final Consumer itemConsumer) {
        BookCovers2.executor.execute(() -> checkItem(item, itemConsumer));
    }

    /**
     * Re-enables the anchor view, passes every item to CloseConsumer and clears busy. This ends a
     * run that produced no batch.
     */
    private void finishUpdate(final View anchorView, final List<BookItem> items) {
        anchorView.setEnabled(true);
        items.forEach(new CloseConsumer());
        busy = false;
    }

    private boolean isActivityAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Rebuilds the request and checks it again at action time, since its state may have changed
     * after the menu was built. The item reports SKIPPED when it no longer qualifies and FAILED
     * when an exception is thrown. Otherwise ItemActionListener reports the download outcome.
     */
    private void checkItem(final BookItem item, final Consumer itemConsumer) {
        try {
            final DownloadManager.DownloadRequest request =
                DownloadManager.DownloadRequest.fromEntryWith(item.bookEntry, true);
            if (!canDownload(request)) {
                itemConsumer.accept(AsyncSequence.ItemStatus.SKIPPED);
                return;
            }
            DownloadManager.startDownload(activity.getApplicationContext(), request, new ItemActionListener(this, itemConsumer));
        } catch (RuntimeException ignored) {
            itemConsumer.accept(AsyncSequence.ItemStatus.FAILED);
        }
    }

    /**
     * Next step of the per-item walk, always called on the UI thread from scheduleUpdate.
     */
    private void advanceUpdate(final View anchorView,
                               final List<BookItem> items,
                               final int batchSize,
                               final BooleanSupplier isCurrentAction,
                               final int index) {
        updateFrom(anchorView, items, batchSize, isCurrentAction, index + 1);
    }

    /**
     * A null actionUrl means download. A catalog action is re-checked on the entry, so an item
     * that lost the action reports SKIPPED, and otherwise CatalogActionCallback maps the catalog
     * result to SUCCEEDED or FAILED.
     */
    private void performAction(final String actionUrl, final BookItem item, final Consumer itemConsumer) {
        if (actionUrl == null) {
            queueCheck(item, itemConsumer);
            return;
        }
        if (!item.bookEntry.hasAction(actionUrl)) {
            itemConsumer.accept(AsyncSequence.ItemStatus.SKIPPED);
            return;
        }
        item.bookEntry.runAction(actionUrl, new CatalogActionCallback(this, itemConsumer));
    }

    /**
     * Called once the batch ends. It passes all items (not only the targets) to CloseConsumer and
     * clears busy before the activity check, so this cleanup happens even when the activity has
     * gone.
     */
    private void showResult(final List<BookItem> items,
                            final String actionUrl,
                            final BooleanSupplier isCurrentAction,
                            final int titleResource,
                            final AsyncSequence.SequenceResult result) {
        items.forEach(new CloseConsumer());
        busy = false;
        if (!isActivityAlive()) {
            return;
        }
        // Selection is only updated for catalog actions that had at least one item in
        // result.items; downloads leave it unchanged.
        if (actionUrl != null && !result.items.isEmpty()) {
            final Set<String> successful = new LinkedHashSet<>();
            // If another action has replaced this one, an empty set is still delivered.
            if (isCurrentAction.getAsBoolean()) {
                for (final BookItem item : (List<BookItem>) (List) result.items) {
                    successful.add(item.key);
                }
            }
            selectionConsumer.accept(successful);
        }
        // The toast shows the action name, the size of result.items, and the skipped and failed
        // counts.
        MediaControls.makeText(activity, activity.getString(ResourceIds.resLi0,
                activity.getString(titleResource),
                result.items.size(),
                result.skipped,
                result.failed),
            Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Always returns true, so the click is consumed. A stale action ignores the click. allItems
     * receives shareItems from showMenu. The clear item (Menu.NONE) and share both finish without
     * starting a batch.
     */
    private boolean onMenuItemSelected(final BooleanSupplier isCurrentAction,
                                       final List<BookItem> allItems,
                                       final List<BookItem> availableItems,
                                       final List<BookItem> saveForLaterItems,
                                       final List<BookItem> removeFromSavedItems,
                                       final boolean[] actionStarted,
                                       final List<BookItem> items,
                                       final int batchSize,
                                       final MenuItem item) {
        if (!isCurrentAction.getAsBoolean()) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == Menu.NONE) {
            activity.clearBookSelection();
            return true;
        }
        if (itemId == BookshelfResourceIds.resLowerW) {
            shareBooks(allItems);
            return true;
        }

        final List<BookItem> targetItems;
        final String actionUrl;
        final int titleResource;
        if (itemId == BookshelfResourceIds.resLowerN) {
            targetItems = availableItems;
            actionUrl = null;
            titleResource = ResourceIds.resLf;
        } else if (itemId == BookshelfResourceIds.resLowerS3) {
            targetItems = saveForLaterItems;
            actionUrl = "https://readino.com/opds/rel/action/save-for-later";
            titleResource = ResourceIds.resJ1;
        } else {
            targetItems = removeFromSavedItems;
            actionUrl = "https://readino.com/opds/rel/action/remove-from-saved";
            titleResource = ResourceIds.resI1;
        }
        // Marks that a batch owns the items, so the dismiss handler does not run finishUpdate on
        // them; showResult handles them when the batch ends.
        actionStarted[0] = true;
        startBatch(items, targetItems, batchSize, actionUrl, titleResource, isCurrentAction);
        return true;
    }

    /**
     * Clearing popupMenu keeps dismissMenu from dismissing a stale popup. Without an action
     * started, the run ends here.
     */
    private void onMenuDismissed(final boolean[] actionStarted,
                                 final View anchorView,
                                 final List<BookItem> items,
                                 final PopupMenu menu) {
        popupMenu = null;
        if (!actionStarted[0]) {
            finishUpdate(anchorView, items);
        }
    }

    /**
     * Handles one index of the walk. It stops with finishUpdate if the activity is dying or the
     * action is stale. When index equals the list size, it re-enables the anchor and opens the
     * menu. Example: with 3 items, indexes 0, 1 and 2 are processed and index 3 shows the menu.
     */
    private void updateFrom(final View anchorView,
                            final List<BookItem> items,
                            final int batchSize,
                            final BooleanSupplier isCurrentAction,
                            final int index) {
        if (!isActivityAlive() || !isCurrentAction.getAsBoolean()) {
            finishUpdate(anchorView, items);
            return;
        }
        if (index == items.size()) {
            anchorView.setEnabled(true);
            showMenu(anchorView, items, batchSize, isCurrentAction);
            return;
        }

        final BookItem item = items.get(index);
        // Read here on the UI thread, before the work moves to the executor.
        final String currentCatalogId = activity.currentCatalogId();
        final Consumer itemConsumer = canAccess -> scheduleUpdate(
            item, currentCatalogId, anchorView, items, batchSize, isCurrentAction, index, (Boolean) canAccess
        );
        if (item.needsLookup) {
            try {
                // Access counts as granted only when the update callback's response is null; a
                // thrown exception counts as denied.
                item.bookEntry.update(response -> itemConsumer.accept(response == null));
            } catch (RuntimeException ignored) {
                itemConsumer.accept(false);
            }
            return;
        }
        itemConsumer.accept(true);
    }

    /**
     * A detached anchor cannot host a popup, so the run ends. One item can fall into several
     * sections at once; share takes any item with a non-empty title.
     */
    private void showMenu(final View anchorView,
                          final List<BookItem> items,
                          final int batchSize,
                          final BooleanSupplier isCurrentAction) {
        if (!anchorView.isAttachedToWindow()) {
            finishUpdate(anchorView, items);
            return;
        }
        final PopupMenu currentPopup = new PopupMenu(activity, anchorView);
        popupMenu = currentPopup;
        final List<BookItem> availableItems = new ArrayList<>();
        final List<BookItem> saveForLaterItems = new ArrayList<>();
        final List<BookItem> removeFromSavedItems = new ArrayList<>();
        final List<BookItem> shareItems = new ArrayList<>();
        for (final BookItem item : items) {
            if (item.available) {
                availableItems.add(item);
            }
            if (item.canSaveForLater) {
                saveForLaterItems.add(item);
            }
            if (item.canRemoveFromSaved) {
                removeFromSavedItems.add(item);
            }
            if (!TextUtils.isEmpty(item.title)) {
                shareItems.add(item);
            }
        }
        addSection(currentPopup, BookshelfResourceIds.resLowerN, ResourceIds.resLf, availableItems);
        addSection(currentPopup, BookshelfResourceIds.resLowerS3, ResourceIds.resJ1, saveForLaterItems);
        addSection(currentPopup, BookshelfResourceIds.resLowerR3, ResourceIds.resI1, removeFromSavedItems);
        addSection(currentPopup, BookshelfResourceIds.resLowerW, ResourceIds.resK, shareItems);
        // Order 100 is above the section orders (0 to 3), so the clear item always comes last.
        currentPopup.getMenu().add(BookshelfResourceIds.resLowerP, Menu.NONE, 100, ResourceIds.resLn0);
        // A one-element array so the lambdas can both read and set the flag.
        final boolean[] actionStarted = new boolean[] { false };
        currentPopup.setOnMenuItemClickListener(itemMenu -> onMenuItemSelected(
            isCurrentAction, shareItems, availableItems, saveForLaterItems,
            removeFromSavedItems, actionStarted, items, batchSize, itemMenu
        ));
        currentPopup.setOnDismissListener(menu -> onMenuDismissed(actionStarted, anchorView, items, menu));
        MenuHelper.setIconsVisible(currentPopup.getMenu(), true);
        currentPopup.show();
    }

    /**
     * Hands the targets to AsyncSequence, with batchSize minus the target count as its second
     * argument. For example, batchSize 10 with 3 targets passes 7. handler::post gives it a way to
     * post work to the main looper. items, not targetItems, go to showResult so every item is
     * handled at the end.
     */
    private void startBatch(final List<BookItem> items,
                            final List<BookItem> targetItems,
                            final int batchSize,
                            final String actionUrl,
                            final int titleResource,
            final BooleanSupplier isCurrentAction) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncSequence.start(
            targetItems,
            batchSize - targetItems.size(),
            handler::post,
            (item, itemConsumer) -> performAction(actionUrl, (BookItem) item, itemConsumer),
            result -> showResult(items, actionUrl, isCurrentAction, titleResource, (AsyncSequence.SequenceResult) result)
        );
    }

    /**
     * Entry point. The anchor stays disabled until the menu opens or the run ends, which blocks a
     * second start while one is in progress.
     */
    void start(final View anchorView,
               final List<BookItem> items,
               final int batchSize,
               final BooleanSupplier isCurrentAction) {
        busy = true;
        anchorView.setEnabled(false);
        updateFrom(anchorView, items, batchSize, isCurrentAction, 0);
    }

    /**
     * Does nothing when no popup is shown. Dismissing fires onMenuDismissed.
     */
    void dismissMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * True from start until finishUpdate or showResult runs.
     */
    boolean isBusy() {
        return busy;
    }
}
