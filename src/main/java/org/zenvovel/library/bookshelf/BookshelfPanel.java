/*
 * Drives a library home panel with two local shelves (recently opened, recently added) and a
 * column of catalog promotion rows, each row loading its own Catalog. Local lists are fetched on a
 * single background thread and applied on the UI thread, while rows are built from the catalog
 * config and load asynchronously through Catalog callbacks. Late results are dropped by counters:
 * loadGeneration for local loads, and rebuildCount plus each row's loadToken for catalog rows.
 * Library events trigger reloads and drive the scan progress panel, and updateActions recomputes
 * the action cards from the shared flags after each state change. bindView attaches adapters and
 * listeners, so it must run before layout updates, and destroy cancels pending work.
 */
package org.zenvovel.library.bookshelf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.actions.ProgressBarTinter;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.library.LibraryScanningService;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkEntry;

final class BookshelfPanel implements LibraryEventSource.Listener {
    /**
     * Host callbacks through which card clicks, menus and shelf navigation leave the panel;
     * getCatalog supplies the catalog whose sign-in state decides whether the login card can
     * appear.
     */
    interface ShelfActions {
        void onCategory(LibraryShelf type);
        void onFolder();
        void onLogin();
        void onBookClicked(View book, BookEntry entry, boolean digest);
        void onBookMenu(View book, View menu, BookEntry entry, boolean digest);
        void onShelfOpened(CatalogInfo source, CatalogInfo.CatalogLink entry);
        Catalog getCatalog();
    }

    /**
     * One shared worker thread runs local loads one after another in submission order, and
     * generation checks let a newer request make older ones return early.
     */
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();
    private final LibraryActivity activity;
    private final BookshelfAdapter model;
    private final ShelfActions callbacks;
    private final View root;
    private final View folderButton;
    private final View loginButton;
    private final View recentSection;
    private final View addedSection;
    private final View progressPanel;
    private final ProgressBar progressBar;
    private final TextView statusText;
    private final LinearLayout rowContainer;
    private final RecyclerView recentRecycler;
    private final RecyclerView addedRecycler;
    private final BookListAdapter recentAdapter;
    private final BookListAdapter addedAdapter;
    private final java.util.List<ShelfRow> rows = new ArrayList<>();
    /**
     * Config key of the last successful rebuild; refreshShelves skips the rebuild when the new key
     * equals it.
     */
    private CatalogConfigKey lastKey;
    /**
     * Bumped on each rebuild and on destroy; a row whose generation no longer matches is treated
     * as stale by isCurrent.
     */
    private int rebuildCount;
    /**
     * Cover width computed from the laid-out recycler width; 0 means not yet computed, and
     * computeCoverWidth then falls back to a dimension resource.
     */
    private int coverWidth;
    /**
     * Volatile because loadBooks reads it on the background thread.
     */
    private volatile boolean destroyed;
    /**
     * Volatile counter read on the worker thread; each scheduleLoad and destroy bumps it, so
     * earlier pending loads stop at their next check.
     */
    private volatile int loadGeneration;
    /**
     * Starts true so no progress panel shows until a build status says otherwise.
     */
    private boolean buildComplete = true;
    /**
     * Set once the first local load has been applied; until then updateActions never offers the
     * open-folder card.
     */
    private boolean loaded;
    private boolean canLoadMore;
    private boolean hasRecent;
    /**
     * When true, updateActions hides both the folder and login cards.
     */
    private boolean hideActions;

    BookshelfPanel(LibraryActivity activity, BookshelfAdapter model, ShelfActions callbacks) {
        this.activity = activity;
        this.model = model;
        this.callbacks = callbacks;
        this.root = activity.findViewById(R.id.platform);
        this.folderButton = activity.findViewById(R.id.bookshelf_folder);
        this.loginButton = activity.findViewById(R.id.bookshelf_login);
        this.recentSection = activity.findViewById(R.id.bookshelf_recently_opened);
        this.addedSection = activity.findViewById(R.id.bookshelf_recently_added);
        this.progressPanel = activity.findViewById(R.id.bookshelf_progress);
        this.progressBar = activity.findViewById(R.id.bookshelf_progress_bar);
        this.statusText = activity.findViewById(R.id.bookshelf_progress_text);
        ProgressBarTinter.tint(progressBar);
        this.rowContainer = activity.findViewById(R.id.bookshelf_rows);
        this.recentRecycler = recentSection.findViewById(R.id.shelf_books);
        this.addedRecycler = addedSection.findViewById(R.id.shelf_books);
        this.recentAdapter = new BookListAdapter();
        this.addedAdapter = new BookListAdapter();
    }

    private void onFolderClicked(View view) {
        callbacks.onFolder();
    }

    private void onLoginClicked(View view) {
        callbacks.onLogin();
    }

    private void onShelvesClicked(View view) {
        NavigationIntents.openShelves(activity, false);
    }

    private void onRecentlyOpenedClicked(View view) {
        callbacks.onCategory(LibraryShelf.forType(ShelfKind.recentlyOpened));
    }

    private void onRecentlyAddedClicked(View view) {
        callbacks.onCategory(LibraryShelf.forType(ShelfKind.recentlyAdded));
    }

    private void onLayoutChanged(
        View view,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    ) {
        // Only a width change alters the cover width and span layout, so height-only changes are
        // ignored.
        if (right - left != oldRight - oldLeft) {
            updateColumnWidth();
        }
    }

    /**
     * One catalog promotion row with its own inflated view, adapter and Catalog; its generation is
     * the rebuildCount at creation, and loadToken increments on each request so only the latest
     * callback is applied.
     */
    private final class ShelfRow {
        final CatalogConfig.Promotion shelf;
        final CatalogInfo source;
        final CatalogInfo.CatalogLink sourceEntry;
        final CatalogBookAdapter adapter;
        final int generation;
        final View view;
        final RecyclerView recycler;
        final View loadingView;
        final TextView titleText;
        final View emptyView;
        /**
         * Owned by this row and closed in close(); null until load() restores it or after close().
         */
        Catalog currentCatalog;
        int loadToken;
        boolean loading;
        boolean loaded;
        boolean hasBooks;

        ShelfRow(
            CatalogConfig.Promotion shelf,
            CatalogInfo source,
            CatalogInfo.CatalogLink sourceEntry,
            int generation
        ) {
            this.shelf = shelf;
            this.source = source;
            this.sourceEntry = sourceEntry;
            this.generation = generation;
            view = activity.getLayoutInflater().inflate(R.layout.bookshelf_row, rowContainer, false);
            View content = view.findViewById(R.id.shelf_header);
            recycler = content.findViewById(R.id.shelf_books);
            loadingView = view.findViewById(R.id.shelf_status);
            titleText = view.findViewById(R.id.shelf_status_text);
            emptyView = view.findViewById(R.id.shelf_retry);
            adapter = new CatalogBookAdapter(
                this::getCatalog,
                "readino".equals(source.id)
            );

            bindButton(content, shelf.title, shelf.action, v -> onCatalogClicked(source, sourceEntry, v));
            setupRecycler(recycler, adapter);
            emptyView.setOnClickListener(this::onRetryClicked);
            // The "mybooks" row stays hidden until it has loaded; showBooks makes it visible and
            // showError keeps it hidden.
            if (isMyBooks()) {
                view.setVisibility(View.GONE);
            }
        }

        private Catalog getCatalog() {
            return currentCatalog;
        }

        private void onCatalogClicked(CatalogInfo source, CatalogInfo.CatalogLink sourceEntry, View view) {
            callbacks.onShelfOpened(source, sourceEntry);
        }

        private void onRetryClicked(View view) {
            reload();
        }

        private void onCatalogLoaded(int token, Catalog catalog) {
            // A reset result applies only if no newer request, rebuild or destroy happened and the
            // row still holds the same Catalog; loading is cleared first because load() returns
            // early while it is set.
            if (isCurrent(token) && currentCatalog == catalog) {
                loading = false;
                load();
            }
        }

        private void onCatalogReady(int token, Catalog catalog) {
            // Catalog.reset may call back off the UI thread, so the result is moved onto it before
            // touching views.
            activity.runOnUiThread(() -> onCatalogLoaded(token, catalog));
        }

        void close() {
            // Bumping the token makes every in-flight callback for this row fail isCurrent, so
            // nothing reaches a closed Catalog's views.
            loadToken++;
            if (currentCatalog != null) {
                currentCatalog.close();
                currentCatalog = null;
            }
        }

        /**
         * A token is current only while the panel is alive, no rebuild has happened since this row
         * was made, no newer request was issued and the row is still in rows.
         */
        boolean isCurrent(int token) {
            return !destroyed
                && generation == rebuildCount
                && token == loadToken
                && rows.contains(this);
        }

        void showBooks() {
            java.util.List<BookEntry> items = new ArrayList<>();
            // Only BookEntry items are kept and the scan stops at 12; for example entries [nav,
            // book, nav, book…] yield the books alone, at most 12 of them.
            for (NetworkEntry item : currentCatalog.getEntries()) {
                if (item instanceof BookEntry) {
                    items.add((BookEntry)item);
                    if (items.size() == 12) {
                        break;
                    }
                }
            }
            adapter.setBooks(items);
            loaded = true;
            hasBooks = !items.isEmpty();
            view.setVisibility(View.VISIBLE);
            // An empty result reuses the status area to show the empty text instead of an empty
            // recycler.
            recycler.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            loadingView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
            if (items.isEmpty()) {
                titleText.setText(R.string.shelf_empty);
            }
            updateActions();
        }

        boolean isMyBooks() {
            // Row identity comes from the link id found in refreshShelves, not from the promotion
            // title.
            return "mybooks".equals(sourceEntry.id);
        }

        void load() {
            // Passing loadToken itself checks only whether the row is still alive; a load already
            // running is left to finish.
            if (loading || !isCurrent(loadToken)) {
                return;
            }

            if (currentCatalog == null) {
                // Templated hrefs get their limit variable filled with 12, matching the 12-item
                // cap in showBooks.
                String url = shelf.content.templated
                    ? expandUrlTemplate(shelf.content.href, 12)
                    : shelf.content.href;
                try {
                    currentCatalog = Catalog.restoreFull(source.href, url, false);
                } catch (RuntimeException e) {
                    showError();
                    return;
                }
            }

            // Content already loaded is shown at once with no network request.
            if (currentCatalog.isContentLoaded()) {
                showBooks();
                return;
            }

            loading = true;
            loaded = false;
            hasBooks = false;
            view.setVisibility(isMyBooks() ? View.GONE : View.VISIBLE);
            recycler.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            titleText.setText(R.string.shelf_loading);
            emptyView.setVisibility(View.GONE);
            updateActions();
            // The token and Catalog are captured so callbacks can tell whether they still belong
            // to the current request of this row.
            int token = ++loadToken;
            Catalog catalog = currentCatalog;
            try {
                catalog.requestMoreContentOpt(new Catalog.Callback() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(() -> handleSuccess(token, catalog));
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        activity.runOnUiThread(() -> handleFailure(token, catalog));
                    }

                    private void handleSuccess(int token, Catalog catalog) {
                        if (isCurrent(token) && currentCatalog == catalog) {
                            loading = false;
                            showBooks();
                        }
                    }

                    private void handleFailure(int token, Catalog catalog) {
                        if (isCurrent(token) && currentCatalog == catalog) {
                            loading = false;
                            showError();
                        }
                    }
                }, false);
            } catch (RuntimeException e) {
                loading = false;
                showError();
            }
        }

        void reload() {
            // With no Catalog or a load in progress there is nothing to reset; load() restores the
            // Catalog or returns while busy.
            if (currentCatalog == null || loading) {
                load();
            } else {
                loading = true;
                loaded = false;
                // Books are cleared right away so the old list is not shown while the Catalog
                // resets.
                adapter.setBooks(java.util.Collections.emptyList());
                int token = ++loadToken;
                Catalog catalog = currentCatalog;
                // After the reset, onCatalogReady hops to the UI thread and onCatalogLoaded clears
                // loading and calls load() again.
                catalog.reset(() -> onCatalogReady(token, catalog));
            }
        }

        void showError() {
            // loaded is true even on error so updateActions can stop waiting for this row.
            loaded = true;
            hasBooks = false;
            adapter.setBooks(java.util.Collections.emptyList());
            if (isMyBooks()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                recycler.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.shelf_load_error);
                emptyView.setVisibility(View.VISIBLE);
            }
            updateActions();
        }
    }

    /**
     * Expands only the "limit" variable of simple URI templates and drops every other expression.
     * Example with limit 12: "/feed{?limit}" gives "/feed?limit=12", "/feed?a=1{&limit}" gives
     * "/feed?a=1&limit=12", "/n/{limit}" gives "/n/12", "{?page}" vanishes, and text after an
     * unclosed '{' is copied verbatim.
     */
    private static String expandUrlTemplate(String url, int limit) {
        StringBuilder result = new StringBuilder();
        int position = 0;
        while (position < url.length()) {
            int start = url.indexOf('{', position);
            if (start < 0) {
                result.append(url, position, url.length());
                break;
            }
            int end = url.indexOf('}', start + 1);
            if (end < 0) {
                result.append(url, position, url.length());
                break;
            }
            result.append(url, position, start);
            String expression = url.substring(start + 1, end);
            char operator = 0;
            // Only the '?' and '&' operators are recognised; any other leading character stays
            // part of the variable name.
            if (!expression.isEmpty() && (
                expression.charAt(0) == '?' || expression.charAt(0) == '&'
            )) {
                operator = expression.charAt(0);
                expression = expression.substring(1);
            }
            for (String variable : expression.split(",")) {
                // A trailing '*' modifier is ignored, so "limit*" still matches.
                if (!"limit".equals(variable.replace("*", "").trim())) {
                    continue;
                }
                if (operator == '?' || operator == '&') {
                    // The separator depends on what has been built so far: '?' if the output has
                    // none yet, otherwise '&', even when the template used '&'.
                    result.append(result.indexOf("?") < 0 ? '?' : '&')
                        .append("limit=")
                        .append(limit);
                } else {
                    result.append(limit);
                }
                // Only the first "limit" in an expression is written, so "{?limit,limit}" adds it
                // once.
                break;
            }
            position = end + 1;
        }
        return result.toString();
    }

    /**
     * Adapter for a catalog row's BookEntry items; it reads the row's Catalog through
     * catalogSource on each request, so it sees whichever Catalog the row holds at that moment.
     */
    private final class CatalogBookAdapter extends RecyclerView.Adapter<BookEntryViewHolder>
        implements CoverCardLayout.CoverAdapter<BookEntryViewHolder> {
        private final List<BookEntry> books = new ArrayList<>();
        private final CatalogSource catalogSource;
        private final boolean isReading;
        private final BookEntryViewHolder.BookEntryActions cardListener =
            new BookEntryViewHolder.BookEntryActions() {
                @Override
                public Catalog getCatalog(BookEntry entry) {
                    return catalogSource.getCatalog();
                }

                @Override
                public void onBindActions(View book, View menu, BookEntry entry) {
                    callbacks.onBookMenu(book, menu, entry, isReading);
                }

                @Override
                public void onLongPress(View book, BookEntry entry) {
                    // A long press is routed to the host's onBookClicked callback.
                    callbacks.onBookClicked(book, entry, isReading);
                }

                @Override
                public void onBindItem(View view, BookEntry entry) {
                    activity.bindEntry(view, entry);
                }
            };

        CatalogBookAdapter(CatalogSource catalogSource, boolean isReading) {
            this.catalogSource = catalogSource;
            this.isReading = isReading;
        }

        @Override
        public BookEntryViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return BookEntryViewHolder.create(parent, type, 0, cardListener);
        }

        void setBooks(List<BookEntry> value) {
            books.clear();
            books.addAll(value);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is the cover layout and 1 the list layout; BookEntryViewHolder.create
            // picks the layout from it.
            return isCoverMode() ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(BookEntryViewHolder holder, int position) {
            // Width is set on each bind because the cover mode and cover width can change while
            // holders are reused.
            holder.itemView.getLayoutParams().width = isCoverMode()
                ? computeCoverWidth()
                : ViewGroup.LayoutParams.MATCH_PARENT;
            holder.bind(books.get(position));
        }

        @Override
        public void x(BookEntryViewHolder holder) {
            holder.recycle();
            super.x(holder);
        }
    }

    private interface CatalogSource {
        Catalog getCatalog();
    }

    private void showIndeterminateProgress() {
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.book_loading);
    }

    private void updateVisibility() {
        // The added section appears only after the build is complete and the added list is
        // non-empty; the opened section's visibility is set in applyLoaded alone.
        progressPanel.setVisibility(buildComplete ? View.GONE : View.VISIBLE);
        addedSection.setVisibility(buildComplete && hasRecent
            ? View.VISIBLE
            : View.GONE);
    }

    private void setBuildComplete(boolean value) {
        // The indeterminate state is set only on a complete-to-incomplete switch, so repeated
        // false values keep any determinate progress already shown.
        if (!value && buildComplete) {
            showIndeterminateProgress();
        }
        buildComplete = value;
        updateVisibility();
        updateActions();
    }

    private void bindSection(View view, int title, View.OnClickListener listener) {
        bindButton(view, activity.getText(title), ArrowSuffix.getArrowTitle(activity), listener);
    }

    private void bindActionCard(
        View view,
        int image,
        int title,
        int subtitle,
        View.OnClickListener listener
    ) {
        ((ImageView)view.findViewById(R.id.action_card_icon)).setImageResource(image);
        ((TextView)view.findViewById(R.id.action_card_title)).setText(title);
        ((TextView)view.findViewById(R.id.action_card_summary)).setText(subtitle);
        view.setContentDescription(activity.getText(title));
        view.setOnClickListener(listener);
    }

    private void bindButton(
        View view,
        CharSequence title,
        CharSequence action,
        View.OnClickListener listener
    ) {
        TextView titleView = view.findViewById(R.id.shelf_title);
        titleView.setText(title);
        TextView actionView = view.findViewById(R.id.shelf_action);
        // The action text is sized at 80% of the title, e.g. a 20px title gives a 16px action.
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.8f);
        actionView.setText(ArrowSuffix.appendArrow(action));
        actionView.setClickable(true);
        actionView.setOnClickListener(listener);
    }

    /**
     * Adapter for the local Book lists; it uses layout ids as view types, so switching cover mode
     * changes the type and forces fresh holders.
     */
    private final class BookListAdapter
        extends RecyclerView.Adapter<BookHolder>
        implements CoverCardLayout.CoverAdapter<BookHolder> {
        private final List<Book> books = new ArrayList<>();

        // view types are layout resource ids, see getItemViewType
        @Override
        public BookHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new BookHolder(activity.getLayoutInflater().inflate(type, parent, false));
        }

        private boolean sameBooks(List<Book> first, List<Book> second) {
            if (first.size() != second.size()) {
                return false;
            }
            for (int i = 0; i < first.size(); ++i) {
                if (first.get(i).getId() != second.get(i).getId()) {
                    return false;
                }
            }
            return true;
        }

        void replaceBooks(List<Book> value) {
            // The comparison must run before books is overwritten.
            boolean sameStructure = sameBooks(books, value);
            books.clear();
            books.addAll(value);
            // A full data-set change is signalled only when the ids differ in count or order;
            // matching ids skip notifyDataSetChanged.
            if (!sameStructure) {
                notifyDataSetChanged();
            } else {
                o(0, books.size());
            }
        }

        void removeBookById(long bookId) {
            // All copies of the id are removed, and the index steps back after each removal so the
            // element shifted into that slot is also checked.
            for (int position = 0; position < books.size(); ++position) {
                if (books.get(position).getId() == bookId) {
                    books.remove(position);
                    m(position);
                    --position;
                }
            }
        }

        void removeBookIds(Set<Long> bookIds) {
            // Same removal walk as removeBookById, matching against a set of ids.
            for (int index = 0; index < books.size(); ++index) {
                if (bookIds.contains(books.get(index).getId())) {
                    books.remove(index);
                    m(index);
                    --index;
                }
            }
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isCoverMode()
                ? R.layout.book_cover_card
                : R.layout.book_list_card;
        }

        @Override
        public void onBindViewHolder(BookHolder holder, int position) {
            holder.itemView.getLayoutParams().width = isCoverMode()
                ? computeCoverWidth()
                : ViewGroup.LayoutParams.MATCH_PARENT;
            Book book = books.get(position);
            if (isCoverMode()) {
                // Both cover and list binding receive cardView, which for list cards must be a
                // MaterialCardView for the cast to hold.
                model.bindBookGridNoArray(holder.cardView, book);
            } else {
                model.bindBookListNoArray((MaterialCardView)holder.cardView, book);
            }
        }
    }

    /**
     * Holder that keeps the card view; layouts without a book_card child use their root as the
     * card.
     */
    private static final class BookHolder extends RecyclerView.ViewHolder {
        final View cardView;

        BookHolder(View view) {
            super(view);
            View base = view.findViewById(R.id.book_card);
            this.cardView = base != null ? base : view;
        }
    }

    private void refreshShelves() {
        // A hidden panel skips the rebuild and leaves lastKey unchanged, so the next visible
        // refresh still rebuilds.
        if (destroyed || root.getVisibility() != View.VISIBLE) {
            return;
        }

        CatalogConfigKey key = CatalogConfigKey.create(activity);
        // An unchanged key keeps the existing rows and their loaded content.
        if (key.equals(lastKey)) {
            return;
        }

        CatalogConfig catalog;
        try {
            catalog = key.fetchConfig();
        } catch (IOException e) {
            return;
        }

        java.util.List<CatalogInfo> sources = SecondaryCatalogs.getCatalogs(
            activity,
            catalog.catalogues
        );
        // Key and generation are updated only once the config is in hand; the bump makes callbacks
        // from the old rows stale.
        lastKey = key;
        ++rebuildCount;

        // Old rows are closed before clearing so their Catalogs are released and their tokens
        // advanced.
        for (ShelfRow row : rows) {
            row.close();
        }
        rows.clear();
        rowContainer.removeAllViews();

        for (CatalogConfig.Promotion shelf : catalog.promotions) {
            CatalogInfo source = null;
            for (CatalogInfo value : sources) {
                // Each promotion is matched to its catalog by id; promotions whose catalog is
                // missing, disabled or lacks the target link get no row.
                if (value.id.equals(shelf.target.id)) {
                    source = value;
                    break;
                }
            }
            if (source == null || !source.enabled) {
                continue;
            }
            CatalogInfo.CatalogLink link = source.findLink(shelf.target.href);
            if (link == null) {
                continue;
            }
            ShelfRow row = new ShelfRow(shelf, source, link, rebuildCount);
            rows.add(row);
            rowContainer.addView(row.view);
        }

        // Actions are recomputed before loading so the new set of rows counts as not yet loaded.
        updateActions();
        for (ShelfRow row : rows) {
            row.load();
        }
        // Posted so the width is measured after the new rows have been laid out.
        rowContainer.post(this::updateColumnWidth);
    }

    private void updateActions() {
        // Starts true, so with no "readino" mybooks row the catalog side never blocks the
        // open-folder card.
        boolean myBooksLoaded = true;
        boolean myBooksHasContent = false;
        for (ShelfRow row : rows) {
            if ("readino".equals(row.source.id) && row.isMyBooks()) {
                myBooksLoaded &= row.loaded;
                myBooksHasContent |= row.hasBooks;
            }
        }

        boolean noSources = SecondaryCatalogs.getVisible(
            activity,
            CatalogueManager.getConfig(activity).catalogues
        ).isEmpty();
        // The open-folder card appears only when local scanning and loading are done, the library
        // has no more local files, the mybooks row loaded with no books and no secondary catalog
        // is visible; otherwise the card opens the shelves screen.
        boolean openFolder = buildComplete
            && loaded
            && myBooksLoaded
            && !canLoadMore
            && !myBooksHasContent
            && noSources;

        if (openFolder) {
            bindActionCard(
                folderButton,
                R.drawable.bks_ic_folder_open,
                R.string.open_folder_title,
                R.string.open_folder_summary,
                this::onFolderClicked
            );
        } else {
            bindActionCard(
                folderButton,
                R.drawable.bks_ic_shelves,
                R.string.shelves_title,
                R.string.shelves_summary,
                this::onShelvesClicked
            );
        }
        folderButton.setVisibility(hideActions ? View.GONE : View.VISIBLE);

        Catalog catalog = callbacks.getCatalog();
        // Login is possible when the library server is enabled and the host's catalog is absent or
        // not signed in.
        boolean canLogin =
            CatalogueManager.isEnabled(activity, BookshelfClient.serverUrl(activity))
                && (catalog == null || !catalog.isSignedIn());
        loginButton.setVisibility(
            !hideActions && openFolder && canLogin ? View.VISIBLE : View.GONE
        );
    }

    private void configureLayoutManager(RecyclerView recycler) {
        // Cover mode keeps a single cover row layout manager; list mode uses a grid whose span
        // count follows the current orientation's setting, reusing an existing manager when its
        // type matches.
        if (isCoverMode()) {
            if (!(recycler.getLayoutManager() instanceof CatalogShelfAdapter.CoverRowLayoutManager)) {
                recycler.setLayoutManager(new CatalogShelfAdapter.CoverRowLayoutManager(activity));
            }
        } else {
            AppComponent component = AppComponent.instance(activity);
            int spanCount = (activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT)
                ? component.portraitColumns.getValue()
                : component.landscapeColumns.getValue();
            if (recycler.getLayoutManager() instanceof GridLayoutManager) {
                ((GridLayoutManager)recycler.getLayoutManager()).h3(spanCount);
            } else {
                recycler.setLayoutManager(new GridLayoutManager(activity, spanCount));
            }
        }
        recycler.getRecycledViewPool().b();
        // getAdapter() must already be set, so setupRecycler attaches the adapter before calling
        // this.
        recycler.getAdapter().notifyDataSetChanged();
        recycler.x0();
        recycler.requestLayout();
    }

    private void setupRecycler(RecyclerView recycler, RecyclerView.Adapter<?> adapter) {
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false);
        recycler.k(
            new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(
                    Rect outRect, View view, RecyclerView parent, RecyclerView.State state
                ) {
                    // Half the spacing goes on every side, so neighbours are one full spacing
                    // apart; e.g. 16px gives 8px per side, 16px between items and 8px at the
                    // edges. The mode is read at each offset query.
                    int spacing = activity.getResources().getDimensionPixelSize(
                        isCoverMode()
                            ? R.dimen.innerPadding
                            : R.dimen.bookshelf_list_spacing
                    ) / 2;
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            }
        );
        configureLayoutManager(recycler);
    }

    private int computeCoverWidth() {
        return coverWidth > 0
            ? coverWidth
            : activity.getResources().getDimensionPixelSize(R.dimen.bookshelf_cover_width);
    }

    private boolean isCoverMode() {
        return AppComponent.instance(activity).viewType.getValue()
            == AppComponent.ShelfViewType.covers;
    }

    private void scheduleLoad() {
        // The generation is taken on the UI thread before queueing, so any later call or destroy
        // supersedes this load.
        int generation = ++loadGeneration;
        BACKGROUND.execute(() -> loadBooks(generation));
    }

    private void applyLoaded(
        int generation,
        List<Book> recentList,
        List<Book> addedList,
        boolean more
    ) {
        // Results from a superseded load or after destroy are discarded.
        if (destroyed || generation != loadGeneration) {
            return;
        }
        recentAdapter.replaceBooks(recentList);
        addedAdapter.replaceBooks(addedList);
        loaded = true;
        canLoadMore = more;
        // hasRecent tracks the added list, which is what gates the added section in
        // updateVisibility.
        hasRecent = !addedList.isEmpty();
        recentSection.setVisibility(recentList.isEmpty() ? View.GONE : View.VISIBLE);
        updateVisibility();
        updateActions();
    }

    private boolean isCurrentLoad(int generation) {
        return !destroyed && generation == loadGeneration;
    }

    private void loadBooks(int generation) {
        // The generation is rechecked between the slow client calls so a superseded load stops
        // early.
        if (!isCurrentLoad(generation)) {
            return;
        }
        LibraryClient client = LibraryClient.getInstance(activity);
        // canLoadMore is true when the library holds any book matching LocalFileMatcher.
        boolean more = client.hasBooksForQuery(new BookMatcher.LocalFileMatcher());
        if (!isCurrentLoad(generation)) {
            return;
        }
        String account = BookshelfAdapter.syncAccount(activity);
        List<Book> recent = client.listRecentlyOpenedBooks(
            account,
            12
        );
        if (!isCurrentLoad(generation)) {
            return;
        }
        // Recent books are fetched again in the added list, so recent.size() extra items are
        // requested; e.g. 5 recent books ask for 17 added, leaving 12 even if all 5 recur.
        List<Book> added = client.listRecentlyAddedBooks(
            account,
            recent.size() + 12
        );
        java.util.Set<Long> recentIds = new java.util.HashSet<>();
        for (Book book : recent) {
            recentIds.add(book.getId());
        }
        // Added books already in the recent shelf are skipped, keeping at most 12.
        List<Book> filteredAdded = new ArrayList<>(12);
        for (Book book : added) {
            if (!recentIds.contains(book.getId())) {
                filteredAdded.add(book);
                if (filteredAdded.size() == 12) {
                    break;
                }
            }
        }
        // Both lists are handed to the UI thread, where applyLoaded repeats the generation check.
        activity.runOnUiThread(() -> applyLoaded(generation, recent, filteredAdded, more));
    }

    void updateColumnWidth() {
        int width = recentRecycler.getWidth()
            - recentRecycler.getPaddingLeft()
            - recentRecycler.getPaddingRight();
        // Before layout the recycler width is 0, so the screen width minus the same padding is
        // used.
        if (width <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels
                - recentRecycler.getPaddingLeft()
                - recentRecycler.getPaddingRight();
        }
        // Every recycler is reconfigured because cover width, span count and item decoration all
        // depend on the new width.
        coverWidth = activity.coverSizeFor(width);
        configureLayoutManager(recentRecycler);
        configureLayoutManager(addedRecycler);
        for (ShelfRow row : rows) {
            configureLayoutManager(row.recycler);
        }
    }

    void bindView() {
        bindActionCard(
            loginButton,
            R.drawable.bks_ic_login,
            R.string.login_title,
            R.string.login_summary,
            this::onLoginClicked
        );
        bindSection(recentSection, R.string.recently_opened, this::onRecentlyOpenedClicked);
        bindSection(addedSection, R.string.recently_added, this::onRecentlyAddedClicked);
        setupRecycler(recentRecycler, recentAdapter);
        setupRecycler(addedRecycler, addedAdapter);
        rowContainer.addOnLayoutChangeListener(this::onLayoutChanged);
        LibraryClient client = LibraryClient.getInstance(activity);
        client.addListener(this);
        LibraryEventSource.BuildStatus status = client.getStatus();
        // A Started build whose progress UI is hidden counts as complete, so no panel appears for
        // it.
        setBuildComplete(
            status.complete
                || (status == LibraryEventSource.BuildStatus.Started
                    && !LibraryScanningService.isProgressVisible())
        );
        // The shelves are built first, then actions recomputed with the rows in place; the column
        // width waits for layout.
        refreshShelves();
        updateActions();
        recentRecycler.post(this::updateColumnWidth);
    }

    void reloadShelves() {
        refreshShelves();
    }

    void setHidden(boolean value) {
        if (hideActions != value) {
            hideActions = value;
            updateActions();
        }
    }

    void removeBook(long bookId) {
        recentAdapter.removeBookById(bookId);
        addedAdapter.removeBookById(bookId);
    }

    void removeBooks(java.util.Set<Long> bookIds) {
        recentAdapter.removeBookIds(bookIds);
        addedAdapter.removeBookIds(bookIds);
    }

    void refreshAdapters() {
        for (ShelfRow row : rows) {
            row.adapter.notifyDataSetChanged();
        }
    }

    void reloadReadingRows() {
        for (ShelfRow row : rows) {
            if ("readino".equals(row.source.id)
                && row.isMyBooks()) {
                row.reload();
            }
        }
    }

    void reloadAll() {
        // The width is updated before the local and catalog reloads are queued.
        updateColumnWidth();
        scheduleLoad();
        reloadShelves();
    }

    boolean hasLibraryAccess() {
        // Also rebuilds the shelves if the catalog config key has changed.
        refreshShelves();
        return CatalogueManager.isEnabled(activity, BookshelfClient.serverUrl(activity));
    }

    @Override
    public void onBookEvent(BookEvent event) {
        scheduleLoad();
    }

    @Override
    public void onBuildEvent(LibraryEventSource.BuildStatus status) {
        // Started events are ignored while progress is hidden, matching the rule used in bindView.
        if (status != LibraryEventSource.BuildStatus.Started
            || LibraryScanningService.isProgressVisible()
        ) {
            setBuildComplete(status.complete);
            if (status.complete) {
                scheduleLoad();
            }
        }
    }

    @Override
    public void onBuildProgress(int done, int total) {
        if (destroyed || !LibraryScanningService.isProgressVisible()) {
            return;
        }
        // Set directly rather than through setBuildComplete, so the indeterminate state is not
        // forced and actions are not recomputed on every tick.
        buildComplete = false;
        updateVisibility();
        if (total <= 0) {
            showIndeterminateProgress();
            return;
        }
        // Done is clamped to 0…total; e.g. done 15 of total 10 shows 10 of 10, and a negative done
        // shows 0.
        int current = Math.max(0, Math.min(done, total));
        progressBar.setIndeterminate(false);
        progressBar.setMax(total);
        progressBar.setProgress(current);
        statusText.setText(
            activity.getString(R.string.scanning_progress, current, total)
        );
    }

    void destroy() {
        // Setting the flag and bumping both counters makes every pending local load and row
        // callback fail its currency check.
        destroyed = true;
        ++loadGeneration;
        LibraryClient.getInstance(activity).removeListener(this);
        ++rebuildCount;
        for (ShelfRow row : rows) {
            row.close();
        }
        rows.clear();
    }

}
