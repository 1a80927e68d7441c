/*
 * Drives the library screen's list, which shows books, authors, series, failed uploads, or search
 * results that may include online catalogue groups. One BookSource subclass, installed by
 * openShelf or search through setSource, fills the shared books list; its load steps run as
 * Continuation chains on the UI thread and are dropped once another source takes over. Library
 * events are queued by onBookEvent, processed as a batch 300 ms later and passed to the current
 * source's applyEvents before rows are notified. queryState.attachView must run before any load,
 * because page sizing and scroll restore use its scroll helper, and registerDownloadReceiver is
 * paired with release.
 */
package org.zenvovel.library.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import download.BookDownloads;
import app.download.BookFiles;
import events.LibraryListenerDefaults;
import org.zenvovel.library.bookshelf.CatalogShelfAdapter.CoverRowLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.library.bookshelf.view.ProgressView;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.md.ThemeAttrs;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkEntry;
import org.zenvovel.sync.SyncAccount;
import org.zenvovel.sync.ServerResponseCodec;
import org.zenvovel.sync.SyncSettings;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.theme.ThemeButtons;
import org.json.JSONArray;
import org.json.JSONObject;

import ui.ProgressBars;
import androidx.core.util.Pair;
import util.SortKeyCollator;
import util.ViewFinder;

/**
 * Adapter for the main library grid; it also serves as the cover adapter and the activity's shelf
 * content, and routes every list change through the current BookSource.
 */
final class BookshelfAdapter extends RecyclerView.Adapter implements LibraryEventSource.Listener,
        CoverCardLayout.CoverAdapter, LibraryActivity.ShelfContent {
    /**
     * Collator for series sort keys, shared by every AllSeriesSource.
     */
    private static final SortKeyCollator sortCollator = new SortKeyCollator();
    /**
     * Natural Book order; filtered and failed-upload lists are kept sorted by it, so the
     * binary-search insertion in addIfAbsent finds the right place only while the whole list
     * follows this same order.
     */
    private static final Comparator bookComparator = (Comparator<Book>) (a, b) -> a.compareTo(b);
    /**
     * These three view types are layout resource ids, so onCreateViewHolder can inflate the view
     * type directly as a layout.
     */
    private static final int TYPE_BOOK_GRID_CARD = Layouts.bookCoverItem;
    private static final int TYPE_BOOK_LIST_CARD = Layouts.bookListItem;
    private static final int TYPE_SHELF_ENTRY_CARD = Layouts.catalogEntryCard;
    /**
     * Synthetic view types that are not inflated as layouts; onCreateViewHolder checks for them
     * before it falls back to inflating the view type.
     */
    private static final int TYPE_SHELF_ENTRY_ALL_BOOKS = 100001;
    private static final int TYPE_SHELF_ENTRY_ALL_BOOKS_WIDE = 100002;
    private static final int TYPE_LOADING = 100003;
    /**
     * Single worker thread shared by all adapter instances, so file-state checks and shelf-state
     * checks run one at a time, in the order they were submitted.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    private final LibraryActivity activity;
    private final BookEntryViewHolder.BookEntryActions cardListener;
    private final BookEntryController actions;
    /**
     * Backing list for every row: Book, Author, Series, LoadingItem, HeaderItem or EntryItem
     * objects. Sources and callbacks change it from several threads, so each compound change takes
     * the lock on this list.
     */
    private final List books = new ArrayList<>();
    /**
     * Bumped by invalidateShelfStates; a shelf check started under an older value stops and stores
     * nothing more.
     */
    private int generation;
    /**
     * Scroll states of group rows that are attached in covers-mode search. Weak keys let recycled
     * holders be collected without being removed here.
     */
    private final Set scrollHelpers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Current content provider; it is replaced only in setSource, and loads or events from any
     * other source are ignored.
     */
    private BookSource source;
    private boolean receiverRegistered;
    /**
     * Refreshes every row showing the book named in a download-state broadcast, then tells the
     * activity.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which matches only a book whose id is -1.
            long bookId = intent.getLongExtra(
                    "fbreader.downloader.book.id",
                    -1L
            );

            synchronized (books) {
                for (int i = 0; i < books.size(); i++) {
                    Object item = books.get(i);
                    if (!(item instanceof Book)) {
                        continue;
                    }
                    Book book = (Book) item;
                    if (book.getId() != bookId) {
                        continue;
                    }
                    int index = i;
                    // In search mode, list indexes differ from adapter positions because hidden
                    // items are skipped. positionOf converts the index and returns -1 for a hidden
                    // book, so no row is notified for it.
                    if (source instanceof SearchSource) {
                        index = ((SearchSource) source).positionOf(item);
                    }
                    if (index == -1) {
                        continue;
                    }
                    // The loop does not stop at the first hit, so each matching entry in the list
                    // gets its row refreshed.
                    notifyItemChanged(index);
                }
            }

            // Called even when no row matched, for example when the book is not on the current
            // shelf.
            activity.onDownloadStateChanged(bookId);
        }
    };

    /**
     * Shelf key to whether that shelf has any books. It is filled on the executor and read by
     * hasBooks; a missing key means not yet computed.
     */
    private final Map categoryResults = Collections.synchronizedMap(new HashMap<>());
    /**
     * Pairs of (event, source current when the event arrived) waiting for the next batch in
     * processPendingEvents.
     */
    private final List pendingEvents = Collections.synchronizedList(new LinkedList<>());

    /**
     * Tracks the current shelf or search key and the main grid's scroll state.
     */
    final QueryState queryState = new QueryState();

    /**
     * Sets up the controller for catalogue book entries and the actions used by their rows. The
     * refresh and loading callbacks do nothing here.
     */
    BookshelfAdapter(LibraryActivity activity) {
        this.activity = activity;
        actions = new BookEntryController(activity, new BookEntryController.LoadingHost() {
            @Override
            public void refresh() {
            }

            @Override
            public void setLoading(boolean busy) {
            }

            @Override
            public boolean isActive() {
                // Reports the activity as active only while it is neither finishing nor destroyed.
                return !activity.isFinishing() && !activity.isDestroyed();
            }
        });
        // Callbacks used by BookEntryViewHolder rows, which show books offered by online
        // catalogues in search results.
        cardListener = new BookEntryViewHolder.BookEntryActions() {
            @Override
            public void onBindItem(View view, BookEntry entry) {
                view.setOnClickListener(v -> {
                    actions.openEntry(v, entry, false);
                });
            }

            @Override
            public Catalog getCatalog(BookEntry entry) {
                // Only a search source holds catalogue entries, so other sources report no
                // catalogue.
                if (source instanceof SearchSource) {
                    return ((SearchSource) source).catalogOf(entry);
                }
                return null;
            }

            @Override
            public void onBindActions(View view, View badge, BookEntry entry) {
                actions.bindEntryView(view, badge, entry, false);
            }

            @Override
            public boolean isLongPressEnabled() {
                return true;
            }

            @Override
            public void onLongPress(View view, BookEntry entry) {
                activity.showEntryMenu(view, entry);
            }
        };
    }

    /**
     * Binds a list-mode book row. Text is refreshed on every bind, while the cover load and click
     * handlers are set up only when the card starts showing a different book.
     */
    private void bindListCard(MaterialCardView card, Book book, SparseArray menuActions) {
        TextView subtitleView = (TextView) ViewFinder.find(card, ViewIds.cardSubtitle);
        String subtitle = subtitle(book);
        // On the failed-uploads shelf the subtitle carries the upload error, so it is shown
        // whatever the show-authors option says. On other shelves it is shown only when the option
        // is on. An empty subtitle always hides the view.
        if (!TextUtils.isEmpty(subtitle) && (source instanceof FailedUploadsSource || AppComponent.get(activity).showAuthorsInListMode.getValue())) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        ((TextView) ViewFinder.find(card, ViewIds.cardTitle)).setText(book.getTitle());
        // The tag compare is by identity: the same Book object bound again only refreshes the
        // selection and file marks, which avoids reloading the cover and flicker.
        if (card.getTag() == book) {
            bindSelection(card, book);
            bindFileState(card, book);
            return;
        }
        // The tag is set before the async cover load so its callback can tell whether the card
        // still shows this book.
        card.setTag(book);
        bindSelection(card, book);
        bindFileState(card, book);
        ImageView coverView = (ImageView) ViewFinder.find(card, ViewIds.cardCover);
        ShelfUtil.setPlaceholder(coverView, MdThemeUtils.resolveColorAttr(card.getContext(), ThemeAttrs.placeholderColor));
        // The callback may arrive off the UI thread after the card was rebound. The tag is checked
        // before posting and again on the UI thread under the card lock, so a late bitmap never
        // lands on a card now showing another book.
        ShelfUtil.loadCover(activity, book, bitmap -> {
            if (bitmap != null && card.getTag() == book) {
                activity.runOnUiThread(() -> {
                    synchronized (card) {
                        if (card.getTag() == book) {
                            coverView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        // In selection mode a long press toggles selection like a click; otherwise it opens the
        // context menu with this source's extra actions.
        card.setOnLongClickListener(v -> {
            if (activity.isSelectionMode()) {
                activity.toggleSelection(book);
            } else {
                new BookContextMenu(activity, book, v, menuActions, null).show();
            }
            return true;
        });
        card.setOnClickListener(v -> {
            if (activity.isSelectionMode()) {
                activity.toggleSelection(book);
                return;
            }
            openBook(book, v, null, menuActions);
        });
    }

    /**
     * Binds an author or series card whose cover combines the covers of the first limit matching
     * books, and opens that shelf on click.
     */
    private void bindGroupCard(MaterialCardView card, Object tag, String title, org.zenvovel.book.BookMatcher filter, int limit, LibraryShelf shelf) {
        ViewFinder.find(card, ViewIds.selectionMark).setVisibility(View.GONE);
        // A card still tagged with the same author or series object keeps its cover and listeners;
        // only the selection mark is hidden again.
        if (card.getTag() == tag) {
            return;
        }
        card.setTag(tag);
        card.setContentDescription(title);
        ViewFinder.find(card, ViewIds.cardSubtitle).setVisibility(View.GONE);
        ((TextView) ViewFinder.find(card, ViewIds.cardTitle)).setText(title);
        ViewFinder.find(card, ViewIds.missingFileMark).setVisibility(View.GONE);
        ViewFinder.find(card, ViewIds.cloudMark).setVisibility(View.GONE);
        ViewFinder.find(card, ViewIds.downloadProgress).setVisibility(View.GONE);
        ShelfUtil.setPlaceholder((ImageView) ViewFinder.find(card, ViewIds.cardCover),
                MdThemeUtils.resolveColorAttr(card.getContext(), ThemeAttrs.placeholderColor));
        // Queries the library synchronously on the binding thread, and applies the sync account
        // filter so the sample matches what the shelf would show.
        List sample = LibraryClient.instance(activity).listBooksForQuery(org.zenvovel.book.BookQuery.firstPage(withSyncFilterOf(filter), limit));
        // The loader waits for sample.size() callbacks before combining. With an empty sample no
        // callback comes, so the placeholder stays.
        CoverLoader loader = new CoverLoader(card, tag, sample.size());
        for (int i = 0; i < sample.size(); i++) {
            int index = i;
            // index is a per-iteration copy so each callback fills its own slot in the loader's
            // bitmap array.
            ShelfUtil.loadCover(activity, (Book) sample.get(i), bitmap -> loader.onBitmapLoaded(index, bitmap));
        }
        card.setOnClickListener(v -> activity.openShelf(shelf));
    }

    /**
     * Posts a load step to the UI thread and restores the scroll position once the chain ends.
     */
    private void runContinuation(BookSource owner, Continuation continuation) {
        runContinuation(owner, continuation, true);
    }

    /**
     * restoreScroll false is used for load-more steps, which restore their own saved offset
     * instead.
     */
    private void runContinuation(BookSource owner, Continuation continuation, boolean restoreScroll) {
        activity.runOnUiThread(() -> runStep(owner, continuation, restoreScroll));
    }

    /**
     * Maps an adapter position to a list item. Position is taken modulo the item count (count 5,
     * position 7 gives index 2). Any exception, including division by zero on an empty list or an
     * index that is no longer valid after a concurrent change, yields null, which binds to
     * nothing.
     */
    private Object getItem(int position) {
        try {
            BookSource current = source;
            if (current instanceof SearchSource) {
                return ((SearchSource) current).itemAt(position % getItemCount());
            }
            return books.get(position % getItemCount());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows either the load-more button or the spinner, never both, depending on whether the
     * owning source is loading.
     */
    private void bindLoadingItem(View view, LoadingItem item) {
        View button = ViewFinder.find(view, ViewIds.loadMoreButton);
        ProgressBar progress = (ProgressBar) ViewFinder.find(view, ViewIds.loadMoreProgress);
        ProgressBars.tint(progress);
        button.setVisibility(item.source.isLoading() ? View.GONE : View.VISIBLE);
        progress.setVisibility(!item.source.isLoading() ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> item.source.loadMore());
    }

    /**
     * Shows the reading progress under the cover only when that option is on.
     */
    private void bindProgress(ProgressView view, Book book) {
        if (AppComponent.get(activity).showProgressUnderCover.getValue()) {
            view.setVisibility(View.VISIBLE);
            view.setProgress(book.getProgress());
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Element-wise equality with the live list. Books updated in place are the same objects, so
     * such changes keep the lists equal.
     */
    private boolean isCurrentList(List snapshot) {
        synchronized (books) {
            return snapshot.equals(books);
        }
    }

    /**
     * List-mode search header. It shows the title, a status that can be clicked when it carries a
     * retry action, an optional "more" link, and an arrow whose click expands or collapses the
     * group.
     */
    private void bindHeader(View view, HeaderItem header) {
        ((TextView) ViewFinder.find(view, ViewIds.headerTitle)).setText(header.title);
        TextView status = (TextView) ViewFinder.find(view, ViewIds.headerStatus);
        status.setText(header.getStatusText());
        status.setClickable(header.action != null);
        status.setOnClickListener(header.action != null ? (v -> header.action.run()) : null);
        // Header items exist only inside a SearchSource, so the cast holds whenever this binds.
        SearchSource search = (SearchSource) source;
        TextView more = (TextView) ViewFinder.find(view, ViewIds.headerMore);
        // "More" appears only in catalogue searches, and only once the header shows a count rather
        // than a status text (titleRes 0) with at least one result.
        boolean showMore = search.includeCatalogs && header.titleRes == 0 && header.count > 0;
        more.setText(MoreLabel.get(activity));
        more.setVisibility(showMore ? View.VISIBLE : View.GONE);
        more.setOnClickListener(showMore ? (v -> search.openGroup(header)) : null);
        // The arrow is rotated 90 degrees while the group is expanded and left at 0 while
        // collapsed.
        ViewFinder.find(view, ViewIds.headerArrow).setRotation(header.expanded ? 90.0F : 0.0F);
        view.setOnClickListener(v -> {
            BookSource current = source;
            if (current instanceof SearchSource) {
                ((SearchSource) current).toggle(header);
            }
        });
    }

    /**
     * First-page size: at least one gridSize, or more when the scroll helper's count is larger, so
     * a restored position lies inside the first page. It needs queryState.attachView to have run.
     */
    private int pageSize() {
        return Math.max(gridSize(), queryState.scrollHelper.getCount());
    }

    /**
     * Accessibility text has the "selected" string appended while the book is selected.
     */
    private void bindSelection(View view, Book book) {
        boolean selected = activity.isSelected(book);
        ViewFinder.find(view, ViewIds.selectionMark).setVisibility(selected ? View.VISIBLE : View.GONE);
        view.setContentDescription(selected ? book.getTitle() + ", " + activity.getString(Strings.selected) : book.getTitle());
    }

    private void bindSeriesCard(MaterialCardView card, org.zenvovel.book.Series series) {
        // Series cards combine up to three covers.
        bindGroupCard(card, series, series.getTitle(), new org.zenvovel.book.BookMatcher.SeriesMatcher(series), 3, new LibraryShelf.SeriesShelf(series));
    }

    /**
     * True when the book belongs to the account returned by syncAccount.
     */
    static boolean matchesSyncFilter(Context context, Book book) {
        return new org.zenvovel.book.BookMatcher.AccountMatcher(syncAccount(context)).matches(book);
    }

    /**
     * Sets file-state marks in two phases: at once from the cached BookState, then again after a
     * background check of downloadability and local files.
     */
    private void bindFileState(View view, Book book) {
        View missingMark = ViewFinder.find(view, ViewIds.missingFileMark);
        ProgressBar progress = (ProgressBar) ViewFinder.find(view, ViewIds.downloadProgress);
        // The spinner drawable is installed once per progress bar; later binds find it already
        // there.
        if (!(progress.getIndeterminateDrawable() instanceof IndeterminateSpinnerDrawable)) {
            progress.setIndeterminateDrawable(new IndeterminateSpinnerDrawable(view.getResources().getDisplayMetrics().density,
                    MdThemeUtils.resolveColorAttr(view.getContext(), ThemeAttrs.accentColor)));
        }
        // BookState copies the previous flags when it is the same book with the same uris, so a
        // rebind keeps the last known marks until the check returns. The state is stored on the
        // missing mark so the check's callback can tell whether it is still the latest.
        BookState state = new BookState(book, missingMark.getTag());
        missingMark.setTag(state);
        boolean cloudOnly = ShelfUtil.isCloudOnly(book);
        // Cloud-only books show the cloud mark straight away and skip the background check.
        if (cloudOnly) {
            state.downloading = true;
            state.ready = false;
        }
        updateFileState(view, book, state);
        if (cloudOnly) {
            return;
        }
        Context appContext = view.getContext().getApplicationContext();
        // The file checks run on the shared executor; the application context is captured so the
        // task holds no view context.
        executor.execute(() -> {
            boolean downloadable = BookDownloads.isDownloadable(appContext, book);
            // A book counts as missing only when it cannot be downloaded and has no local files.
            boolean missing = !downloadable && !BookFiles.hasLocalFiles(appContext, book);
            view.post(() -> {
                // The result is applied only if the view still shows this book and no newer
                // bindFileState replaced the state object.
                if (view.getTag() == book && missingMark.getTag() == state) {
                    // The downloading flag carries the downloadable result and ready carries the
                    // missing result; updateFileState reads them in that sense.
                    state.downloading = downloadable;
                    state.ready = missing;
                    updateFileState(view, book, state);
                }
            });
        });
    }

    /**
     * The missing mark follows ready and the cloud mark follows downloading. The progress bar
     * shows only while the book is flagged and a download is actually running, and the status icon
     * takes its place otherwise.
     */
    private void updateFileState(View view, Book book, BookState state) {
        boolean showProgress = state.downloading && BookDownloads.isDownloading(book);
        ViewFinder.find(view, ViewIds.missingFileMark).setVisibility(state.ready ? View.VISIBLE : View.GONE);
        ViewFinder.find(view, ViewIds.cloudMark).setVisibility(state.downloading ? View.VISIBLE : View.GONE);
        ViewFinder.find(view, ViewIds.statusIcon).setVisibility(!showProgress ? View.VISIBLE : View.GONE);
        ViewFinder.find(view, ViewIds.downloadProgress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Failed-upload dialog: the message is the upload error from subtitle, and the positive button
     * retries the upload.
     */
    private void showUploadFailureDialog(Book book) {
        AlertDialog dialog = new MonochromeDialogBuilder(activity)
                .setTitle(book.getTitle())
                .setMessage(subtitle(book))
                .setPositiveButton(Strings.retryUpload, (DialogInterface di, int which) -> retryUpload(book))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Buttons are styled in the show listener because dialog buttons exist only once the
        // dialog is shown.
        dialog.setOnShowListener(di -> ThemeButtons.styleDialogButtons(activity, dialog));
        dialog.show();
    }

    /**
     * Combines the account matcher with the given filter, so a book must pass both.
     */
    static org.zenvovel.book.BookMatcher withSyncFilter(Context context, org.zenvovel.book.BookMatcher filter) {
        return new org.zenvovel.book.BookMatcher.AndMatcher(new org.zenvovel.book.BookMatcher.AccountMatcher(syncAccount(context)), filter);
    }

    /**
     * Catalogue entries open the catalogue screen with the group's URL and title. Web-link entries
     * open externally, and other entry types do nothing.
     */
    private void openEntry(EntryItem item) {
        NetworkEntry entry = item.entry;
        if (entry instanceof org.zenvovel.nativelib.network.CatalogEntry) {
            org.zenvovel.nativelib.network.CatalogEntry catalogEntry = (org.zenvovel.nativelib.network.CatalogEntry) entry;
            Catalog catalog = catalogEntry.getCatalog();
            CatalogueManager.CatalogueInfo info = item.info;
            activity.openCatalog(catalog, info.url, info.title, item.entry.getTitle());
            return;
        }
        if (entry instanceof org.zenvovel.nativelib.network.WebLinkEntry) {
            org.zenvovel.nativelib.network.WebLinkEntry urlEntry = (org.zenvovel.nativelib.network.WebLinkEntry) entry;
            ExternalLinkOpener.openUrl(activity, urlEntry.getUrl());
        }
    }

    private org.zenvovel.book.BookMatcher withSyncFilterOf(org.zenvovel.book.BookMatcher filter) {
        return withSyncFilter(activity, filter);
    }

    /**
     * Returns the cloud account only when "show all books" is off, sync is enabled and the account
     * is non-empty; otherwise returns null.
     */
    static String syncAccount(Context context) {
        if (!AppComponent.get(context).showAllBooks.getValue() && SyncSettings.get(context).enabled.isEnabled()) {
            String account = SyncAccount.getCloudAccount(context);
            if (account != null && !account.isEmpty()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Runs one step on the UI thread. It locks the adapter to exclude setSource and event
     * processing, so a source switch cannot interleave with a step. Steps for a source that is no
     * longer current are dropped. A returned next step is handed to the background executor, which
     * posts it back here. Example: a search load runs startSearch, which returns the first-page
     * loader as a second step.
     */
    private void runStep(BookSource owner, Continuation continuation, boolean restoreScroll) {
        synchronized (this) {
            if (owner == source) {
                Continuation next = continuation.run();
                if (next != null) {
                    ShelfUtil.backgroundExecutor.execute(() -> runContinuation(owner, next, restoreScroll));
                } else if (restoreScroll) {
                    // The main scroll position is restored only after the last step, and only for
                    // chains started with restoreScroll.
                    queryState.refresh();
                }
            }
        }
    }

    /**
     * Runs on the executor. For each shelf not yet known, it computes hasBooks outside the lock,
     * which may be slow, and stores the result only if the generation has not moved on. The first
     * mismatch stops the loop. The callback is posted to the UI thread in every case, including an
     * early stop.
     */
    private void computeShelfStates(Map shelves, int requestGeneration, Runnable callback) {
        for (Map.Entry entry : (Set<Map.Entry>) shelves.entrySet()) {
            synchronized (categoryResults) {
                if (requestGeneration != generation) {
                    break;
                }
                if (categoryResults.containsKey(entry.getKey())) {
                    continue;
                }
            }
            boolean hasBooks = ((LibraryShelf) entry.getValue()).hasBooks(LibraryClient.instance(activity));
            synchronized (categoryResults) {
                if (requestGeneration == generation) {
                    categoryResults.put((String) entry.getKey(), hasBooks);
                    continue;
                }
            }
            break;
        }
        activity.runOnUiThread(callback);
    }

    /**
     * Runs on the UI thread about 300 ms after the first queued event. The queue is copied and
     * cleared under its lock, so events arriving during processing start a new batch.
     */
    private void processPendingEvents() {
        ArrayList events;
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        // Any event may change which shelves are empty, so all cached shelf results are dropped.
        invalidateShelfStates();
        Set labels = new HashSet<>();
        // Gathers label names from added or updated books; the activity is told even when the set
        // is empty.
        for (Object item : events) {
            org.zenvovel.book.BookEvent event = (org.zenvovel.book.BookEvent) ((Pair) item).first;
            switch (event.type) {
                case Updated:
                case Added:
                    if (event.getBook() != null) {
                        for (org.zenvovel.book.BookLabel label : ((Book) event.getBook()).labels()) {
                            labels.add(label.name);
                        }
                    }
                    continue;
                default:
                    continue;
            }
        }
        activity.onLabelsChanged(labels);
        // Holds the adapter lock so the source cannot change while events are being applied.
        synchronized (this) {
            if (source != null) {
                ArrayList snapshot = new ArrayList<>(books);
                List sourceEvents = new ArrayList<>();
                for (Object item : events) {
                    Pair pair = (Pair) item;
                    // Only events that arrived while the current source was active are applied to
                    // it; events queued before a switch update labels and shelf states only.
                    if (pair.second == source) {
                        sourceEvents.add((org.zenvovel.book.BookEvent) pair.first);
                    }
                }
                // When applyEvents left the list equal to the snapshot (only books updated in
                // place), each affected row is refreshed. Otherwise rows were added, removed or
                // moved, so the whole adapter is refreshed. Example: a progress update keeps the
                // list equal, while a removal does not.
                if (!sourceEvents.isEmpty() && source.applyEvents(sourceEvents)) {
                    if (isCurrentList(snapshot)) {
                        refreshBooks(sourceEvents);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Scrolls the main grid so the item sits offset pixels below the top.
     */
    private void scrollTo(ScrollPosition position) {
        activity.getGridView().getLayoutManager().scrollToPositionWithOffset(position.position, position.offset);
    }

    // Smallest whole number of screens holding at least 20 items
    private int gridSize() {
        // Example: 4 columns by 3 rows gives 12 per screen, and (12 + 19) / 12 = 2, so 24 items.
        // The number of columns times rows must be positive, because it is used as a divisor.
        AppComponent options = AppComponent.get(activity);
        int columns;
        int rows;
        if (options.viewType.getValue() == AppComponent.ShelfViewType.covers) {
            columns = options.coverColumns.getValue();
            rows = options.coverRows.getValue();
        } else {
            columns = options.listColumns.getValue();
            rows = options.listRows.getValue();
        }
        int perScreen = columns * rows;
        return (perScreen + 19) / perScreen * perScreen;
    }

    /**
     * Only a full page can have a successor. A one-book probe after the last book decides: if
     * nothing follows, paging ends with null; otherwise the next query asks for gridSize books.
     * Example: limit 24 with 24 books returned probes, while 23 books returned ends paging.
     */
    private org.zenvovel.book.BookQuery nextQuery(org.zenvovel.book.BookQuery query, List page) {
        if (page.size() >= query.limit() && !page.isEmpty()) {
            org.zenvovel.book.BookQuery next = query.after((Book) page.get(page.size() - 1));
            if (LibraryClient.instance(activity).listBooksForQuery(next.withLimit(1)).isEmpty()) {
                return null;
            }
            return next.withLimit(gridSize());
        }
        return null;
    }

    /**
     * Refreshes each row holding a book named in the events, converting list indexes to visible
     * positions in search mode.
     */
    private void refreshBooks(List events) {
        Set ids = new HashSet<>();
        for (org.zenvovel.book.BookEvent event : (List<org.zenvovel.book.BookEvent>) events) {
            if (event.getBook() != null) {
                ids.add(((Book) event.getBook()).getId());
            }
        }
        synchronized (books) {
            for (int i = 0; i < books.size(); i++) {
                Object item = books.get(i);
                if (item instanceof Book && ids.contains(((Book) item).getId())) {
                    BookSource current = source;
                    int index;
                    if (current instanceof SearchSource) {
                        index = ((SearchSource) current).positionOf(item);
                    } else {
                        index = i;
                    }
                    if (index != -1) {
                        notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * Decides what a tap on a book does. The order matters: failed uploads show the error dialog;
     * a downloadable book starts its download; a pending download is shown; a book without files
     * shows the missing-file dialog unless its download failed; an unreadable DRM book shows the
     * license dialog when renewable, or the context menu otherwise; any other book is opened.
     */
    private void openBook(Book book, View view, Runnable onDone, SparseArray menuActions) {
        activity.dismissPopups();
        if (source instanceof FailedUploadsSource) {
            showUploadFailureDialog(book);
            return;
        }
        if (BookDownloads.isDownloadable(activity, book)) {
            ShelfUtil.startDownload(activity, book);
            return;
        }
        if (BookDownloads.hasPendingDownload(book)) {
            BookDownloads.showDownload(activity, book);
            return;
        }
        if (book.files(activity).isEmpty()) {
            if (!BookDownloads.isDownloadFailed(book)) {
                BookContextMenu.showFileMissingDialog(activity, book);
            }
            return;
        }
        DRMInfo info = DRMInfo.info(book, null);
        // Only DRM info that reports the book unreadable, with a status code other than 126,
        // blocks opening.
        if (info != null && !info.isBookReadable && info.statusCode != 126) {
            if (BookOpener.isLicenseRenewable(info)) {
                BookContextMenu.showLicenseDialog(activity, book, info);
                return;
            }
            new BookContextMenu(activity, book, view, menuActions, onDone).show();
            return;
        }
        BookOpener.open(activity, book);
    }

    /**
     * Re-reads the saved scroll for the shelf key, then reruns the load of whatever source is
     * current; a source must already be set.
     */
    private void reloadShelf(LibraryShelf shelf) {
        queryState.setQuery(shelf.key());
        BookSource current = source;
        runContinuation(current, current.load());
    }

    /**
     * Posted so the scroll happens after the grid lays out the data change made just before.
     */
    private void applyScrollState(ScrollPosition position) {
        if (position != null) {
            activity.getGridView().post(() -> scrollTo(position));
        }
    }

    /**
     * Clears the stored failure reason, moves the book from the failure and deleted labels to the
     * to-sync label, saves it, reloads the failed-uploads list and asks for a quick sync.
     */
    private void retryUpload(Book book) {
        LibraryClient client = LibraryClient.instance(activity);
        client.setOptionForBook(book, "sync:upload-failure", null);
        book.removeLabel("sync-failure");
        book.removeLabel("sync-deleted");
        book.addNewLabel("sync-tosync");
        client.saveBook(book);
        reloadShelf(LibraryShelf.of(ShelfKind.failedUploads));
        SyncBroadcasts.requestQuickSync(activity);
    }

    /**
     * Maps a shelf to its source. The query is set first so the saved scroll for this shelf is
     * loaded before the load chain runs. An unknown shelf type throws before markOpened runs.
     */
    private void openShelf(LibraryShelf shelf) {
        queryState.setQuery(shelf.key());
        switch (shelf.type) {
            case author:
                setSource(new AuthorBooksSource((LibraryShelf.AuthorShelf) shelf));
                break;
            case series:
                setSource(new SeriesBooksSource((LibraryShelf.SeriesShelf) shelf));
                break;
            case allTitles:
                showFiltered(org.zenvovel.book.BookMatcher.ALL);
                break;
            case favorites:
                showFiltered(new org.zenvovel.book.BookMatcher.LabelMatcher("favorite"));
                break;
            case recentlyAdded:
                setSource(new RecentlyAddedSource());
                break;
            case recentlyOpened:
                setSource(new RecentlyOpenedSource());
                break;
            case allAuthors:
                setSource(new AllAuthorsSource());
                break;
            case allSeries:
                setSource(new AllSeriesSource());
                break;
            case failedUploads:
                setSource(new FailedUploadsSource());
                break;
            case custom:
                setSource(new LabelBooksSource((LibraryShelf.CustomShelf) shelf));
                break;
            default:
                throw new RuntimeException("Unknown category: " + shelf.type);
        }
        shelf.markOpened(activity);
    }

    /**
     * Catalogue book entries bind to BookEntryViewHolder and other entries to
     * SearchItemViewHolder; getItemViewType and onCreateViewHolder guarantee the holder matches.
     */
    private void bindEntry(RecyclerView.ViewHolder holder, EntryItem item) {
        NetworkEntry entry = item.entry;
        if (entry instanceof BookEntry) {
            ((BookEntryViewHolder) holder).bind((BookEntry) entry);
            return;
        }
        ((SearchItemViewHolder) holder).bind((org.zenvovel.nativelib.network.Entry) entry, () -> openEntry(item));
    }

    /**
     * Expects a JSON array whose first object has a "result" object with an "error" string.
     * Example: [{"result":{"error":"quota"}}] gives the message with "quota". A parse failure, an
     * empty array or a missing field falls back to the generic server error.
     */
    private String parseServerError(String response) {
        try {
            JSONObject result = new JSONArray(response).optJSONObject(0).optJSONObject("result");
            String error = null;
            if (result != null) {
                error = result.optString("error", null);
            }
            if (!TextUtils.isEmpty(error)) {
                return activity.getString(Strings.serverErrorWithMessage, error);
            }
        } catch (Exception e) {
            // malformed response: fall back to the generic message
        }
        return activity.getString(Strings.serverError);
    }

    /**
     * Outside the failed-uploads shelf this is the trimmed author list, or null. Inside it, the
     * stored failure code picks an error message.
     */
    private String subtitle(Book book) {
        if (!(source instanceof FailedUploadsSource)) {
            String authors = book.authorsString(", ");
            if (authors != null) {
                return authors.trim();
            }
            return null;
        }
        String failure = LibraryClient.instance(activity).getOption(book, "sync:upload-failure");
        if ("no-hashes".equals(failure)) {
            return activity.getString(Strings.errorNoHashes);
        }
        if ("file-missing".equals(failure)) {
            return activity.getString(Strings.errorFileMissing);
        }
        if ("file-empty".equals(failure)) {
            return activity.getString(Strings.errorFileEmpty);
        }
        if ("file-unreadable".equals(failure)) {
            return activity.getString(Strings.errorFileUnreadable);
        }
        if ("unsupported-format".equals(failure)) {
            return activity.getString(Strings.errorUnsupportedFormat);
        }
        if ("file-too-large".equals(failure)) {
            Context context = activity;
            // The size limit in the message is formatted for the user's locale.
            return context.getString(Strings.errorFileTooLarge, Formatter.formatShortFileSize(context, 125829120L));
        }
        if ("unexpected-status".equals(failure)) {
            return activity.getString(Strings.errorUnexpectedStatus);
        }
        if ("server-response".equals(failure)) {
            return activity.getString(Strings.serverError);
        }
        // Codes not matched above are tried, in turn, as an encoded server response, then as
        // "http:" plus a status (for example "http:503" shows "503"). Anything else, including no
        // stored code, gives the unknown-error text.
        String response = ServerResponseCodec.extractServerResponse(failure);
        if (response != null) {
            return parseServerError(response);
        }
        if (failure != null && failure.startsWith("http:")) {
            return activity.getString(Strings.errorHttp, failure.substring(5));
        }
        return activity.getString(Strings.errorUnknown);
    }

    /**
     * Switches content under the adapter lock. Only a different old source is closed and has its
     * rows cleared at once. Passing the current source again just reruns its load. Search mode and
     * the toolbar follow the new source before its load chain starts.
     */
    private synchronized void setSource(BookSource newSource) {
        BookSource old = source;
        if (old != null && old != newSource) {
            old.close();
            synchronized (books) {
                books.clear();
            }
            notifyDataSetChanged();
        }
        source = newSource;
        activity.setSearchMode(newSource instanceof SearchSource);
        activity.refreshToolbar();
        runContinuation(newSource, newSource.load());
    }

    private void showFiltered(org.zenvovel.book.BookMatcher filter) {
        setSource(new FilteredBooksSource(filter));
    }

    /**
     * Captures the first visible position and its top edge relative to the padding, so a later
     * load can restore the exact offset. Returns null when nothing is laid out.
     */
    private ScrollPosition scrollState() {
        LibraryGridView grid = activity.getGridView();
        int first = grid.getLayoutManager().findFirstVisibleItemPosition();
        View firstView = grid.getLayoutManager().findViewByPosition(first);
        if (first != -1 && firstView != null) {
            return new ScrollPosition(first, firstView.getTop() - grid.getPaddingTop());
        }
        return null;
    }

    private void bindAuthorCard(MaterialCardView card, org.zenvovel.book.Author author) {
        // Author cards show a single cover.
        bindGroupCard(card, author, author.name, new org.zenvovel.book.BookMatcher.AuthorMatcher(author), 1, new LibraryShelf.AuthorShelf(author));
    }

    /**
     * Saves the horizontal scroll of each group row that is still attached.
     */
    private void saveScrollStates() {
        for (LibraryScrollState state : (Set<LibraryScrollState>) scrollHelpers) {
            state.saveScroll();
        }
    }

    /**
     * Binds a grid cover card with the current source's extra menu actions.
     */
    private void bindCoverCard(View view, Book book) {
        bindCoverCard(view, book, source.menuActions());
    }

    /**
     * Binds a grid cover card. Title and author refresh on every bind, while the cover, progress
     * and click handlers are set up only when the view starts showing a different book.
     */
    private void bindCoverCard(View view, Book book, SparseArray menuActions) {
        ((TextView) ViewFinder.find(view, ViewIds.coverTitle)).setText(book.getTitle());
        TextView authorView = (TextView) ViewFinder.find(view, ViewIds.coverAuthor);
        String subtitle = subtitle(book);
        authorView.setText(subtitle);
        authorView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        if (view.getTag() == book) {
            bindSelection(view, book);
            bindFileState(view, book);
            return;
        }
        view.setTag(book);
        bindSelection(view, book);
        ImageView coverView = (ImageView) ViewFinder.find(view, ViewIds.coverImage);
        ImageView placeholder = (ImageView) ViewFinder.find(view, ViewIds.coverPlaceholder);
        ProgressView progressView = (ProgressView) ViewFinder.find(view, ViewIds.coverProgress);
        bindFileState(view, book);
        // On the UI thread this runs immediately; the tag check under the view lock skips it if
        // the view has been rebound.
        activity.runOnUiThread(() -> {
            synchronized (view) {
                if (view.getTag() == book) {
                    bindProgress(progressView, book);
                }
            }
        });
        // Until the bitmap arrives, the placeholder is shown; it is later made INVISIBLE rather
        // than GONE, so it keeps its space.
        coverView.setVisibility(View.GONE);
        placeholder.setVisibility(View.VISIBLE);
        ShelfUtil.loadCover(activity, book, bitmap -> {
            if (bitmap != null && view.getTag() == book) {
                activity.runOnUiThread(() -> {
                    synchronized (view) {
                        if (view.getTag() == book) {
                            coverView.setVisibility(View.VISIBLE);
                            placeholder.setVisibility(View.INVISIBLE);
                            coverView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        view.setOnLongClickListener(v -> {
            if (activity.isSelectionMode()) {
                activity.toggleSelection(book);
            } else {
                new BookContextMenu(activity, book, v, menuActions, null).show();
            }
            return true;
        });
        view.setOnClickListener(v -> {
            if (activity.isSelectionMode()) {
                activity.toggleSelection(book);
                return;
            }
            openBook(book, v, null, menuActions);
        });
    }

    /**
     * Splits on single spaces, so runs of spaces give empty words, which are skipped. Each
     * remaining word must match. Example: "war  peace" builds ALL and "war" and "peace".
     */
    private static org.zenvovel.book.BookMatcher parseQuery(String query) {
        org.zenvovel.book.BookMatcher matcher = org.zenvovel.book.BookMatcher.ALL;
        for (String word : query.trim().split(" ")) {
            if (!"".equals(word)) {
                matcher = new org.zenvovel.book.BookMatcher.AndMatcher(matcher, new org.zenvovel.book.BookMatcher.PatternMatcher(word));
            }
        }
        return matcher;
    }

    private void bindListCard(MaterialCardView card, Book book) {
        bindListCard(card, book, source.menuActions());
    }

    /**
     * Rejects a blank query. The key prefix separates catalogue searches from local ones, so each
     * keeps its own saved scroll. The key is set before the source so scroll state is loaded
     * first.
     */
    public void search(String query, boolean includeCatalogs) {
        String trimmed = query.trim();
        if (trimmed.length() == 0) {
            throw new IllegalArgumentException("empty search query");
        }
        queryState.setQuery((includeCatalogs ? "search:" : "local-search:") + trimmed);
        setSource(new SearchSource(trimmed, includeCatalogs));
    }

    public void selectShelf(LibraryShelf shelf) {
        openShelf(shelf);
    }

    /**
     * Preview bindings pass no extra menu actions; group rows in covers-mode search use these.
     */
    void bindCoverPreview(View view, Book book) {
        bindCoverCard(view, book, new SparseArray<>());
    }

    void bindListPreview(MaterialCardView card, Book book) {
        bindListCard(card, book, new SparseArray<>());
    }

    boolean hasSource() {
        return source != null;
    }

    /**
     * Clears all cached shelf results and bumps the generation under one lock, so running checks
     * stop storing results.
     */
    public void invalidateShelfStates() {
        synchronized (categoryResults) {
            categoryResults.clear();
            generation++;
        }
    }

    /**
     * Header and load-more rows span the whole grid width.
     */
    boolean isFullSpan(int position) {
        Object item = getItem(position);
        return item instanceof HeaderItem || item instanceof LoadingItem;
    }

    public boolean isCurrentShelf(LibraryShelf shelf) {
        return shelf.key().equals(queryState.query);
    }

    /**
     * Requires a source.
     */
    public int currentViewType() {
        return source.viewType();
    }

    /**
     * In search mode only visible items count; otherwise every list item is a row.
     */
    @Override
    public int getItemCount() {
        BookSource current = source;
        if (current instanceof SearchSource) {
            return ((SearchSource) current).countVisible();
        }
        return books.size();
    }

    /**
     * Shelves are keyed by shelf key, so shelves sharing a key are checked once, with the later
     * one kept. The generation is read now, so an invalidation before the task runs makes it store
     * nothing.
     */
    void checkShelves(Collection shelves, Runnable callback) {
        Map byKey = new LinkedHashMap<>();
        for (LibraryShelf shelf : (Collection<LibraryShelf>) shelves) {
            byKey.put(shelf.key(), shelf);
        }
        int currentGeneration;
        synchronized (categoryResults) {
            currentGeneration = generation;
        }
        executor.execute(() -> computeShelfStates(byKey, currentGeneration, callback));
    }

    /**
     * Ids equal positions, so they do not follow an item when it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the row type from the item: search headers become one group row in covers mode and a
     * plain header otherwise; catalogue entries depend on entry kind and view setting; load-more
     * rows have their own type; plain items use the source's layout.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof HeaderItem) {
            if (((SearchSource) source).isCoversMode()) {
                return Layouts.searchGroup;
            }
            return Layouts.searchHeader;
        }
        if (item instanceof EntryItem) {
            // Non-book catalogue entries use the list layout in list mode and the card layout
            // otherwise.
            if (!(((EntryItem) item).entry instanceof BookEntry)) {
                if (AppComponent.get(activity).viewType.getValue() == AppComponent.ShelfViewType.list) {
                    return Layouts.catalogEntryListItem;
                }
                return TYPE_SHELF_ENTRY_CARD;
            }
            // Catalogue books use the wide variant in list mode.
            switch ((AppComponent.ShelfViewType) AppComponent.get(activity).viewType.getValue()) {
                case list:
                    return TYPE_SHELF_ENTRY_ALL_BOOKS_WIDE;
                default:
                    return TYPE_SHELF_ENTRY_ALL_BOOKS;
            }
        }
        if (item instanceof LoadingItem) {
            return TYPE_LOADING;
        }
        return source.viewType();
    }

    /**
     * Same refresh as refreshBooks, for callers that already hold the ids.
     */
    public void refreshBooksById(Set ids) {
        synchronized (books) {
            for (int i = 0; i < books.size(); i++) {
                Object item = books.get(i);
                if (item instanceof Book && ids.contains(((Book) item).getId())) {
                    BookSource current = source;
                    int index;
                    if (current instanceof SearchSource) {
                        index = ((SearchSource) current).positionOf(item);
                    } else {
                        index = i;
                    }
                    if (index != -1) {
                        notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * The flag makes this a no-op when already registered, so it pairs with the unregister in
     * release.
     */
    public void registerDownloadReceiver() {
        if (!receiverRegistered) {
            activity.registerReceiver(downloadReceiver, new IntentFilter("org.zenvovel.library.DOWNLOAD_STATE_CHANGED"), 4);
            receiverRegistered = true;
        }
    }

    /**
     * Returns false when not searching; otherwise reruns the search and runs the callback when it
     * finishes.
     */
    boolean reloadSearch(Runnable callback) {
        BookSource current = source;
        if (current instanceof SearchSource) {
            ((SearchSource) current).loadAndRun(callback);
            return true;
        }
        return false;
    }

    /**
     * Called for each library event. The source current on arrival is recorded with the event so
     * later processing can drop events from a previous source.
     */
    @Override
    public synchronized void onBookEvent(org.zenvovel.book.BookEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(new Pair(event, source));
            // events are collected for a short while and processed together
            if (pendingEvents.size() == 1) {
                // Only the first event of a batch schedules processing; later ones join the same
                // batch.
                activity.getGridView().postDelayed(this::processPendingEvents, 300L);
            }
        }
    }

    @Override
    public void onBuildProgress(int progress, int total) {
        LibraryListenerDefaults.onBuildProgress(this, progress, total);
    }

    /**
     * Dispatches by holder and item type. Book, author and series binds lock the item view,
     * matching the locks taken by the cover callbacks, so a callback cannot update a half-bound
     * view.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        Object item = getItem(position);
        // Group holders exist only in covers-mode search, where each visible header is one row.
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).bind((SearchSource) source, (HeaderItem) item);
            return;
        }
        if (item instanceof HeaderItem) {
            bindHeader(itemView, (HeaderItem) item);
            return;
        }
        if (item instanceof EntryItem) {
            bindEntry(holder, (EntryItem) item);
            return;
        }
        if (item instanceof LoadingItem) {
            bindLoadingItem(itemView, (LoadingItem) item);
            return;
        }
        if (item instanceof Book) {
            // The current view-type setting chooses between the list card and the grid cover card.
            switch ((AppComponent.ShelfViewType) AppComponent.get(activity).viewType.getValue()) {
                case list:
                    synchronized (itemView) {
                        bindListCard((MaterialCardView) itemView, (Book) item);
                        return;
                    }
                default:
                    synchronized (itemView) {
                        bindCoverCard(ViewFinder.find(itemView, ViewIds.coverCard), (Book) item);
                        return;
                    }
            }
        }
        if (item instanceof org.zenvovel.book.Author) {
            synchronized (itemView) {
                bindAuthorCard((MaterialCardView) itemView, (org.zenvovel.book.Author) item);
                return;
            }
        }
        if (item instanceof org.zenvovel.book.Series) {
            synchronized (itemView) {
                bindSeriesCard((MaterialCardView) itemView, (org.zenvovel.book.Series) item);
                return;
            }
        }
    }

    /**
     * Resets the scroll state of each group row that is still attached.
     */
    void resetScrollStates() {
        for (LibraryScrollState state : (Set<LibraryScrollState>) scrollHelpers) {
            state.reset();
        }
    }

    /**
     * Creates holders: group rows, catalogue book entries, other catalogue entries, load-more
     * rows, and otherwise a plain view inflated from the view type as a layout id.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Layouts.searchGroup) {
            return new GroupHolder(parent);
        }
        if (viewType != TYPE_SHELF_ENTRY_ALL_BOOKS && viewType != TYPE_SHELF_ENTRY_ALL_BOOKS_WIDE) {
            if (viewType != TYPE_SHELF_ENTRY_CARD && viewType != Layouts.catalogEntryListItem) {
                if (viewType == TYPE_LOADING) {
                    View view = activity.getLayoutInflater().inflate(Layouts.loadMoreItem, parent, false);
                    return new RecyclerView.ViewHolder(view) {};
                }
                View view = activity.getLayoutInflater().inflate(viewType, parent, false);
                return new RecyclerView.ViewHolder(view) {};
            }
            return SearchItemViewHolder.create(parent, viewType);
        }
        // The wide view type passes 1 as the second argument, the normal one 0.
        return BookEntryViewHolder.create(parent, viewType == TYPE_SHELF_ENTRY_ALL_BOOKS_WIDE ? 1 : 0, 0, cardListener);
    }

    /**
     * Tracks the group row's scroll state so saveScrollStates and resetScrollStates reach it.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof GroupHolder) {
            GroupHolder groupHolder = (GroupHolder) holder;
            scrollHelpers.add(groupHolder.scrollHelper);
        }
    }

    /**
     * Returns null until checkShelves has computed this shelf.
     */
    Boolean hasBooks(LibraryShelf shelf) {
        return (Boolean) categoryResults.get(shelf.key());
    }

    /**
     * Detaches group rows and catalogue entry holders before recycling, so they drop their content
     * and listeners.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).unbind();
        } else if (holder instanceof BookEntryViewHolder) {
            ((BookEntryViewHolder) holder).unbind();
        } else if (holder instanceof SearchItemViewHolder) {
            ((SearchItemViewHolder) holder).unbind();
        }
        super.onViewRecycled(holder);
    }

    /**
     * Unregisters the receiver if registered and closes the current source. The source reference
     * is kept.
     */
    public void release() {
        if (receiverRegistered) {
            activity.unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
        BookSource current = source;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void onBuildEvent(LibraryEventSource.BuildStatus event) {
    }

    /**
     * A grid position and pixel offset saved before a load-more and restored after it.
     */
    private static final class ScrollPosition {
        final int position;
        final int offset;

        ScrollPosition(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /**
     * Holds the current shelf or search key and the main grid's scroll state, keyed by that value.
     */
    final class QueryState {
        volatile String query;
        LibraryScrollState scrollHelper;

        void attachView(LibraryGridView grid) {
            // The count handed to the scroll state leaves out a trailing load-more row. Example:
            // 25 rows ending in a LoadingItem count as 24.
            scrollHelper = new LibraryScrollState(grid, () -> {
                int total = books.size();
                int itemCount = getItemCount();
                boolean hasLoading = total > 0 &&
                        books.get(total - 1) instanceof LoadingItem;
                return itemCount - (hasLoading ? 1 : 0);
            });
        }

        /**
         * While a search is still loading locally or waiting on catalogue groups, the scroll is
         * left alone; notifyIfDone calls this again once they finish.
         */
        void refresh() {
            BookSource current = source;
            if (current instanceof SearchSource) {
                SearchSource search = (SearchSource) current;
                if (search.loading || search.pendingCount != 0) {
                    return;
                }
            }
            scrollHelper.restoreScroll();
        }

        /**
         * The saved scroll for the new key is loaded before the key is stored.
         */
        void setQuery(String query) {
            scrollHelper.loadScroll(query);
            this.query = query;
        }
    }

    /**
     * One step of a load chain; it returns the next step or null to end the chain.
     */
    private interface Continuation {
        Continuation run();
    }

    /**
     * A source that can show a load-more row and fetch its next page.
     */
    private interface Loadable {
        boolean isLoading();

        void loadMore();
    }

    /**
     * Marker row for load more; each source owns one instance and finds it by identity.
     */
    private static final class LoadingItem {
        final Loadable source;

        LoadingItem(Loadable source) {
            this.source = source;
        }
    }

    /**
     * Lists authors visible to the sync account, paged by the last author loaded.
     */
    private final class AllAuthorsSource extends SortedListSource {

        /**
         * Only Added events for books passing the sync filter can add authors; each author new to
         * the list is added once, and the placeholder no-author value is skipped. Other event
         * types leave the list unchanged.
         */
        @Override
        boolean applyEvents(List events) {
            List added = new ArrayList<>();
            HashSet seen = new HashSet<>(snapshot());
            for (org.zenvovel.book.BookEvent event : (List<org.zenvovel.book.BookEvent>) events) {
                if (event.type == org.zenvovel.book.BookEvent.Type.Added && event.getBook() != null
                        && matchesSyncFilter(activity, (Book) event.getBook())) {
                    for (org.zenvovel.book.Author author : ((Book) event.getBook()).authors()) {
                        if (!org.zenvovel.book.Author.NO_AUTHOR.equals(author) && !seen.contains(author)) {
                            seen.add(author);
                            added.add(author);
                        }
                    }
                }
            }
            if (added.isEmpty()) {
                return false;
            }
            return addAllItems(added);
        }

        @Override
        List fetchItems(int limit, Object cursor) {
            return fetchAuthors(limit, (org.zenvovel.book.Author) cursor);
        }

        @Override
        int compareItems(Object a, Object b) {
            return compareAuthors((org.zenvovel.book.Author) a, (org.zenvovel.book.Author) b);
        }

        @Override
        int viewType() {
            return TYPE_BOOK_LIST_CARD;
        }

        int compareAuthors(org.zenvovel.book.Author a, org.zenvovel.book.Author b) {
            return a.compareTo(b);
        }

        /**
         * Asks the library for authors after the cursor author, or from the start when it is null.
         */
        List fetchAuthors(int limit, org.zenvovel.book.Author cursor) {
            return LibraryClient.instance(activity).listVisibleAuthors(
                    syncAccount(activity), limit, cursor
            );
        }
    }

    /**
     * Lists series visible to the sync account, paged by series title.
     */
    private final class AllSeriesSource extends SortedListSource {

        /**
         * Only Added events can add series; each series new to the list is added once.
         */
        @Override
        boolean applyEvents(List events) {
            List added = new ArrayList<>();
            HashSet seen = new HashSet<>(snapshot());
            for (org.zenvovel.book.BookEvent event : (List<org.zenvovel.book.BookEvent>) events) {
                if (event.type == org.zenvovel.book.BookEvent.Type.Added && event.getBook() != null
                        && matchesSyncFilter(activity, (Book) event.getBook())) {
                    for (org.zenvovel.book.SeriesEntry info : ((Book) event.getBook()).series()) {
                        if (!seen.contains(info.series)) {
                            seen.add(info.series);
                            added.add(info.series);
                        }
                    }
                }
            }
            if (added.isEmpty()) {
                return false;
            }
            return addAllItems(added);
        }

        @Override
        List fetchItems(int limit, Object cursor) {
            return fetchSeries(limit, (org.zenvovel.book.Series) cursor);
        }

        @Override
        int compareItems(Object a, Object b) {
            return compareSeries((org.zenvovel.book.Series) a, (org.zenvovel.book.Series) b);
        }

        /**
         * The cursor test compares by title, the key the library pages on, while the list itself
         * is sorted by collated sort key.
         */
        @Override
        int compareToCursor(Object a, Object b) {
            return compareSeriesTitle((org.zenvovel.book.Series) a, (org.zenvovel.book.Series) b);
        }

        @Override
        int viewType() {
            return TYPE_BOOK_LIST_CARD;
        }

        int compareSeries(org.zenvovel.book.Series a, org.zenvovel.book.Series b) {
            return sortCollator.compare(
                    a.getSortKey(),
                    b.getSortKey()
            );
        }

        int compareSeriesTitle(org.zenvovel.book.Series a, org.zenvovel.book.Series b) {
            return a.getTitle().compareTo(b.getTitle());
        }

        /**
         * The library returns titles, paged after the cursor's title; each is wrapped in a new
         * Series.
         */
        List fetchSeries(int limit, org.zenvovel.book.Series cursor) {
            ArrayList result = new ArrayList<>();
            for (String title : (List<String>) LibraryClient.instance(activity).listVisibleSeries(
                    syncAccount(activity),
                    limit,
                    (cursor != null) ? cursor.getTitle() : null
            )) {
                result.add(new org.zenvovel.book.Series(title));
            }
            return result;
        }
    }

    /**
     * Provides the list content for one shelf or search. load starts a step chain and applyEvents
     * changes books for library events, returning whether anything changed.
     */
    private abstract class BookSource {
        abstract int viewType();

        abstract Continuation load();

        abstract boolean applyEvents(List events);

        void close() {
        }

        /**
         * Extra context-menu actions for this shelf; none by default.
         */
        SparseArray menuActions() {
            return new SparseArray<>();
        }
    }

    /**
     * Shared behaviour for sources whose plain rows are books: the layout follows the view
     * setting, and events update or remove books already in the list.
     */
    private abstract class BookSourceBase extends BookSource {
        @Override
        int viewType() {
            switch ((AppComponent.ShelfViewType) AppComponent.get(activity).viewType.getValue()) {
                case list:
                    return TYPE_BOOK_LIST_CARD;
                default:
                    return TYPE_BOOK_GRID_CARD;
            }
        }

        /**
         * Applies every event, not stopping at the first change, and reports whether any changed
         * the list.
         */
        @Override
        boolean applyEvents(List events) {
            boolean changed = false;
            for (org.zenvovel.book.BookEvent event : (List<org.zenvovel.book.BookEvent>) events) {
                if (applyEvent(event)) {
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Only books already in the list are handled. Updates copy the event's data into the
         * listed instance so bound rows keep the same object. Removal drops the book and tells the
         * activity. The index is looked up again under the lock because the list may change after
         * the first check.
         */
        boolean applyEvent(org.zenvovel.book.BookEvent event) {
            Book book = (Book) event.getBook();
            if (book == null || !books.contains(book)) {
                return false;
            }
            switch (event.type) {
                case Updated:
                case ProgressUpdated:
                    synchronized (books) {
                        int index = books.indexOf(book);
                        if (index == -1) {
                            return false;
                        }
                        ((Book) books.get(index)).updateFrom(book);
                    }
                    return true;
                case Removed:
                    synchronized (books) {
                        if (!books.remove(book)) {
                            return false;
                        }
                        activity.onBookRemoved(book);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * A book list paged by query: each page continues after the last book of the previous one, and
     * events insert books in sorted order.
     */
    private abstract class BookListSource extends BookSourceBase implements Loadable {
        private final LoadingItem loadingItem = new LoadingItem(this);
        private final org.zenvovel.book.BookMatcher filter;
        private final Comparator order;
        private org.zenvovel.book.BookQuery pageKey;
        private boolean loading;
        private ScrollPosition scroll;

        private String lastSortKey;
        /**
         * Sort key and id of the last loaded book; -1 means nothing has been loaded since the last
         * reset.
         */
        private long lastId = -1L;

        BookListSource(org.zenvovel.book.BookMatcher filter, Comparator order) {
            this(filter, order, true);
        }

        BookListSource(org.zenvovel.book.BookMatcher filter, Comparator order, boolean useSyncFilter) {
            // The failed-uploads shelf passes false so books of any account appear.
            this.filter = useSyncFilter ? withSyncFilterOf(filter) : filter;
            this.order = order;
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        /**
         * Does nothing while loading or when no next page exists. It saves the scroll, refreshes
         * the load-more row to show the spinner, and queues the page; the executor only posts the
         * step back to the UI thread.
         */
        @Override
        public void loadMore() {
            if (loading || pageKey == null) return;
            loading = true;
            scroll = scrollState();

            int index;
            synchronized (books) {
                index = books.indexOf(loadingItem);
            }
            if (index >= 0) {
                BookshelfAdapter.this.notifyItemChanged(index);
            }
            ShelfUtil.backgroundExecutor.execute(this::runLoad);
        }

        @Override
        public Continuation load() {
            // Resets paging to the first page and forgets the last loaded book.
            pageKey = org.zenvovel.book.BookQuery.firstPage(filter, pageSize());
            lastSortKey = null;
            lastId = -1L;
            return makeLoad(true);
        }

        /**
         * The load-more row is taken out so sorted insertion sees only books, and put back at the
         * end afterwards, even if applying the event throws.
         */
        @Override
        boolean applyEvent(org.zenvovel.book.BookEvent event) {
            boolean loadingVisible;
            synchronized (books) {
                loadingVisible = books.remove(loadingItem);
            }
            try {
                return applyEvent2(event);
            } finally {
                if (loadingVisible) {
                    synchronized (books) {
                        books.add(loadingItem);
                    }
                }
            }
        }

        /**
         * A book that starts matching the filter is added if accepted; one that stops matching is
         * removed; otherwise updates and removals fall through to the base class.
         */
        private boolean applyEvent2(org.zenvovel.book.BookEvent event) {
            Book book = (Book) event.getBook();
            if (book == null) return false;
            switch (event.type) {
                case Updated:
                    if (filter.matches(book)) {
                        if (!books.contains(book)) {
                            return accepts(book) && addIfAbsent(book, order);
                        }
                    } else if (books.contains(book)) {
                        synchronized (books) {
                            if (!books.remove(book)) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return super.applyEvent(event);
                case Added:
                    return filter.matches(book) && accepts(book) && addIfAbsent(book, order);
                default:
                    return super.applyEvent(event);
            }
        }

        boolean accepts(Book book) {
            return true;
        }

        /**
         * The list must already be sorted by order. binarySearch returns the index of an equal
         * element or minus the insertion point minus one. Example: -3 inserts at 2. A null order
         * appends.
         */
        private boolean addIfAbsent(Book book, Comparator order) {
            synchronized (books) {
                if (books.contains(book)) {
                    return false;
                }
                if (order != null) {
                    int index = Collections.binarySearch(books, book, order);
                    books.add((index < 0) ? (-index - 1) : index, book);
                } else {
                    books.add(book);
                }
                return true;
            }
        }

        /**
         * Accepts a book only if it sorts at or before the last loaded one; later books will
         * arrive with a later page. Example: last key "m" with id 40 accepts key "k", accepts "m"
         * with id 30, and rejects "m" with id 55.
         */
        final boolean matches(Book book) {
            if (lastId < 0) return true;
            int c = book.getSortKey().compareTo(lastSortKey);
            return c < 0 || (c == 0 && book.getId() <= lastId);
        }

        private void runLoad() {
            runContinuation(
                    this,
                    makeLoad(false),
                    false
            );
        }

        /**
         * The page key is read when the step is built, not when it runs.
         */
        private Continuation makeLoad(boolean fresh) {
            org.zenvovel.book.BookQuery query = pageKey;
            return () -> loadPage(query, fresh);
        }

        /**
         * Runs the query, works out the next page, then rebuilds the list under the lock: drops
         * the load-more row, clears on a fresh load, appends unseen books, sorts, remembers the
         * last book, and re-adds the load-more row when more pages exist. A fresh load scrolls to
         * the top; a later page restores the saved offset.
         */
        private Continuation loadPage(org.zenvovel.book.BookQuery query, boolean fresh) {
            List page = LibraryClient.instance(activity).listBooksForQuery(query);
            org.zenvovel.book.BookQuery next = nextQuery(query, page);
            synchronized (books) {
                books.remove(loadingItem);
                if (fresh) {
                    books.clear();
                }
                for (Book book : (List<Book>) page) {
                    if (!books.contains(book)) {
                        books.add(book);
                    }
                }
                if (order != null) {
                    Collections.sort(books, order);
                }
                if (!page.isEmpty()) {
                    Book last = (Book) page.get(page.size() - 1);
                    lastSortKey = last.getSortKey();
                    lastId = last.getId();
                }
                pageKey = next;
                if (next != null) {
                    books.add(loadingItem);
                }
                loading = false;
            }
            notifyDataSetChanged();
            if (fresh) {
                activity.scrollToTop();
            } else {
                applyScrollState(scroll);
                scroll = null;
            }
            return null;
        }
    }

    /**
     * A list of authors or series paged by a cursor item, the last item loaded; the source is its
     * own comparator.
     */
    private abstract class SortedListSource extends BookSource
            implements Comparator, Loadable {
        private final LoadingItem loadingItem = new LoadingItem(this);
        private Object cursor;
        private boolean loading;
        private ScrollPosition savedScroll;

        @Override
        public final boolean isLoading() {
            return loading;
        }

        @Override
        public final void loadMore() {
            if (loading || cursor == null) return;
            loading = true;
            savedScroll = scrollState();
            int loadingIndex;
            synchronized (books) {
                loadingIndex = books.indexOf(loadingItem);
            }
            if (loadingIndex >= 0) {
                BookshelfAdapter.this.notifyItemChanged(loadingIndex);
            }
            ShelfUtil.backgroundExecutor.execute(this::runLoad);
        }

        @Override
        final Continuation load() {
            cursor = null;
            return makeLoad(true);
        }

        @Override
        public final int compare(Object a, Object b) {
            return compareItems(a, b);
        }

        private void runLoad() {
            runContinuation(
                    this,
                    makeLoad(false),
                    false
            );
        }

        private Continuation makeLoad(boolean refresh) {
            Object afterCursor = cursor;
            return () -> doLoad(refresh, afterCursor);
        }

        /**
         * Asks for one item more than the page size to learn whether more exist. Example: page
         * size 24 with 25 returned keeps 24, makes the 24th the cursor and shows the load-more
         * row; 24 or fewer returned clears the cursor, which ends paging.
         */
        private Continuation doLoad(boolean fresh, Object after) {
            int pageSize = fresh ? pageSize() : gridSize();
            List items = fetchItems(pageSize + 1, after);
            boolean pageHasMore = items.size() > pageSize;
            if (pageHasMore) items = new ArrayList<>(items.subList(0, pageSize));
            Object nextCursor = items.isEmpty() ? null : items.get(items.size() - 1);
            synchronized (books) {
                books.remove(loadingItem);
                if (fresh) {
                    books.clear();
                }
                for (Object item : items) {
                    if (!books.contains(item)) {
                        books.add(item);
                    }
                }
                Collections.sort(books, this);
                cursor = pageHasMore ? nextCursor : null;
                if (pageHasMore) {
                    books.add(loadingItem);
                }
                loading = false;
            }
            notifyDataSetChanged();
            if (fresh) {
                activity.scrollToTop();
            } else {
                applyScrollState(savedScroll);
                savedScroll = null;
            }
            return null;
        }

        abstract List fetchItems(int limit, Object after);

        abstract int compareItems(Object a, Object b);

        /**
         * Items that sort after the cursor are skipped because they will arrive with a later page.
         * Items already present (non-negative search result) are not added again. The load-more
         * row is removed for the binary search and re-added at the end.
         */
        final boolean addAllItems(Collection items) {
            if (items.isEmpty()) {
                return false;
            }
            boolean changed = false;
            synchronized (books) {
                boolean hadLoading = books.remove(loadingItem);
                for (Object item : items) {
                    Object currentCursor = cursor;
                    if (currentCursor != null && compareToCursor(item, currentCursor) > 0) {
                        continue;
                    }
                    int idx = Collections.binarySearch(books, item, this);
                    if (idx < 0) {
                        books.add(-idx - 1, item);
                        changed = true;
                    }
                }
                if (hadLoading) {
                    books.add(loadingItem);
                }
            }
            return changed;
        }

        /**
         * Copy of the list without this source's load-more row, used to find items already shown.
         */
        final List snapshot() {
            ArrayList result = new ArrayList<>();
            synchronized (books) {
                for (Object o : books) {
                    if (o != loadingItem) {
                        result.add(o);
                    }
                }
            }
            return result;
        }

        int compareToCursor(Object a, Object b) {
            return compareItems(a, b);
        }
    }

    /**
     * Recently opened books, paged by offset, with a menu action that removes a book from the
     * recent list.
     */
    private final class RecentlyOpenedSource extends PagedBookSource {
        @Override
        List fetchPage(int limit, int offset) {
            return LibraryClient.instance(activity).listVisibleBooksRecentlyOpened(
                    syncAccount(activity), limit, offset
            );
        }

        @Override
        SparseArray menuActions() {
            return SparseArrayUtils.singletonSparseArray(
                    ViewIds.menuRemoveFromRecent,
                    new BookContextMenu.BookAction() {
                        @Override
                        void perform(LibraryActivity activity, Book book) {
                            LibraryClient.instance(activity).removeBookFromRecentlyOpened(book);
                        }
                    }
            );
        }
    }

    private final class RecentlyAddedSource extends PagedBookSource {
        @Override
        List fetchPage(int limit, int offset) {
            return LibraryClient.instance(activity).listVisibleBooksRecentlyAdded(
                    syncAccount(activity),
                    limit,
                    offset
            );
        }
    }

    /**
     * Books labelled as failed uploads, for every account, in natural order.
     */
    private final class FailedUploadsSource extends BookListSource {
        FailedUploadsSource() {
            super(
                    new org.zenvovel.book.BookMatcher.LabelMatcher("sync-failure"),
                    bookComparator,
                    false
            );
        }

        @Override
        SparseArray menuActions() {
            return SparseArrayUtils.singletonSparseArray(
                    ViewIds.menuRetryUpload,
                    new BookContextMenu.BookAction() {
                        @Override
                        void perform(LibraryActivity activity, Book book) {
                            retryUpload(book);
                        }
                    }
            );
        }
    }

    /**
     * A book list paged by offset. Events refetch the loaded range instead of patching it, since
     * recency order can change.
     */
    private abstract class PagedBookSource extends BookSourceBase implements Loadable {
        private int loadedCount;
        private final LoadingItem loadingItem = new LoadingItem(this);
        private boolean hasMore;
        private boolean loading;
        private ScrollPosition scroll;

        @Override
        public final boolean isLoading() {
            return loading;
        }

        @Override
        public final void loadMore() {
            if (loading || !hasMore) return;
            loading = true;
            scroll = scrollState();
            int loadingIndex;
            synchronized (books) {
                loadingIndex = books.indexOf(loadingItem);
            }
            if (loadingIndex >= 0) {
                BookshelfAdapter.this.notifyItemChanged(loadingIndex);
            }
            ShelfUtil.backgroundExecutor.execute(this::runLoad);
        }

        @Override
        public final Continuation load() {
            loadedCount = 0;
            hasMore = false;
            return makeLoad(true);
        }

        @Override
        boolean applyEvents(List events) {
            // Refetches from offset 0 as many books as are loaded, but at least gridSize, plus one
            // probe. Only when that leaves the list unchanged do the events go to the base class
            // for in-place updates.
            int target = Math.max(gridSize(), loadedCount);
            List page = fetchPage(target + 1, 0);
            boolean pageHasMore = page.size() > target;
            return replaceItems(pageHasMore ? new ArrayList<>(page.subList(0, target)) : page, pageHasMore, true)
                    || super.applyEvents(events);
        }

        private void runLoad() {
            runContinuation(
                    this,
                    makeLoad(false),
                    false
            );
        }

        /**
         * A fresh load starts at 0 with the first-page size; load more continues at loadedCount
         * with gridSize.
         */
        private Continuation makeLoad(boolean refresh) {
            int offset = refresh ? 0 : loadedCount;
            int limit = refresh ? pageSize() : gridSize();
            return () -> loadPage(limit, offset, refresh);
        }

        abstract List fetchPage(int limit, int offset);

        /**
         * Fetches one extra book to learn whether more exist, merges the result and notifies. A
         * fresh load scrolls to the top; a later page restores the saved offset.
         */
        private Continuation loadPage(int limit, int offset, boolean refresh) {
            List page = fetchPage(limit + 1, offset);
            boolean pageHasMore = page.size() > limit;
            replaceItems(pageHasMore ? new ArrayList<>(page.subList(0, limit)) : page, pageHasMore, refresh);
            loading = false;
            notifyDataSetChanged();
            if (refresh) {
                activity.scrollToTop();
            } else {
                applyScrollState(scroll);
                scroll = null;
            }
            return null;
        }

        /**
         * Builds the new list: in append mode the current books without the load-more row, then
         * unseen books from the page, then the load-more row if more exist. loadedCount excludes
         * that row. Example: 24 shown plus 24 new with more gives 49 rows and a count of 48. The
         * live list is replaced only when the result differs.
         */
        private boolean replaceItems(List page, boolean morePages, boolean replace) {
            synchronized (books) {
                ArrayList merged = new ArrayList<>();
                if (!replace) {
                    merged.addAll(books);
                    merged.remove(loadingItem);
                }
                for (Book book : (List<Book>) page) {
                    if (!merged.contains(book)) {
                        merged.add(book);
                    }
                }
                if (morePages) {
                    merged.add(loadingItem);
                }
                loadedCount = merged.size() - (morePages ? 1 : 0);
                hasMore = morePages;
                if (!books.equals(merged)) {
                    books.clear();
                    books.addAll(merged);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Search results laid out in one list: the local header, local books, an optional local
     * load-more row, then per catalogue a header followed by its entries. Visibility rules turn
     * that list into adapter positions.
     */
    final class SearchSource extends BookSourceBase implements Loadable {
        private int loadVersion;
        private org.zenvovel.book.BookQuery nextPage;
        private boolean loading;
        private ScrollPosition scroll;
        private int pendingCount;
        private Runnable pendingCallback;
        private final HeaderItem headerItem = new HeaderItem(Strings.localBooks);
        private final LoadingItem footerItem = new LoadingItem(this);
        private final List groups = new ArrayList<>();
        private final boolean includeCatalogs;
        private final String query;
        private final org.zenvovel.book.BookMatcher filter;

        SearchSource(String query, boolean includeCatalogs) {
            this.includeCatalogs = includeCatalogs;
            if (query == null) {
                throw new IllegalArgumentException("Invalid query (null)");
            }
            this.query = query.trim();
            this.filter = withSyncFilterOf(parseQuery(this.query));
        }

        /**
         * Ignored unless this is still the source and the load version is unchanged. New books are
         * inserted before the first catalogue header. The load-more row is used only in local-only
         * searches. Books are then re-sorted by relevance and counted.
         */
        private Continuation loadPage(int version, org.zenvovel.book.BookQuery pageQuery) {
            if (source == this && loadVersion == version) {
                List page = LibraryClient.instance(activity).listBooksForQuery(pageQuery);
                org.zenvovel.book.BookQuery next = nextQuery(pageQuery, page);
                synchronized (books) {
                    books.remove(footerItem);
                    int position = groupStart();
                    for (Book book : (List<Book>) page) {
                        if (indexOfBook(book) == -1) {
                            books.add(position, book);
                            position++;
                        }
                    }
                    nextPage = next;
                    if (!includeCatalogs && next != null) {
                        books.add(groupStart(), footerItem);
                    }
                    sortBooks();
                    headerItem.setCount(countBooks());
                    loading = false;
                }
                notifyDataSetChanged();
                if (pageQuery.isFirstPage()) {
                    activity.scrollToTop();
                } else {
                    applyScrollState(scroll);
                    scroll = null;
                }
                notifyIfDone();
                return null;
            }
            return null;
        }

        /**
         * Saves group scrolls and drops old groups, then adds one group per enabled catalogue when
         * catalogues are included. pendingCount starts at the number of groups. The list is
         * rebuilt as the local header (status loading) plus the group headers before the
         * catalogues are opened. The returned step loads the first local page.
         */
        private Continuation startSearch(boolean refresh, int version) {
            saveScrollStates();
            releaseGroups();
            for (Iterator it = (includeCatalogs ? CatalogueManager.getEnabledCatalogues(activity) : Collections.EMPTY_LIST).iterator(); it.hasNext(); ) {
                CatalogueManager.CatalogueInfo info = (CatalogueManager.CatalogueInfo) it.next();
                groups.add(new GroupLoader(info, refresh));
            }
            pendingCount = groups.size();
            synchronized (books) {
                books.clear();
                headerItem.setStatus(Strings.loading, null);
                books.add(headerItem);
                for (GroupLoader group : (List<GroupLoader>) groups) {
                    books.add(group.header);
                }
            }
            notifyDataSetChanged();
            for (GroupLoader group : (List<GroupLoader>) groups) {
                group.openCatalog();
            }
            notifyIfDone();
            return makeLoader(nextPage, version);
        }

        /**
         * Counts local books, which all lie before the first catalogue header.
         */
        private int countBooks() {
            int count = 0;
            int end = groupStart();
            for (int i = 0; i < end; i++) {
                if (books.get(i) instanceof Book) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Searches only the local part of the list, so an equal book in a catalogue group is not
         * found.
         */
        private int indexOfBook(Book book) {
            int end = groupStart();
            for (int i = 0; i < end; i++) {
                if (book.equals(books.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * New local books go before the load-more row when present, otherwise before the first
         * catalogue header.
         */
        private int insertPosition() {
            int footerIndex = books.indexOf(footerItem);
            return (footerIndex >= 0) ? footerIndex : groupStart();
        }

        /**
         * With no groups the local part runs to the end of the list.
         */
        private int groupStart() {
            return groups.isEmpty() ? books.size() : books.indexOf(((GroupLoader) groups.get(0)).header);
        }

        private Continuation makeLoader(org.zenvovel.book.BookQuery pageQuery, int version) {
            return () -> loadPage(version, pageQuery);
        }

        private EntryItem findEntry(BookEntry entry) {
            for (Object item : books) {
                if (item instanceof EntryItem) {
                    EntryItem e = (EntryItem) item;
                    if (e.entry == entry) {
                        return e;
                    }
                }
            }
            return null;
        }

        /**
         * Bumping the version makes any page load from an earlier run do nothing. loading stays
         * true until the local page arrives, which holds back notifyIfDone.
         */
        private Continuation newLoad(boolean refresh) {
            int version = ++loadVersion;
            // online catalogues are searched too, so local results are limited to one short page
            nextPage = org.zenvovel.book.BookQuery.firstPage(
                    filter,
                    includeCatalogs ? 12 : pageSize()
            );
            loading = true;
            return () -> startSearch(refresh, version);
        }

        /**
         * Sorts in place, through a sublist view, the local books between the local header and
         * insertPosition, using a comparator built from the query.
         */
        private void sortBooks() {
            org.zenvovel.book.BookComparator comparator = new org.zenvovel.book.BookComparator(query);
            books.subList(books.indexOf(headerItem) + 1, insertPosition()).sort(
                    (a, b) -> comparator.compareBooks((Book) a, (Book) b)
            );
        }

        /**
         * Each group closes its catalogues and removes its entries before the group list is
         * cleared and the pending count reset.
         */
        private void releaseGroups() {
            ArrayList snapshot = new ArrayList<>(groups);
            for (Object group : snapshot) {
                ((GroupLoader) group).reset();
            }
            groups.clear();
            pendingCount = 0;
        }

        /**
         * Runs once the local load and every catalogue group have finished: restores the main
         * scroll and runs the waiting callback.
         */
        private void notifyIfDone() {
            if (!loading && pendingCount == 0) {
                queryState.refresh();
                runPending();
            }
        }

        /**
         * The callback is cleared before running, so it runs at most once.
         */
        private void runPending() {
            Runnable callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * In covers mode only visible headers count, each becoming one group row. In list mode a
         * header shows while visible, entries and the local load-more row while their header is
         * visible and expanded, and local books while the local header is expanded. Any other item
         * is hidden.
         */
        private boolean isVisible(Object item) {
            if (isCoversMode()) {
                return item instanceof HeaderItem && ((HeaderItem) item).visible;
            } else if (item instanceof HeaderItem) {
                return ((HeaderItem) item).visible;
            } else if (item instanceof EntryItem) {
                HeaderItem header = ((EntryItem) item).header;
                return header.visible && header.expanded;
            } else if (item instanceof LoadingItem) {
                return (item == footerItem) && headerItem.visible && headerItem.expanded;
            } else {
                return ((item instanceof Book) && headerItem.expanded);
            }
        }

        private void loadNext(org.zenvovel.book.BookQuery pageQuery, int version) {
            runContinuation(this, makeLoader(pageQuery, version), false);
        }

        /**
         * Items for one covers-mode group row, capped at 12: local books for the local header, or
         * the entries of the given catalogue header.
         */
        List booksInGroup(HeaderItem header) {
            List result = new ArrayList<>();
            synchronized (books) {
                for (Object item : books) {
                    if (((item instanceof Book) && header == headerItem) ||
                            ((item instanceof EntryItem) && ((EntryItem) item).header == header)) {
                        result.add(item);
                        if (result.size() == 12) {
                            break;
                        }
                    }
                }
                return result;
            }
        }

        /**
         * Re-reads the saved scroll for the same key and reruns the whole search with catalogue
         * refresh on; the callback runs when it finishes or when the source closes.
         */
        void loadAndRun(Runnable callback) {
            QueryState state = queryState;
            state.setQuery(state.query);
            pendingCallback = callback;
            runContinuation(this, newLoad(true));
        }

        Catalog catalogOf(BookEntry entry) {
            EntryItem item = findEntry(entry);
            if (item != null) {
                return item.catalog;
            }
            return null;
        }

        /**
         * Acts only while this is the current source. The local header opens a local-only search
         * for the same query. A catalogue header opens the results catalogue of the first group
         * with that header that has search results; a group without them does nothing.
         */
        void openGroup(HeaderItem header) {
            if (source == this) {
                if (header == headerItem) {
                    activity.openLocalSearch(query);
                    return;
                }
                Iterator it = groups.iterator();
                GroupLoader group;
                do {
                    if (!it.hasNext()) {
                        return;
                    }
                    group = (GroupLoader) it.next();
                } while (group.header != header || group.pendingCatalog == null);
                Catalog catalog = Catalog.restore(group.info.url, group.pendingCatalog.getIdentifier());
                CatalogueManager.CatalogueInfo info = group.info;
                activity.openCatalog(catalog, info.url, info.title, activity.getString(Strings.searchResultsFor, query));
            }
        }

        /**
         * Flips the expanded flag, refreshes every row and scrolls to the top.
         */
        void toggle(HeaderItem header) {
            header.expanded ^= true;
            notifyDataSetChanged();
            activity.scrollToTop();
        }

        /**
         * Group rows are used only when catalogues are searched and the cover view is selected.
         */
        boolean isCoversMode() {
            return includeCatalogs && AppComponent.get(activity).viewType.getValue() == AppComponent.ShelfViewType.covers;
        }

        /**
         * Returns the item at the given visible position, or null past the end.
         */
        Object itemAt(int position) {
            synchronized (books) {
                for (Object item : books) {
                    if (!isVisible(item)) {
                        continue;
                    }
                    if (position-- != 0) {
                        continue;
                    }
                    return item;
                }
                return null;
            }
        }

        int countVisible() {
            synchronized (books) {
                int count = 0;
                for (Object item : books) {
                    if (isVisible(item)) {
                        count++;
                    }
                }
                return count;
            }
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        /**
         * Captures the current version so the page is discarded if a new search starts before it
         * runs.
         */
        @Override
        public void loadMore() {
            if (!loading && nextPage != null) {
                loading = true;
                scroll = scrollState();
                org.zenvovel.book.BookQuery pageQuery = nextPage;
                int index = positionOf(footerItem);
                if (index != -1) {
                    BookshelfAdapter.this.notifyItemChanged(index);
                }
                int version = loadVersion;
                ShelfUtil.backgroundExecutor.execute(() -> loadNext(pageQuery, version));
            }
        }

        /**
         * Bumping the version voids pending page loads, and releasing groups closes catalogues and
         * removes entries. The waiting callback still runs so its caller is not left waiting.
         */
        @Override
        void close() {
            loadVersion++;
            saveScrollStates();
            releaseGroups();
            runPending();
        }

        /**
         * Events change only the local part of the list; catalogue entries are never touched.
         * Update adds or removes a book as it starts or stops matching the query; removal drops
         * it; add inserts it if new and matching. After any change the local books are re-sorted
         * and recounted.
         */
        @Override
        boolean applyEvents(List events) {
            boolean changed = false;
            synchronized (books) {
                for (org.zenvovel.book.BookEvent event : (List<org.zenvovel.book.BookEvent>) events) {
                    Book book = (Book) event.getBook();
                    if (book == null) continue;
                    int index = indexOfBook(book);
                    switch (event.type) {
                        case Updated:
                            if (filter.matches(book)) {
                                if (index == -1) {
                                    books.add(insertPosition(), book);
                                } else {
                                    ((Book) books.get(index)).updateFrom(book);
                                }
                            } else if (index != -1) {
                                books.remove(index);
                            } else continue;
                            break;
                        case ProgressUpdated:
                            if (index != -1) {
                                ((Book) books.get(index)).updateFrom(book);
                            } else continue;
                            break;
                        case Removed:
                            if (index != -1) {
                                books.remove(index);
                            } else continue;
                            break;
                        case Added:
                            if (index == -1 && filter.matches(book)) {
                                books.add(insertPosition(), book);
                            } else continue;
                            break;
                        default:
                            continue;
                    }
                    changed = true;
                }
                if (changed) {
                    sortBooks();
                    headerItem.setCount(countBooks());
                }
            }
            return changed;
        }

        @Override
        Continuation load() {
            return newLoad(false);
        }

        /**
         * In covers mode a local book maps to the local header's row and an entry to its group
         * header's row, since those rows show them. Returns -1 for items that are hidden or
         * absent.
         */
        int positionOf(Object item) {
            if (isCoversMode()) {
                if (item instanceof Book) {
                    item = headerItem;
                } else if (item instanceof EntryItem) {
                    item = ((EntryItem) item).header;
                }
            }
            synchronized (books) {
                int position = 0;
                for (Object other : books) {
                    if (other == item) {
                        return isVisible(other) ? position : -1;
                    }
                    if (isVisible(other)) {
                        position++;
                    }
                }
                return -1;
            }
        }

        /**
         * True only if the entry's group catalogue exists and is signed in.
         */
        boolean isEntryAuthorized(BookEntry entry) {
            EntryItem item = findEntry(entry);
            if (item == null) {
                return false;
            }
            for (GroupLoader group : (List<GroupLoader>) groups) {
                if (group.header == item.header) {
                    return group.catalog != null && group.catalog.isSignedIn();
                }
            }
            return false;
        }

        /**
         * Loads one catalogue's search results. openCatalog creates the catalogue, startLoading
         * runs the search once its content is ready, fetchCatalog requests result pages, and
         * appendItems adds entries. Each asynchronous callback carries the version from its
         * request, and isCurrent drops it once the group was reset, replaced or the source
         * changed.
         */
        final class GroupLoader {
            Catalog catalog;
            Catalog pendingCatalog;
            int version;
            boolean loading;
            final Set loadedTitles = new HashSet<>();
            /**
             * True while this group still counts toward pendingCount; decrementPending clears it
             * so the count drops once per attempt.
             */
            boolean counted = true;
            final CatalogueManager.CatalogueInfo info;
            final boolean refresh;
            final HeaderItem header;

            GroupLoader(CatalogueManager.CatalogueInfo info, boolean refresh) {
                this.info = info;
                this.refresh = refresh;
                this.header = new HeaderItem(info.title, info.url);
            }

            public static boolean isBookEntry(NetworkEntry entry) {
                return entry instanceof BookEntry;
            }

            private void refreshIfCurrent(int requestVersion) {
                if (isCurrent(requestVersion)) {
                    fetchCatalog();
                }
            }

            private void postRefresh(int requestVersion) {
                activity.runOnUiThread(() -> refreshIfCurrent(requestVersion));
            }

            /**
             * Adds the search results as entries, updates the header count and marks this group
             * done.
             */
            void appendItems(int requestVersion) {
                if (isCurrent(requestVersion)) {
                    Catalog results = pendingCatalog;
                    if (results != null) {
                        List entries = results.getEntries();
                        // If any result is a book, non-book results are dropped from this group.
                        addEntries(entries, ((List<NetworkEntry>) entries).stream().anyMatch(GroupLoader::isBookEntry));
                        header.setCount(countEntries());
                        notifyDataSetChanged();
                        decrementPending();
                    }
                }
            }

            void reset() {
                cancelLoad();
            }

            /**
             * The version bump voids every callback still in flight. This group's entries are
             * closed and removed, and both catalogues are closed.
             */
            void cancelLoad() {
                version++;
                loading = false;
                loadedTitles.clear();
                Iterator it = books.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    if (item instanceof EntryItem) {
                        EntryItem entry = (EntryItem) item;
                        if (entry.header == header) {
                            entry.close();
                            it.remove();
                        }
                    }
                }
                Catalog results = pendingCatalog;
                if (results != null) {
                    results.close();
                    pendingCatalog = null;
                }
                Catalog root = catalog;
                if (root != null) {
                    root.close();
                    catalog = null;
                }
            }

            /**
             * Inserts entries just before the next group's header. Only entries with a non-null
             * key are kept, each key once, and at most 12 keys per group; every other entry is
             * closed.
             */
            void addEntries(List entries, boolean onlyBooks) {
                int position = nextIndex();
                for (NetworkEntry entry : (List<NetworkEntry>) entries) {
                    if (onlyBooks && !(entry instanceof BookEntry)) {
                        entry.close();
                        continue;
                    }
                    String key = NetworkItemNode.buildKey(entry);
                    if (key != null && loadedTitles.size() < 12 && loadedTitles.add(key)) {
                        books.add(position, new EntryItem(entry, pendingCatalog, header, info));
                        position++;
                        continue;
                    }
                    entry.close();
                }
            }

            /**
             * Shows the failed status with a retry action and marks the group done.
             */
            void onFailure2(int requestVersion) {
                if (!isCurrent(requestVersion)) {
                    return;
                }
                header.setStatus(Strings.loadingFailed, this::retry);
                notifyDataSetChanged();
                decrementPending();
            }

            void decrementPending() {
                if (counted) {
                    counted = false;
                    pendingCount--;
                    notifyIfDone();
                }
            }

            /**
             * A search that returns no results catalogue hides the group, closes its catalogues
             * and marks it done.
             */
            void onCancel(int requestVersion) {
                if (!isCurrent(requestVersion)) {
                    return;
                }
                header.visible = false;
                Catalog results = pendingCatalog;
                if (results != null) {
                    results.close();
                    pendingCatalog = null;
                }
                Catalog root = catalog;
                if (root != null) {
                    root.close();
                    catalog = null;
                }
                notifyDataSetChanged();
                decrementPending();
            }

            /**
             * Stale if the source changed, the group was released, or a newer request bumped the
             * version.
             */
            boolean isCurrent(int requestVersion) {
                return source == SearchSource.this && groups.contains(this) && version == requestVersion;
            }

            /**
             * Runs the search on the loaded catalogue and shows the loading status. A refresh
             * search resets first and fetches after the reset callback; already loaded results are
             * added at once; otherwise they are fetched. Any exception marks the group failed.
             */
            void startLoading(int requestVersion) {
                if (isCurrent(requestVersion)) {
                    try {
                        if ((pendingCatalog = catalog.search(query)) == null) {
                            onCancel(requestVersion);
                            return;
                        }
                        HeaderItem groupHeader = header;
                        groupHeader.visible = true;
                        groupHeader.setStatus(Strings.loading, null);
                        notifyDataSetChanged();
                        if (refresh) {
                            pendingCatalog.reset(() -> postRefresh(requestVersion));
                            return;
                        }
                        if (pendingCatalog.isContentLoaded()) {
                            appendItems(requestVersion);
                            return;
                        }
                        fetchCatalog();
                    } catch (Throwable t) {
                        onFailure2(requestVersion);
                    }
                }
            }

            /**
             * Only one request runs at a time. The version is captured when the request starts,
             * and both callbacks hop to the UI thread before touching the list.
             */
            void fetchCatalog() {
                if (!loading) {
                    Catalog results = pendingCatalog;
                    if (results != null) {
                        loading = true;
                        int requestVersion = version;
                        results.requestMoreContent(new Catalog.Callback() {
                            private void failed(int failedVersion) {
                                GroupLoader.this.loading = false;
                                GroupLoader.this.onFailure2(failedVersion);
                            }

                            private void succeeded(int loadedVersion) {
                                GroupLoader.this.loading = false;
                                GroupLoader.this.appendItems(loadedVersion);
                            }

                            @Override
                            public void onFailure(ErrorResponse response) {
                                activity.runOnUiThread(() -> failed(requestVersion));
                            }

                            @Override
                            public void onSuccess() {
                                activity.runOnUiThread(() -> succeeded(requestVersion));
                            }
                        });
                    }
                }
            }

            /**
             * cancelLoad voids old callbacks and clears entries; the group then counts as pending
             * again, shows loading and reopens its catalogue.
             */
            void retry() {
                cancelLoad();
                counted = true;
                pendingCount++;
                HeaderItem groupHeader = header;
                groupHeader.visible = true;
                groupHeader.setStatus(Strings.loading, null);
                notifyDataSetChanged();
                openCatalog();
            }

            /**
             * Counts this group's entries for its header.
             */
            int countEntries() {
                int count = 0;
                for (Object item : books) {
                    if (item instanceof EntryItem && ((EntryItem) item).header == header) {
                        count++;
                    }
                }
                return count;
            }

            /**
             * End of this group's section: the next group's header, or the end of the list for the
             * last group.
             */
            int nextIndex() {
                int next = groups.indexOf(this) + 1;
                if (next < groups.size()) {
                    return books.indexOf(((GroupLoader) groups.get(next)).header);
                }
                return books.size();
            }

            /**
             * Each attempt gets a new version. An already loaded catalogue goes straight to the
             * search; otherwise its content is requested first. Creation errors mark the group
             * failed.
             */
            void openCatalog() {
                int requestVersion = version + 1;
                version = requestVersion;
                try {
                    if ((catalog = Catalog.create(info.url)).isContentLoaded()) {
                        startLoading(requestVersion);
                        return;
                    }
                    catalog.requestMoreContent(new Catalog.Callback() {
                        private void failed(int failedVersion) {
                            GroupLoader.this.onFailure2(failedVersion);
                        }

                        private void succeeded(int loadedVersion) {
                            GroupLoader.this.startLoading(loadedVersion);
                        }

                        @Override
                        public void onFailure(ErrorResponse response) {
                            activity.runOnUiThread(() -> failed(requestVersion));
                        }

                        @Override
                        public void onSuccess() {
                            activity.runOnUiThread(() -> succeeded(requestVersion));
                        }
                    });
                } catch (Throwable t) {
                    onFailure2(requestVersion);
                }
            }
        }
    }

    /**
     * A search group header. A non-zero titleRes shows that status text; zero shows the plural
     * count. key identifies the group for saved scroll state.
     */
    private final class HeaderItem {
        Runnable action;
        boolean visible = true;
        boolean expanded = true;
        int count = -1;
        int titleRes = Strings.loading;
        final CharSequence title;
        final int pluralRes;
        final String key;

        /**
         * The local header counts books and uses the key "local".
         */
        HeaderItem(int textRes) {
            this.title = activity.getText(textRes);
            this.pluralRes = Plurals.booksCount;
            this.key = "local";
        }

        /**
         * Catalogue headers count entries and are keyed by catalogue URL.
         */
        HeaderItem(CharSequence title, String id) {
            this.title = title;
            this.pluralRes = Plurals.catalogEntriesCount;
            this.key = "catalogue:" + id;
        }

        /**
         * A count of zero shows "nothing found"; any other count clears the status so the count
         * shows, and drops the retry action.
         */
        void setCount(int count) {
            this.count = count;
            this.titleRes = (count == 0) ? Strings.nothingFound : 0;
            this.action = null;
        }

        void setStatus(int textRes, Runnable action) {
            this.titleRes = textRes;
            this.action = action;
        }

        CharSequence getStatusText() {
            if (titleRes != 0) {
                return activity.getText(titleRes);
            }
            Resources resources = activity.getResources();
            // Example: a count of 3 picks the plural form for 3 and formats the number into it.
            return resources.getQuantityString(pluralRes, count, Integer.valueOf(count));
        }
    }

    /**
     * A catalogue entry row. Closing it closes only the entry; its catalogue is closed by the
     * group.
     */
    private final class EntryItem implements AutoCloseable {
        final CatalogueManager.CatalogueInfo info;
        final NetworkEntry entry;
        final Catalog catalog;
        final HeaderItem header;

        EntryItem(NetworkEntry entry, Catalog catalog, HeaderItem header, CatalogueManager.CatalogueInfo info) {
            this.info = info;
            this.entry = entry;
            this.catalog = catalog;
            this.header = header;
        }

        @Override
        public void close() {
            entry.close();
        }
    }

    /**
     * Books of one series ordered by their place in it. Books without series info for this series
     * sort first; others compare by their series entry.
     */
    private final class SeriesBooksSource extends BookListSource {
        private final org.zenvovel.book.Series series;

        SeriesBooksSource(LibraryShelf.SeriesShelf shelf) {
            super(
                    new org.zenvovel.book.BookMatcher.SeriesMatcher(shelf.series),
                    (Comparator<Book>) (a, b) -> {
                        org.zenvovel.book.SeriesEntry seriesInfo1 = a.seriesInfo(shelf.series);
                        org.zenvovel.book.SeriesEntry seriesInfo2 = b.seriesInfo(shelf.series);
                        if (seriesInfo1 == null) {
                            return seriesInfo2 == null ? 0 : -1;
                        } else if (seriesInfo2 == null) {
                            return 1;
                        } else {
                            return seriesInfo1.compareTo(seriesInfo2);
                        }
                    }
            );
            this.series = shelf.series;
        }
    }

    /**
     * Books by one author, in natural order, inserted on events only within the loaded range.
     */
    private class AuthorBooksSource extends FilteredBooksSource {
        AuthorBooksSource(LibraryShelf.AuthorShelf shelf) {
            super(
                    new org.zenvovel.book.BookMatcher.AuthorMatcher(shelf.author)
            );
        }
    }

    /**
     * Books with a custom label, with a menu action that removes the label and saves the book.
     */
    private final class LabelBooksSource extends FilteredBooksSource {
        final String label;

        LabelBooksSource(LibraryShelf.CustomShelf shelf) {
            super(shelf.createFilter());
            label = shelf.label;
        }

        @Override
        SparseArray menuActions() {
            return SparseArrayUtils.singletonSparseArray(
                    ViewIds.menuRemoveLabel,
                    new BookContextMenu.BookAction() {
                        @Override
                        void perform(LibraryActivity activity, Book book) {
                            book.removeLabel(LabelBooksSource.this.label);
                            LibraryClient.instance(activity).saveBook(book);
                        }

                        @Override
                        String labelFor(String title) {
                            // The menu title's "%s" is replaced by the label's display title.
                            return title.replace(
                                    "%s",
                                    ShelfUtil.labelTitle(LabelBooksSource.this.label)
                            );
                        }
                    }
            );
        }
    }

    /**
     * Collects cover bitmaps for a group card and shows their combination once all have arrived,
     * if the card still shows the same item.
     */
    private class CoverLoader {
        private final Bitmap[] bitmaps;
        private final MaterialCardView card;
        private final Object tag;
        private volatile int pending;

        private void showBitmap(Bitmap b) {
            synchronized (this.card) {
                if (this.card.getTag() == this.tag) {
                    ((ImageView) ViewFinder.find(this.card, ViewIds.cardCover)).setImageBitmap(b);
                }
            }
        }

        /**
         * Combining runs on the thread of the last callback; only the result is shown on the UI
         * thread.
         */
        private void combineAndShow() {
            if (this.card.getTag() != this.tag) {
                return;
            }
            Bitmap combined = ShelfUtil.combineCovers(this.bitmaps);
            if (combined != null) {
                activity.runOnUiThread(() -> showBitmap(combined));
            }
        }

        CoverLoader(MaterialCardView card, Object tag, int count) {
            this.card = card;
            this.tag = tag;
            this.bitmaps = new Bitmap[count];
            this.pending = count;
        }

        /**
         * Synchronized because callbacks can arrive on several threads; the last one triggers the
         * combine.
         */
        synchronized void onBitmapLoaded(int index, Bitmap bitmap) {
            this.bitmaps[index] = bitmap;
            --this.pending;
            if (this.pending == 0) {
                this.combineAndShow();
            }
        }
    }

    /**
     * Books matching a filter in natural order. accepts limits event insertions to the range
     * already loaded.
     */
    private class FilteredBooksSource extends BookListSource {
        FilteredBooksSource(org.zenvovel.book.BookMatcher filter) {
            super(filter, bookComparator);
        }

        @Override
        boolean accepts(Book book) {
            return matches(book);
        }
    }

    /**
     * Cached file flags for one book, kept while the book id and uris are unchanged.
     */
    private static final class BookState {
        final long bookId;
        final List uris;
        boolean downloading;
        boolean ready;

        BookState(Book book, Object oldTag) {
            bookId = book.getId();
            uris = book.uris();
            if (oldTag instanceof BookState) {
                BookState old = (BookState) oldTag;
                if (bookId == old.bookId && uris.equals(old.uris)) {
                    downloading = old.downloading;
                    ready = old.ready;
                }
            }
        }
    }

    /**
     * Covers-mode search row: a group title, status, retry and "more" controls, plus a horizontal
     * list of up to 12 results.
     */
    private final class GroupHolder extends RecyclerView.ViewHolder {
        private final LibraryScrollState scrollHelper;
        private final GroupAdapter adapter;
        private final RecyclerView list;

        void bind(SearchSource source, HeaderItem header) {
            // The scroll key is a JSON array of the query and header key, so each query and group
            // pair keeps its own position.
            this.scrollHelper.loadScroll(
                    "search-group:" + new JSONArray().put(source.query).put(header.key).toString()
            );
            TextView title = (TextView) this.itemView.findViewById(ViewIds.groupTitle);
            title.setText(header.title);
            TextView more = (TextView) this.itemView.findViewById(ViewIds.groupMore);
            // The "more" label is sized at 80% of the title's text size.
            more.setTextSize(0, title.getTextSize() * 0.8F);
            more.setText(MoreLabel.get(activity));
            more.setVisibility(
                    (header.titleRes == 0 && header.count > 0) ? View.VISIBLE : View.GONE
            );
            more.setOnClickListener((v) -> source.openGroup(header));

            // The status block shows only while the header has a status text; the retry button
            // shows only while the header has an action.
            boolean hasTitle = header.titleRes != 0;
            this.itemView.findViewById(ViewIds.groupStatusBlock).setVisibility(
                    hasTitle ? View.VISIBLE : View.GONE
            );
            ((TextView) this.itemView.findViewById(ViewIds.groupStatusText)).setText(
                    hasTitle ? activity.getText(header.titleRes) : ""
            );
            View more2 = this.itemView.findViewById(ViewIds.groupRetry);
            more2.setVisibility((header.action != null) ? View.VISIBLE : View.GONE);
            more2.setOnClickListener(header.action != null ? ((v) -> header.action.run()) : null);

            // Items are copied from the source on each bind, so the row reflects the list as it
            // stands at bind time.
            adapter.items.clear();
            adapter.items.addAll(source.booksInGroup(header));
            this.list.setVisibility(
                    adapter.items.isEmpty() ? View.GONE : View.VISIBLE
            );
            updateItemWidth();
            adapter.notifyDataSetChanged();
            this.scrollHelper.restoreScroll();
        }

        /**
         * Saves scroll and drops items and listeners, so a recycled row keeps no link to old
         * results.
         */
        void unbind() {
            this.scrollHelper.saveScroll();
            this.adapter.items.clear();
            this.adapter.notifyDataSetChanged();
            this.itemView.findViewById(ViewIds.groupMore).setOnClickListener(null);
            this.itemView.findViewById(ViewIds.groupRetry).setOnClickListener(null);
        }

        GroupHolder(ViewGroup parent) {
            super(
                    activity.getLayoutInflater().inflate(Layouts.searchGroup, parent, false)
            );
            this.adapter = new GroupAdapter();

            // Scrolling of the inner list is handled by its own scroll state; nested scrolling is
            // turned off so vertical flings go to the main grid.
            this.itemView.setVisibility(View.VISIBLE);
            this.itemView.findViewById(ViewIds.groupStatusBlock).setMinimumHeight(0);
            this.list = (RecyclerView) this.itemView.findViewById(ViewIds.groupList);
            this.list.setLayoutManager(new CoverRowLayoutManager(activity));
            this.list.setAdapter(this.adapter);
            this.scrollHelper = new LibraryScrollState(this.list);
            this.list.setHasFixedSize(true);
            this.list.setNestedScrollingEnabled(false);
            this.list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Half the cover spacing on every side, so adjacent items end up one full
                    // spacing apart.
                    int padding = activity.getResources().getDimensionPixelSize(Dimens.coverSpacing) / 2;
                    outRect.set(padding, padding, padding, padding);
                }
            });
            this.list.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> this.onLayoutChanged(v, l, t, r, b, ol, ot, or, ob));
        }

        /**
         * Recomputes item width after layout whenever the list's width changes.
         */
        private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            if (r - l != or - ol) {
                this.list.post(this::updateItemWidth);
            }
        }

        private void updateItemWidth() {
            int listWidth = this.list.getWidth() - this.list.getPaddingLeft() - this.list.getPaddingRight();
            // Before the first layout the width is zero, so the screen width is used.
            int parentWidth = listWidth <= 0 ? activity.getResources().getDisplayMetrics().widthPixels : listWidth;
            int width = activity.cardWidthFor(parentWidth);
            // Items are rebound only when the width actually changes.
            if (this.adapter.itemWidth != width) {
                this.adapter.itemWidth = width;
                this.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Adapter for a group's horizontal list; it reuses the outer adapter to create and recycle
         * holders.
         */
        private final class GroupAdapter extends RecyclerView.Adapter implements CoverCardLayout.CoverAdapter {
            final List items = new ArrayList<>();
            int itemWidth;

            @Override
            public int getItemCount() {
                return this.items.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The width is set on every bind because a reused holder may come from before a
                // width change.
                holder.itemView.getLayoutParams().width = this.itemWidth;
                Object item = this.items.get(position);
                if (item instanceof Book) {
                    bindCoverPreview(holder.itemView.findViewById(ViewIds.coverCard), (Book) item);
                    return;
                }
                bindEntry(holder, (EntryItem) item);
            }

            @Override
            public int getItemViewType(int position) {
                Object item = this.items.get(position);
                if (item instanceof EntryItem) {
                    // Catalogue books use the normal all-books type, other entries the card type,
                    // and local books the grid cover card.
                    return (((EntryItem) item).entry instanceof BookEntry) ? TYPE_SHELF_ENTRY_ALL_BOOKS : TYPE_SHELF_ENTRY_CARD;
                }
                return TYPE_BOOK_GRID_CARD;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = BookshelfAdapter.this.onCreateViewHolder(parent, viewType);
                holder.itemView.getLayoutParams().width = this.itemWidth;
                return holder;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                BookshelfAdapter.this.onViewRecycled(holder);
            }
        }
    }

}
