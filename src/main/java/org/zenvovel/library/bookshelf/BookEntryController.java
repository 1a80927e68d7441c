/*
 * Binds catalog book entries to a list item and its status indicator, and handles taps, entry
 * menus, downloads, book-info lookups and save-for-later actions for them. Each action looks up a
 * locally stored book on BookCovers2.executor and then posts back to the UI thread. There,
 * isCurrentView compares the target view's tag, which bindEntryView sets to the linkOf key, so
 * results for a rebound view are dropped. The indicator's tag holds a ViewState whose generation
 * is bumped by updateItemView, which lets applyLoadedBook ignore lookups overtaken by later
 * updates. Work that outlives a call runs on a duplicate of the BookEntry, closed by the callback
 * or menu-dismiss listener that finishes it.
 */
package org.zenvovel.library.bookshelf;

import ui.MediaControls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.Objects;

import app.download.BookFiles;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookStringCache;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;

/**
 * One instance serves one LibraryActivity; methods that touch views run on the UI thread, while
 * loadBook is only called from executor tasks.
 */
final class BookEntryController {
    private final LibraryActivity activity;
    private final LoadingHost host;

    // Indicator state; generation changes on every indicator update so late async results are ignored
    private static final class ViewState {
        /**
         * Same key as the target view's tag (the linkOf result); decides whether the previous
         * state's book may be carried over.
         */
        final String tag;
        /**
         * True only when the entry's borrow state is AVAILABLE; updateItemView reads it to decide
         * on the borrow icon.
         */
        final boolean available;
        /**
         * Last local book applied to the indicator; every updateItemView call overwrites it,
         * possibly with null.
         */
        Book book;
        int generation;

        /**
         * The book is carried over only when the indicator's old tag is a ViewState with the same
         * link, so rebinding the same entry keeps its known book while a different entry starts
         * with none; generation always restarts at 0.
         */
        ViewState(String tag, boolean available, Object previous) {
            this.tag = tag;
            this.available = available;
            if (previous instanceof ViewState && tag.equals(((ViewState)previous).tag)) {
                this.book = ((ViewState)previous).book;
            }
        }
    }

    /**
     * isActive gates every late UI update, setLoading brackets the borrow, info and save actions,
     * and refresh is called after a successful save toggle.
     */
    interface LoadingHost {
        boolean isActive();

        void setLoading(boolean value);

        void refresh();
    }

    BookEntryController(LibraryActivity activity, LoadingHost host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Called on each bind of a list item; installs the ViewState before the first updateItemView
     * so that call bumps its generation.
     */
    void bindEntryView(View target, View indicator, BookEntry entry, boolean smallIndicator) {
        DownloadManager.DownloadRequest request = DownloadManager.DownloadRequest.fromEntry(entry);
        int statusTextRes = getStatusTextRes(entry);
        String link = linkOf(entry, request);
        final BookEntry.BorrowInfo borrowInfo = entry.getBorrowInfo();
        final ViewState viewState = new ViewState(
            link,
            borrowInfo != null && borrowInfo.state == BookEntry.BorrowState.AVAILABLE,
            indicator != null ? indicator.getTag() : null
        );
        if (indicator != null) {
            indicator.setTag(viewState);
        }
        // isCurrentView compares against this tag later; binding another entry to the view
        // replaces it and makes every pending callback for the old entry a no-op.
        target.setTag(link);
        // Taps are allowed only while the download state for this request is IDLE.
        target.setEnabled(DownloadManager.getState(request) == DownloadManager.DownloadState.IDLE);
        // The first draw uses the carried-over book, so the indicator reflects it before the
        // background lookup finishes.
        updateItemView(indicator, request, viewState.book, statusTextRes);
        target.setOnClickListener(view -> onEntryClicked(entry, indicator, request, link, smallIndicator, statusTextRes, view));
        bindBookInfoLookup(target, indicator, request, link, statusTextRes);
        // With neither href nor alternate URL there is nothing to look up, so the view is bound
        // with no local book and no task is queued.
        if (!hasAnyLink(request)) {
            activity.bindBook(target, null);
            return;
        }
        // Example: the new ViewState starts at 0, updateItemView above makes it 1, and 1 is
        // captured; if a download callback redraws the indicator before the lookup returns,
        // generation becomes 2 and the result is discarded.
        final int generation = viewState.generation;
        BookCovers2.executor.execute(() -> loadAndApply(request, target, link, viewState, generation, indicator, statusTextRes));
    }

    private boolean hasAnyLink(DownloadManager.DownloadRequest request) {
        return !TextUtils.isEmpty(request.href) || !TextUtils.isEmpty(request.alternateUrl);
    }

    private boolean isCurrentView(View targetView, final String entryLink) {
        return host.isActive() && entryLink.equals(targetView.getTag());
    }

    /**
     * Tries href first and falls back to alternateUrl only when href yields no usable book.
     */
    Book loadBook(DownloadManager.DownloadRequest request) {
        final LibraryClient client = LibraryClient.getInstance(activity);
        final Book dbBook = findBook(client, request.href);
        return dbBook != null ? dbBook : findBook(client, request.alternateUrl);
    }

    /**
     * Returns null for an empty link, a link with no stored book, a stored book whose files are
     * not on the device, or any exception from parsing or the query.
     */
    private Book findBook(LibraryClient client, final String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        try {
            final Book localBook = client.getBookByUri(Uri.parse(link));
            return localBook != null && BookFiles.hasLocalFiles(activity, localBook) ? localBook : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Background half of the bind-time lookup; the result is handed to applyLoadedBook on the UI
     * thread.
     */
    private void loadAndApply(
        DownloadManager.DownloadRequest request,
        View targetView,
        String entryLink,
        ViewState viewState,
        int generation,
        View indicator,
        int statusTextRes
    ) {
        final Book dbBook = loadBook(request);
        activity.runOnUiThread(() -> applyLoadedBook(targetView, entryLink, viewState, generation, indicator, dbBook, request, statusTextRes));
    }

    private void applyLoadedBook(
        View targetView,
        String entryLink,
        ViewState viewState,
        int generation,
        View indicator,
        Book dbBook,
        DownloadManager.DownloadRequest request,
        int statusTextRes
    ) {
        // Three staleness checks: the activity and target tag, the generation captured at bind
        // time, and whether the indicator still holds this exact ViewState instance rather than
        // one from a later bind.
        if (!isCurrentView(targetView, entryLink) || viewState.generation != generation || (indicator != null && indicator.getTag() != viewState)) {
            return;
        }
        activity.bindBook(targetView, dbBook);
        updateItemView(indicator, request, dbBook, statusTextRes);
    }

    /**
     * When activity.isPanelShown() is true the tap is handled by startBackgroundLoad; otherwise it
     * goes on to open or download.
     */
    private void onEntryClicked(
        BookEntry entry,
        View indicator,
        DownloadManager.DownloadRequest request,
        String link,
        boolean smallIndicator,
        int statusTextRes,
        View view
    ) {
        activity.onEntryClick();
        if (!startBackgroundLoad(view, entry)) {
            openOrDownload(view, indicator, entry, request, link, smallIndicator, statusTextRes);
        }
    }

    private void openOrDownload(
        View targetView,
        View indicator,
        BookEntry entry,
        DownloadManager.DownloadRequest request,
        String link,
        boolean smallIndicator,
        int statusTextRes
    ) {
        // Large indicators go straight to the book-info flow; only small ones try to open or
        // download.
        if (!smallIndicator) {
            startBorrowAction(targetView, entry);
            return;
        }
        // Stays disabled until applyBorrowResult or a download callback enables it again, so a
        // second tap cannot queue another lookup.
        targetView.setEnabled(false);
        BookCovers2.executor.execute(() -> resolveAndApplyAction(request, targetView, link, indicator, statusTextRes, entry));
    }

    /**
     * Returns true when it took over the tap. The entry is duplicated because the lookup outlives
     * the caller's entry; applyOpenedBook closes the copy.
     */
    private boolean startBackgroundLoad(View targetView, BookEntry entry) {
        if (!activity.isPanelShown()) {
            return false;
        }
        final BookEntry entryCopy = entry.duplicate();
        final DownloadManager.DownloadRequest request = DownloadManager.DownloadRequest.fromEntry(entryCopy);
        final String link = linkOf(entryCopy, request);
        targetView.setEnabled(false);
        BookCovers2.executor.execute(() -> onBookResolvedForOpen(request, targetView, link, entryCopy));
        return true;
    }

    private void onBookResolvedForOpen(DownloadManager.DownloadRequest request, View targetView, String link, BookEntry entryCopy) {
        final Book dbBook = loadBook(request);
        activity.runOnUiThread(() -> applyOpenedBook(targetView, link, dbBook, entryCopy));
    }

    private void applyOpenedBook(
        View targetView,
        String link,
        Book dbBook,
        BookEntry entryCopy
    ) {
        // The finally block closes the copy whether or not the view is still current.
        try {
            if (!isCurrentView(targetView, link)) {
                return;
            }
            targetView.setEnabled(true);
            activity.bindBook(targetView, dbBook);
            activity.onBookSelect(targetView, entryCopy, dbBook);
        } finally {
            entryCopy.close();
        }
    }

    /**
     * With the panel shown this behaves like a tap; otherwise the local book is resolved in the
     * background and a menu is shown, which then owns entryCopy.
     */
    void openEntry(View anchor, BookEntry entry, boolean smallThumbnail) {
        if (startBackgroundLoad(anchor, entry)) {
            return;
        }
        final BookEntry entryCopy = entry.duplicate();
        final DownloadManager.DownloadRequest request = DownloadManager.DownloadRequest.fromEntry(entryCopy);
        final String link = linkOf(entryCopy, request);
        BookCovers2.executor.execute(() -> resolveAndApplyMenu(request, anchor, link, entryCopy, smallThumbnail));
    }

    /**
     * Shows the local book's info if one is stored, else the network info screen. The anchor's
     * current tag is captured so onBorrowResult can detect a rebind; the loading flag stays on
     * until onBorrowResult runs.
     */
    void startBorrowAction(View anchor, BookEntry entry) {
        final BookEntry entryCopy = entry.duplicate();
        final DownloadManager.DownloadRequest request = DownloadManager.DownloadRequest.fromEntry(entryCopy);
        final Object previousTag = anchor.getTag();
        anchor.setEnabled(false);
        host.setLoading(true);
        BookCovers2.executor.execute(() -> loadAndHandleBorrow(request, previousTag, anchor, entryCopy));
    }

    /**
     * Refreshes the entry through update before opening NetworkBookInfoActivity. The callback
     * passed to update moves to showBookInfo on the UI thread; if update throws, the same steps
     * run at once in the catch block, and the copy is closed after launching.
     */
    private void requestBookInfo(final View targetView, BookEntry entry) {
        final String catalogId = activity.getCurrentCatalogId();
        targetView.setEnabled(false);
        host.setLoading(true);
        final BookEntry entryCopy = entry.duplicate();
        try {
            entryCopy.update(error -> onOpenError(targetView, entryCopy, catalogId, error));
        } catch (Throwable t) {
            if (host.isActive()) {
                targetView.setEnabled(true);
                host.setLoading(false);
                NetworkBookInfoActivity.launchFor(activity, entryCopy, catalogId);
            }
            entryCopy.close();
        }
    }

    /**
     * The error value is not inspected; the info screen is launched regardless.
     */
    private void onOpenError(
        View targetView,
        BookEntry entryCopy,
        String catalogId,
        ErrorResponse error
    ) {
        activity.runOnUiThread(() -> showBookInfo(targetView, entryCopy, catalogId));
    }

    private void showBookInfo(
        View targetView,
        BookEntry entryCopy,
        String catalogId
    ) {
        // When the activity is no longer active nothing is shown, but the copy is still closed.
        if (host.isActive()) {
            targetView.setEnabled(true);
            host.setLoading(false);
            NetworkBookInfoActivity.launchFor(activity, entryCopy, catalogId);
        }
        entryCopy.close();
    }

    private void loadAndHandleBorrow(
        DownloadManager.DownloadRequest request,
        Object previousTag,
        View targetView,
        BookEntry entryCopy
    ) {
        final Book dbBook = loadBook(request);
        activity.runOnUiThread(() -> onBorrowResult(previousTag, targetView, dbBook, request, entryCopy));
    }

    private void onBorrowResult(Object previousTag, View targetView, Book dbBook, DownloadManager.DownloadRequest request, BookEntry entryCopy) {
        try {
            // Loading is cleared before the tag check, so it turns off even when the view has been
            // rebound.
            if (!host.isActive()) {
                return;
            }
            host.setLoading(false);
            if (!Objects.equals(previousTag, targetView.getTag())) {
                return;
            }
            targetView.setEnabled(true);
            // A stored book opens its local info after its series string is recorded; otherwise
            // requestBookInfo makes its own duplicate, so closing entryCopy in finally does not
            // affect it.
            if (dbBook != null) {
                setBookLabel(dbBook, request.series);
                BookContextMenu.openBookInfo(activity, dbBook);
            } else {
                requestBookInfo(targetView, entryCopy);
            }
        } finally {
            entryCopy.close();
        }
    }

    /**
     * Example: an empty string or the exact text "Download failed" becomes the localized
     * downloadFailed string, which is then inserted into the downloadError format; any other text
     * is inserted as is.
     */
    private String formatErrorText(String error) {
        if (TextUtils.isEmpty(error) || "Download failed".equals(error)) {
            error = activity.getString(ResourceIds.downloadFailed);
        }
        return activity.getString(ResourceIds.downloadError, error);
    }

    /**
     * Starts a download whose listener posts every callback to the UI thread. When openActivity is
     * true, a successful download also opens the book, even if the view was rebound, as long as
     * the activity is active.
     */
    private void startBorrowOrDownload(final View targetView, View indicator, final DownloadManager.DownloadRequest request, final String link, boolean openActivity, int textResId) {
        final boolean openBookOnSuccess = openActivity;
        if (!DownloadManager.startDownload(activity.getApplicationContext(), request, new DownloadManager.DownloadListener() {
            // Called on every state change; redraws with no book so the indicator can switch
            // between the download icon and the progress view.
            private void resetView(View targetView, String link, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                if (!isCurrentView(targetView, link)) {
                    return;
                }
                updateItemView(indicator, request, null, textResId);
            }

            private void openOrApply(boolean openBookOnSuccess, Book dbBook, View targetView, String link, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                if (isCurrentView(targetView, link)) {
                    targetView.setEnabled(true);
                    activity.bindBook(targetView, dbBook);
                    updateItemView(indicator, request, dbBook, textResId);
                }
                // Opening depends only on host.isActive, not on isCurrentView.
                if (openBookOnSuccess && host.isActive()) {
                    BookCovers2.openBookActivity(activity, dbBook);
                }
            }

            private void showError(ErrorResponse error, View targetView, String link, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                // The message is built before the activity check; the toast appears even for a
                // rebound view, while the item is restored only if it is still current.
                final String errorText = NetworkErrorMessages.describeError(activity, error);
                if (!host.isActive()) {
                    return;
                }
                if (isCurrentView(targetView, link)) {
                    targetView.setEnabled(true);
                    updateItemView(indicator, request, null, textResId);
                }
                MediaControls.fromText(activity, formatErrorText(errorText), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStateChanged(DownloadManager.DownloadState state) {
                activity.runOnUiThread(() -> resetView(targetView, link, indicator, request, textResId));
            }

            @Override
            public void onSuccess(Book book) {
                activity.runOnUiThread(() -> openOrApply(openBookOnSuccess, book, targetView, link, indicator, request, textResId));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                activity.runOnUiThread(() -> showError(error, targetView, link, indicator, request, textResId));
            }
        })) {
            // startDownload returned false, so enabling follows the current download state and the
            // indicator is redrawn with no book.
            targetView.setEnabled(DownloadManager.getState(request) == DownloadManager.DownloadState.IDLE);
            updateItemView(indicator, request, null, textResId);
        }
    }

    /**
     * Registers a listener with DownloadManager for this request so that later state changes,
     * success and failure of its download update the item. When addListener returns true and the
     * view still shows this entry, the target is enabled.
     */
    private void bindBookInfoLookup(View targetView, View indicator, DownloadManager.DownloadRequest request, String link, int textResId) {
        if (DownloadManager.addListener(request, new DownloadManager.DownloadListener() {
            private void resetView(View targetView, String link, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                if (!isCurrentView(targetView, link)) {
                    return;
                }
                updateItemView(indicator, request, null, textResId);
            }

            private void applyLoadedView(View targetView, String link, Book dbBook, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                if (!isCurrentView(targetView, link)) {
                    return;
                }
                targetView.setEnabled(true);
                activity.bindBook(targetView, dbBook);
                updateItemView(indicator, request, dbBook, textResId);
            }

            // After a failure the item becomes tappable again and the indicator returns to its
            // no-book state.
            private void retryFailed(View targetView, String link, View indicator, DownloadManager.DownloadRequest request, int textResId) {
                if (!isCurrentView(targetView, link)) {
                    return;
                }
                targetView.setEnabled(true);
                updateItemView(indicator, request, null, textResId);
            }

            @Override
            public void onStateChanged(DownloadManager.DownloadState state) {
                activity.runOnUiThread(() -> resetView(targetView, link, indicator, request, textResId));
            }

            @Override
            public void onSuccess(Book book) {
                activity.runOnUiThread(() -> applyLoadedView(targetView, link, book, indicator, request, textResId));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                activity.runOnUiThread(() -> retryFailed(targetView, link, indicator, request, textResId));
            }
        }) && isCurrentView(targetView, link)) {
            targetView.setEnabled(true);
        }
    }

    // Shows a status label, a download/borrow icon or download progress on the indicator
    private void updateItemView(View indicator, DownloadManager.DownloadRequest request, Book book, int textResId) {
        if (indicator == null) {
            return;
        }
        // Every call stores the book and bumps generation, invalidating bind-time lookups queued
        // before it.
        final Object tag = indicator.getTag();
        if (tag instanceof ViewState) {
            ((ViewState) tag).book = book;
            ((ViewState) tag).generation++;
        }
        final ImageView iconView = indicator.findViewById(BookshelfResourceIds.actionIcon);
        final View progressBar = indicator.findViewById(BookshelfResourceIds.statusLabel);
        final View urlView = indicator.findViewById(BookshelfResourceIds.downloadProgress);
        // If the layout lacks any of the three children, the whole indicator is hidden.
        if (iconView == null || progressBar == null || urlView == null) {
            indicator.setVisibility(View.GONE);
            return;
        }

        // Cases: a nonzero textResId shows only the status label; otherwise a valid request
        // without a local book shows the download icon, swapped for the downloadProgress view once
        // the state is not IDLE; otherwise an AVAILABLE entry without a local book shows the
        // borrow icon; a local book with textResId 0 hides the indicator.
        final boolean hasOpenTextSlot = textResId != 0;
        final boolean canDownload = !hasOpenTextSlot && request.isValid() && book == null;
        // Download wins: canBorrow requires canDownload to be false, so an available entry with a
        // valid request shows the download icon.
        final boolean canBorrow = !hasOpenTextSlot && !canDownload && book == null
            && indicator.getTag() instanceof ViewState && ((ViewState) indicator.getTag()).available;
        final boolean hasRequest = canDownload && DownloadManager.getState(request) != DownloadManager.DownloadState.IDLE;
        // The content description follows the same priority: status text, then borrow, then
        // download.
        indicator.setContentDescription(activity.getString(hasOpenTextSlot ? textResId : (canBorrow ? ResourceIds.borrowDescription : ResourceIds.downloadDescription)));
        indicator.setVisibility(hasOpenTextSlot || canDownload || canBorrow ? View.VISIBLE : View.GONE);
        iconView.setImageResource(canBorrow ? R$drawable.bks_ic_borrow : R$drawable.ic_download);
        // The icon is hidden while the status label shows, when neither action applies, or while
        // progress is displayed.
        iconView.setVisibility(hasOpenTextSlot || !canDownload && !canBorrow || hasRequest
            ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(hasOpenTextSlot
            ? View.VISIBLE : View.GONE);
        urlView.setVisibility(hasRequest
            ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes to BookStringCache only for a non-empty value; null or empty leaves the cache
     * untouched.
     */
    private static void setBookLabel(Book book, String catalogUrl) {
        if (!TextUtils.isEmpty(catalogUrl)) {
            BookStringCache.putForBook(book, catalogUrl);
        }
    }

    /**
     * 0 means no status label. A buy offer, missing borrow info and AVAILABLE all give 0; RESERVED
     * maps to statusReserved and any other state to statusUnavailable.
     */
    private int getStatusTextRes(BookEntry entry) {
        if (entry.hasBuyOffer()) {
            return 0;
        }
        BookEntry.BorrowInfo info = entry.getBorrowInfo();
        if (info == null || info.state == BookEntry.BorrowState.AVAILABLE) {
            return 0;
        }
        return info.state == BookEntry.BorrowState.RESERVED ? ResourceIds.statusReserved : ResourceIds.statusUnavailable;
    }

    /**
     * Sends the alternate URL as plain text through a chooser; a toast reports a missing URL or no
     * activity able to receive it.
     */
    private void shareEntryLink(BookEntry entry) {
        final String link = entry.getAlternateUrl();
        if (TextUtils.isEmpty(link)) {
            MediaControls.fromResource(activity, ResourceIds.shareFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, link);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(ResourceIds.share)));
        } catch (ActivityNotFoundException exception) {
            MediaControls.fromResource(activity, ResourceIds.shareFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the identity key used for both tags: alternate URL first, then href, else the title
     * and comma-joined authors on two lines, e.g. title "T" with authors {"X","Y"} gives "T\nX,Y";
     * null authors give an empty second line.
     */
    private String linkOf(BookEntry entry, DownloadManager.DownloadRequest request) {
        if (!TextUtils.isEmpty(request.alternateUrl)) {
            return request.alternateUrl;
        }
        if (!TextUtils.isEmpty(request.href)) {
            return request.href;
        }
        final String[] authors = entry.getAuthors();
        return entry.getTitle() + "\n" + TextUtils.join(",", authors != null ? authors : new String[0]);
    }

    /**
     * Skips the database when the request has no link at all, so applyBorrowResult receives null.
     */
    private void resolveAndApplyAction(
        DownloadManager.DownloadRequest request,
        View targetView,
        String link,
        View indicator,
        int textResId,
        BookEntry entryCopy
    ) {
        final Book dbBook = hasAnyLink(request) ? loadBook(request) : null;
        activity.runOnUiThread(() -> applyBorrowResult(targetView, link, dbBook, request, indicator, textResId, entryCopy));
    }

    private void applyBorrowResult(
        View targetView,
        String link,
        Book dbBook,
        DownloadManager.DownloadRequest request,
        View indicator,
        int textResId,
        BookEntry entryCopy
    ) {
        // A rebound view is left alone; its new binding sets its enabled state.
        if (!isCurrentView(targetView, link)) {
            return;
        }
        // A stored book opens directly; else a valid request downloads and opens on success; else
        // the book-info flow runs.
        if (dbBook != null) {
            targetView.setEnabled(true);
            setBookLabel(dbBook, request.series);
            BookCovers2.openBookActivity(activity, dbBook);
            return;
        }
        if (request.isValid()) {
            startBorrowOrDownload(targetView, indicator, request, link, true, textResId);
            return;
        }
        targetView.setEnabled(true);
        startBorrowAction(targetView, entryCopy);
    }

    private void resolveAndApplyMenu(
        DownloadManager.DownloadRequest request,
        View targetView,
        String link,
        BookEntry entryCopy,
        boolean smallThumbnail
    ) {
        final Book dbBook = hasAnyLink(request) ? loadBook(request) : null;
        activity.runOnUiThread(() -> applyMenuResult(targetView, link, entryCopy, dbBook, request, smallThumbnail));
    }

    private void applyMenuResult(
        View targetView,
        String link,
        BookEntry entryCopy,
        Book dbBook,
        DownloadManager.DownloadRequest request,
        boolean smallThumbnail
    ) {
        // The popup needs an attached anchor; on either failure no menu will own the copy, so it
        // is closed here.
        if (!isCurrentView(targetView, link) || !targetView.isAttachedToWindow()) {
            entryCopy.close();
            return;
        }
        activity.bindBook(targetView, dbBook);
        showEntryMenu(targetView, entryCopy, request, dbBook, smallThumbnail);
    }

    private void showEntryMenu(
        View targetView,
        BookEntry entryCopy,
        DownloadManager.DownloadRequest request,
        Book dbBook,
        boolean smallThumbnail
    ) {
        // A stored book gets the local book context menu instead of this one.
        if (dbBook != null) {
            showBookPopup(targetView, entryCopy, dbBook);
            return;
        }

        final PopupMenu popup = new PopupMenu(activity, targetView);

        if (activity.canSelectNow()) {
            popup.getMenu().add(0, BookshelfResourceIds.selectItem, 0, ResourceIds.select);
        }

        // Order values: select 0, download and book info at 10 and 20, share 30, save 40. A small
        // thumbnail with a valid request puts download first and book info second; a large one
        // reverses them; an invalid request adds only book info at 10.
        if (smallThumbnail && request.isValid()) {
            popup.getMenu().add(0, BookshelfResourceIds.downloadItem, 10, ResourceIds.download);
        } else {
            popup.getMenu().add(0, BookshelfResourceIds.bookInfoItem, 10, ResourceIds.bookInfo);
        }

        if (!smallThumbnail && request.isValid()) {
            popup.getMenu().add(0, BookshelfResourceIds.downloadItem, 20, ResourceIds.download);
        } else if (smallThumbnail && request.isValid()) {
            popup.getMenu().add(0, BookshelfResourceIds.bookInfoItem, 20, ResourceIds.bookInfo);
        }

        MenuItem copyItem = popup.getMenu().add(0, BookshelfResourceIds.shareItem, 30, ResourceIds.share);
        // Share stays in the menu but is disabled without an alternate URL.
        copyItem.setEnabled(!TextUtils.isEmpty(entryCopy.getAlternateUrl()));

        final BookEntry.Link catalogLink = entryCopy.getSavedBooksLink();
        final boolean saved = SaveActions.isRemoveAction(
            entryCopy.hasAction("https://readino.com/opds/rel/action/remove-from-saved"),
            catalogLink != null ? catalogLink.title : null,
            activity.getCurrentCatalogId()
        );
        final boolean canSave = entryCopy.hasAction("https://readino.com/opds/rel/action/save-for-later");
        // True only when neither action is offered but the entry has a saved-books link, so the
        // item opens that catalog instead of toggling.
        final boolean hasSave = !canSave && !saved && catalogLink != null;
        if (canSave || saved || hasSave) {
            // Label priority: remove when saved, else open-saved when hasSave, else save for
            // later.
            popup.getMenu().add(0, BookshelfResourceIds.saveItem, 40, saved ? ResourceIds.removeFromSaved : (hasSave ? ResourceIds.openSaved : ResourceIds.saveForLater));
        }

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(targetView, entryCopy, request, smallThumbnail, hasSave, catalogLink, saved, item));

        // From here the popup owns entryCopy and dismissal closes it.
        popup.setOnDismissListener(menu -> entryCopy.close());

        popup.show();
    }

    /**
     * Download passes no indicator and textResId 0 and uses smallThumbnail as openActivity, so
     * only small-thumbnail entries open the book once downloaded. Returns false for ids it does
     * not handle.
     */
    private boolean onMenuItemSelected(View targetView, BookEntry entryCopy, DownloadManager.DownloadRequest request, boolean smallThumbnail, boolean hasSave, BookEntry.Link catalogLink, boolean saved, MenuItem item) {
        int id = item.getItemId();
        if (id == BookshelfResourceIds.selectItem) {
            activity.toggleNetworkBook(targetView, entryCopy);
        } else if (id == BookshelfResourceIds.downloadItem) {
            targetView.setEnabled(false);
            startBorrowOrDownload(targetView, null, request, linkOf(entryCopy, request), smallThumbnail, 0);
        } else if (id == BookshelfResourceIds.bookInfoItem) {
            startBorrowAction(targetView, entryCopy);
        } else if (id == BookshelfResourceIds.shareItem) {
            shareEntryLink(entryCopy);
        } else if (id == BookshelfResourceIds.saveItem) {
            // catalogLink is non-null whenever hasSave is true, by how hasSave is computed.
            if (hasSave) {
                activity.openCatalog(entryCopy.getRootCatalogUrl(), catalogLink.title);
            } else {
                toggleSavedForLater(entryCopy, saved);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Records the entry's root catalog URL for the book and adds a network-info action that reruns
     * requestBookInfo with its own duplicate; host::refresh is passed to BookContextMenu, and
     * dismissal closes the copy.
     */
    private void showBookPopup(View targetView, BookEntry entryCopy, Book localBook) {
        setBookLabel(localBook, entryCopy.getRootCatalogUrl());
        final SparseArray<BookContextMenu.BookAction> additionalActions =
            new SparseArray<>();
        additionalActions.put(BookshelfResourceIds.networkInfoItem, new BookContextMenu.BookAction() {
            @Override
            void perform(LibraryActivity activity, Book book) {
                requestBookInfo(targetView, entryCopy);
            }
        });
        final BookContextMenu menu = new BookContextMenu(activity, localBook, targetView, additionalActions, host::refresh);
        menu.setOnDismissListener(m -> entryCopy.close());
        menu.show();
    }

    /**
     * The action is checked again before running. A separate duplicate performs the call and is
     * closed on the UI thread before the result is shown, independent of entryCopy, which the
     * popup closes on dismiss.
     */
    private void toggleSavedForLater(BookEntry entryCopy, boolean saved) {
        final String actionId = saved
            ? "https://readino.com/opds/rel/action/remove-from-saved"
            : "https://readino.com/opds/rel/action/save-for-later";
        if (!entryCopy.hasAction(actionId)) {
            MediaControls.fromResource(activity, saved ? ResourceIds.removeFromSavedFailed : ResourceIds.saveForLaterFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        host.setLoading(true);
        final BookEntry actionCopy = entryCopy.duplicate();
        actionCopy.runAction(actionId, new Catalog.Callback() {
            // The parameter receives the outer saved value; true means a removal was attempted.
            private void showSucceeded(boolean saved) {
                if (!host.isActive()) {
                    return;
                }
                host.setLoading(false);
                // The list is refreshed only after a successful toggle; a failure just clears
                // loading and shows a toast.
                host.refresh();
                MediaControls.fromResource(activity, saved ? ResourceIds.removedFromSaved : ResourceIds.savedForLater, Toast.LENGTH_SHORT).show();
            }

            private void showFailed(boolean saved) {
                if (!host.isActive()) {
                    return;
                }
                host.setLoading(false);
                MediaControls.fromResource(activity, saved ? ResourceIds.removeFromSavedFailed : ResourceIds.saveForLaterFailed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                activity.runOnUiThread(() -> {
                    actionCopy.close();
                    showSucceeded(saved);
                });
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                activity.runOnUiThread(() -> {
                    actionCopy.close();
                    showFailed(saved);
                });
            }
        });
    }
}
