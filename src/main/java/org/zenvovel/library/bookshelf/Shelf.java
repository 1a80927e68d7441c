/*
 * Adapter for a catalogue shelf. setContent stores every item and gives each group a key built
 * from the search query, the group key and an occurrence index. rebuild then filters allItems into
 * visibleItems by view mode and readiness, and an optional footer row follows them. In cover
 * modes, groups become sections with their own horizontal carousel adapter holding the group's
 * books, and grouped books are left out of the main list; in list mode, groups are group items in
 * the main list. Highlighting sends a HighlightKeys payload so matching cards refresh in place
 * instead of being fully rebound. Clicks are forwarded to the Host.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.Entry;
import org.json.JSONArray;

final class Shelf extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CoverCardLayout.CoverAdapter {
    /**
     * What a shelf item reports when it is opened: a catalogue to show, a web page to open, an
     * error message to show, or that a group was opened in place.
     */
    interface ShelfVisitor {
        void visitCatalog(Catalog catalog);

        void visitWeb(String url);

        void showError(int messageRes);

        void visitGroup();
    }

    /**
     * The adapter reads the catalogue, card settings, view mode and loading state from the host
     * while binding, and sends opening and search actions back to it.
     */
    interface Host extends ShelfVisitor {
        Context getContext();

        Catalog getCatalog();

        BookCardHolder.Style getCardStyle();

        int getCardWidth();

        LinkStorage.ViewMode getViewMode();

        boolean isLoading();

        void refresh();

        void openCatalog(Catalog catalog);

        void search(String query);

        void setSearchActive(boolean active);

        void setColumns(int columns);
    }

    /**
     * Returns true at the first matching item; an empty collection gives false.
     */
    private static boolean anyHighlighted(Collection<NetworkTreeItem> items, Set<String> keys) {
        for (NetworkTreeItem item : items) {
            if (matchesKeys(item, keys)) return true;
        }
        return false;
    }

    /**
     * Only book entries can match, and a book matches on either its id or its alternate id.
     */
    private static boolean matchesKeys(NetworkTreeItem item, Set<String> keys) {
        Entry it = item.item;
        if (!(it instanceof BookEntry)) return false;
        BookIdentity.Ids id = BookIdentity.Ids.of((BookEntry) it);
        return keys.contains(id.id) || keys.contains(id.alternateId);
    }

    /**
     * A dedicated payload type, so findHighlight can pick it out from any other payload objects
     * delivered with a bind.
     */
    private static final class HighlightKeys {
        final Set<String> keys;

        HighlightKeys(Set<String> keys) {
            this.keys = keys;
        }
    }

    /**
     * Adapter for one section's horizontal carousel. It keeps its own list of the group's books
     * and reuses the shelf's card creation, binding and recycling.
     */
    private final class CarouselAdapter extends RecyclerView.Adapter<BookCardHolder> implements CoverCardLayout.CoverAdapter {
        private final List<NetworkTreeItem> items = new ArrayList<>();

        /**
         * The elements are copied into the carousel's own list, so later changes to the caller's
         * list do not reach it. A full data-set change is signalled because the whole list is
         * replaced.
         */
        void setItems(List<NetworkTreeItem> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every carousel card uses the same view type.
            return 0;
        }

        @Override
        public BookCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // subCard true gives each carousel card the host's card width instead of 0.
            return createCardHolder(parent, viewType, true);
        }

        @Override
        public void onBindViewHolder(BookCardHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public void onBindViewHolder(BookCardHolder holder, int position, List<Object> payloads) {
            bindItemWithPayload(holder, position, payloads);
        }

        @Override
        public void onViewRecycled(BookCardHolder holder) {
            recycleItem(holder);
        }


        /**
         * Only positions whose book matches receive the payload, so the other cards are left
         * untouched.
         */
        void highlight(HighlightKeys h) {
            for (int i = 0; i < items.size(); i++) {
                if (matchesKeys(items.get(i), h.keys)) {
                    notifyItemChanged(i, h);
                }
            }
        }

        void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public void bindItem(BookCardHolder holder, int position) {
            // The width is applied again on each bind, so reused cards follow the host's current
            // card width.
            holder.itemView.getLayoutParams().width = host.getCardWidth();
            holder.bind((BookEntry) items.get(position).item);
        }

        public void bindItemWithPayload(BookCardHolder holder, int position, List<Object> payloads) {
            // A highlight payload only refreshes the card for the same entry; any other payload
            // list falls back to a full bind.
            if (findHighlight(payloads) != null) {
                holder.refresh((BookEntry) items.get(position).item);
                return;
            }
            bindItem(holder, position);
        }

        public void recycleItem(BookCardHolder holder) {
            holder.recycle();
            super.onViewRecycled(holder);
        }

    }

    private final class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView actionView;
        private final RecyclerView carouselView;
        private final CarouselState state;
        private final CarouselAdapter adapter;

        /**
         * Each section holder builds its own carousel adapter and CarouselState. It registers the
         * state in the shelf's weak set so reset and refreshCarousels can reach it.
         */
        SectionViewHolder(View itemView) {
            super(itemView);
            adapter = new CarouselAdapter();
            titleView = itemView.findViewById(ViewIds.title);
            actionView = itemView.findViewById(ViewIds.subtitle);
            carouselView = itemView.findViewById(ViewIds.books);
            carouselView.setLayoutManager(new CarouselLayoutManager(host.getContext()));
            carouselView.setAdapter(adapter);
            state = new CarouselState(carouselView);
            carousels.add(state);
            carouselView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The view mode is read on each offset query. Every side gets half the
                    // spacing, so two neighbouring cards end up one full spacing apart.
                    int spaceResId = viewMode() == LinkStorage.ViewMode.covers ? Dimens.coverSpacing : Dimens.itemSpacing;
                    int spacing = host.getContext().getResources().getDimensionPixelSize(spaceResId) / 2;
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }

        void bind(CatalogTreeItem catalogItem) {
            titleView.setText(catalogItem.getTitle());
            // The action label is sized to 80% of the title, so a 40px title gives a 32px label.
            actionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.8f);
            // Only catalogue groups get a clickable more link. Otherwise the text, clickability
            // and listener are cleared, because a reused holder may still carry them.
            if (catalogItem.isCatalog()) {
                actionView.setText(MoreLabel.get(host.getContext()));
                actionView.setClickable(true);
                actionView.setOnClickListener(v -> onActionClick(catalogItem, v));
            } else {
                actionView.setText("");
                actionView.setClickable(false);
                actionView.setOnClickListener(null);
            }
            // The state gets the group's key from setContent before the items are replaced, and
            // restore runs only after the new items are in place.
            state.setKey(groupKeys.get(catalogItem));
            adapter.setItems(catalogItem.getBookChildren());
            state.restore();
        }

        void highlight(HighlightKeys h) {
            adapter.highlight(h);
        }

        /**
         * Detaches the carousel state and empties the carousel, so a recycled holder keeps no
         * books.
         */
        void recycle() {
            state.detach();
            adapter.clearItems();
        }

        private void onActionClick(CatalogTreeItem catalogItem, View view) {
            catalogItem.load(host);
        }

    }

    private final class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView arrowView;

        GroupHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.title);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
            arrowView = itemView.findViewById(ViewIds.expandArrow);
        }

        void bind(CatalogTreeItem catalogItem) {
            titleView.setText(catalogItem.getTitle());
            subtitleView.setText(catalogItem.getSubtitle(host.getContext()));
            // The arrow is rotated 90 degrees while the group is visible and 0 degrees otherwise.
            arrowView.setRotation(catalogItem.visible ? 90f : 0f);
            itemView.setOnClickListener(v -> onHeaderClick(catalogItem, v));
        }

        private void onHeaderClick(CatalogTreeItem catalogItem, View view) {
            catalogItem.attach(host);
        }
    }

    private final class FolderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView titleView;
        private final TextView subtitleView;

        FolderViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIds.folderCover);
            titleView = itemView.findViewById(ViewIds.folderTitle);
            subtitleView = itemView.findViewById(ViewIds.folderSubtitle);
        }

        void bind(NetworkTreeItem folderItem) {
            // The item's cache key serves as both the cover's content description and the title
            // text.
            coverView.setContentDescription(folderItem.getCacheKey());
            CoverLoader.loadCover(host.getContext(), host.getCatalog(), folderItem.getUrl(), R$drawable.folder, coverView);
            titleView.setText(folderItem.getCacheKey());
            String link = folderItem.getLink(host.getContext());
            subtitleView.setText(link);
            // The subtitle is hidden when the link is null or empty.
            subtitleView.setVisibility(link != null && !link.isEmpty() ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(v -> onFolderClick(folderItem, v));
        }

        void recycle() {
            // On recycle the cover loader is called with no catalogue or URL and the folder
            // drawable for this view.
            CoverLoader.loadCover(host.getContext(), null, null, R$drawable.folder, coverView);
        }

        private void onFolderClick(NetworkTreeItem folderItem, View view) {
            folderItem.attach(host);
        }
    }

    private final class SearchBannerViewHolder extends RecyclerView.ViewHolder {
        private final View idleView;
        private final View busyView;
        private final View searchIconView;
        private final TextView searchTextView;
        private final View cancelView;

        SearchBannerViewHolder(View itemView) {
            super(itemView);
            idleView = itemView.findViewById(ViewIds.footerIdle);
            busyView = itemView.findViewById(ViewIds.footerProgress);
            searchIconView = itemView.findViewById(ViewIds.footerSearchIcon);
            searchTextView = itemView.findViewById(ViewIds.footerSearchText);
            cancelView = itemView.findViewById(ViewIds.footerCancel);
        }

        /**
         * Shows progress while loading, and the search icon and text while a search is active. The
         * idle view shows only when neither holds; a null searchText means no search.
         */
        void update() {
            boolean busy = host.isLoading();
            boolean searching = searchText != null;
            idleView.setVisibility(!busy && !searching ? View.VISIBLE : View.GONE);
            busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
            searchIconView.setVisibility(searching ? View.VISIBLE : View.GONE);
            searchTextView.setText(searching ? searchText : null);
            // Clicking either the idle view or cancel turns search off in the host.
            idleView.setOnClickListener(v -> onIdleClick(v));
            cancelView.setOnClickListener(v -> onCancelClick(v));
        }

        private void onIdleClick(View view) {
            host.setSearchActive(false);
        }

        private void onCancelClick(View view) {
            host.setSearchActive(false);
        }

    }

    private final Host host;
    /**
     * Group keys assigned by setContent and cleared by reset.
     */
    private final Map<CatalogTreeItem, String> groupKeys = new HashMap<>();
    /**
     * A weak set, so a state disappears once its holder is garbage collected and needs no explicit
     * removal.
     */
    private final Set<CarouselState> carousels = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Every item passed to setContent. reset closes each one before clearing the list.
     */
    private final List<ResourceHandle> allItems = new ArrayList<>();
    /**
     * The subset of allItems currently shown, recomputed by rebuild. The footer row is counted
     * separately and is not in this list.
     */
    private final List<ResourceHandle> visibleItems = new ArrayList<>();
    private boolean showFooter;
    /**
     * Non-null while a search is shown. startSearch sets it; clearSearch and reset clear it.
     */
    private String searchText;

    Shelf(Host host) {
        this.host = host;
    }

    /**
     * Main-list cards pass width 0, while carousel cards get the host's card width.
     */
    private BookCardHolder createCardHolder(ViewGroup parent, int viewType, boolean subCard) {
        int width = subCard ? host.getCardWidth() : 0;
        return BookCardHolder.create(parent, viewType, width, host.getCardStyle());
    }

    private LinkStorage.ViewMode viewMode() {
        return host.getViewMode();
    }

    private boolean hasFooter() {
        return showFooter;
    }

    private boolean isSearchView() {
        return isSearchCatalog(host.getCatalog());
    }

    /**
     * Search catalogues are recognised by the "search:" prefix of their identifier.
     */
    static boolean isSearchCatalog(Catalog catalog) {
        return catalog != null && catalog.getIdentifier().startsWith("search:");
    }

    /**
     * Detaches every live carousel and closes every item before dropping them. It then clears the
     * footer and search state and rebinds everything.
     */
    void reset() {
        for (CarouselState s : carousels) s.detach();
        groupKeys.clear();
        for (ResourceHandle item : allItems) item.close();
        allItems.clear();
        visibleItems.clear();
        showFooter = false;
        searchText = null;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when no search is active; otherwise rebuild recomputes the list and the footer.
     */
    void clearSearch() {
        if (searchText == null) return;
        searchText = null;
        rebuild();
    }

    boolean isSearching() {
        return searchText != null;
    }

    boolean isEmpty() {
        return visibleItems.isEmpty();
    }

    /**
     * Returns true for positions outside visibleItems, such as the footer. In a search view a
     * NetworkTreeItem gives false; any other item returns its own isAvailable() result.
     */
    boolean isUnavailable(int position) {
        if (position < 0 || position >= visibleItems.size()) return true;
        return isSearchView() && visibleItems.get(position) instanceof NetworkTreeItem
                ? false
                : visibleItems.get(position).isAvailable();
    }

    void highlight(Collection<String> ids) {
        // Null or empty ids do nothing. The ids are copied into one unmodifiable set, which every
        // payload shares.
        if (ids == null || ids.isEmpty()) return;
        HighlightKeys h = new HighlightKeys(
                java.util.Collections.unmodifiableSet(new HashSet<>(ids)));
        // Groups hold carousels only outside list mode, so only then are their child books
        // checked. A group row is updated when any of its books matches.
        boolean covers = viewMode() != LinkStorage.ViewMode.list;
        for (int i = 0; i < visibleItems.size(); i++) {
            ResourceHandle item = visibleItems.get(i);
            if (item instanceof NetworkTreeItem) {
                if (matchesKeys((NetworkTreeItem) item, h.keys)) {
                    notifyItemChanged(i, h);
                }
            } else if (covers && item instanceof CatalogTreeItem) {
                if (anyHighlighted(((CatalogTreeItem) item).getBookChildren(), h.keys)) {
                    notifyItemChanged(i, h);
                }
            }
        }
    }

    void addFooter() {
        // Adds the footer only when it is not already shown. The new row goes right after the last
        // visible item.
        if (!hasFooter()) {
            showFooter = true;
            notifyItemInserted(visibleItems.size());
        }
    }

    void rebuild() {
        visibleItems.clear();
        Catalog catalog = host.getCatalog();
        // The footer needs loaded content plus more content to fetch, a load in progress, or an
        // active search. For example, loaded content with nothing more to fetch, no load running
        // and no search gives no footer.
        showFooter = (catalog != null && catalog.isContentLoaded()) &&
                (catalog.hasMoreContent() || host.isLoading() || searchText != null);
        boolean covers = viewMode() != LinkStorage.ViewMode.list;
        for (ResourceHandle item : allItems) {
            // In cover modes, books that belong to a group are shown inside that group's carousel
            if (covers && item instanceof NetworkTreeItem) {
                NetworkTreeItem ni = (NetworkTreeItem) item;
                if (ni.parent != null && ni.item instanceof BookEntry) continue;
            }
            // In cover modes every remaining item is shown; in list mode only ready items are.
            if (covers || item.isReady()) visibleItems.add(item);
        }
        notifyDataSetChanged();
    }

    void setContent(List<ResourceHandle> items, String searchQuery) {
        // reset runs first, so the previous items are closed before the new list is taken.
        reset();
        Map<String, Integer> groupIndices = new HashMap<>();
        for (ResourceHandle item : items) {
            if (item instanceof CatalogTreeItem) {
                CatalogTreeItem catalogItem = (CatalogTreeItem) item;
                String key = catalogItem.getKey();
                // The index counts earlier groups with the same key, so duplicates get distinct
                // keys. Two groups keyed new under query x become group:["x","new",0] and
                // group:["x","new",1].
                int index = groupIndices.getOrDefault(key, 0);
                groupIndices.put(key, index + 1);
                groupKeys.put(catalogItem, "group:" + new JSONArray()
                        .put(searchQuery).put(key).put(index).toString());
            }
        }
        allItems.addAll(items);
        rebuild();
    }

    /**
     * Refreshes every carousel state whose holder is still alive.
     */
    void refreshCarousels() {
        for (CarouselState s : carousels) s.refresh();
    }

    /**
     * Shows the footer with the query at once, without rebuilding visibleItems.
     */
    void startSearch(String query) {
        searchText = query;
        showFooter = true;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The footer adds one row after the visible items.
        return visibleItems.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // View types are: 5 for the footer, 4 for a section in cover mode, entry layouts for
        // non-book items in a search view, a non-zero count() used as is, and otherwise 1 in list
        // mode or 0 in cover mode. onCreateViewHolder turns 0 and 1 into book cards, 3 into a
        // group header, 4 into a section and 5 into the footer.
        if (position == visibleItems.size() && hasFooter()) {
            return 5;
        }
        ResourceHandle item = visibleItems.get(position);
        if (item instanceof CatalogTreeItem && viewMode() != LinkStorage.ViewMode.list) {
            return 4;
        }
        if (isSearchView() && item instanceof NetworkTreeItem
                && !(((NetworkTreeItem) item).item instanceof BookEntry)) {
            return viewMode() == LinkStorage.ViewMode.list ? Layouts.entryRow : Layouts.entryCard;
        }
        // A count of 3 therefore selects the group header, and counts with no case of their own
        // reach the folder holder.
        if (item.count() != 0) {
            return item.count();
        }
        return viewMode() == LinkStorage.ViewMode.list ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is checked first, because its position has no entry in visibleItems.
        if (holder instanceof SearchBannerViewHolder) {
            ((SearchBannerViewHolder) holder).update();
            return;
        }
        ResourceHandle item = visibleItems.get(position);
        if (holder instanceof BookCardHolder) {
            ((BookCardHolder) holder).bind((BookEntry) ((NetworkTreeItem) item).item);
        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).bind((CatalogTreeItem) item);
        } else if (holder instanceof GroupHeaderViewHolder) {
            ((GroupHeaderViewHolder) holder).bind((CatalogTreeItem) item);
        } else if (holder instanceof EntryCardHolder) {
            ((EntryCardHolder) holder).bind(((NetworkTreeItem) item).item, () -> attachItem(item));
        } else if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder) holder).bind((NetworkTreeItem) item);
        }
    }

    private void attachItem(ResourceHandle item) {
        item.attach(host);
    }

    /**
     * Returns the first HighlightKeys payload, or null when there is none, including when payloads
     * is empty.
     */
    private static HighlightKeys findHighlight(List<Object> payloads) {
        for (Object o : payloads) {
            if (o instanceof HighlightKeys) return (HighlightKeys) o;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A highlight payload refreshes a book card in place or passes the keys to a section's
        // carousel. Anything else gets a full bind, including a highlight for another holder type.
        HighlightKeys h = findHighlight(payloads);
        if (h != null) {
            ResourceHandle item = visibleItems.get(position);
            if (holder instanceof BookCardHolder && item instanceof NetworkTreeItem
                    && ((NetworkTreeItem) item).item instanceof BookEntry) {
                ((BookCardHolder) holder).refresh((BookEntry) ((NetworkTreeItem) item).item);
                return;
            }
            if (holder instanceof SectionViewHolder) {
                ((SectionViewHolder) holder).highlight(h);
                return;
            }
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Entry layout ids are checked before the numbered cases, so they never land in the
        // default folder branch.
        if (viewType == Layouts.entryCard || viewType == Layouts.entryRow) {
            return EntryCardHolder.create(parent, viewType);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
            case 1:
                return createCardHolder(parent, viewType, false);
            case 3:
                return new GroupHeaderViewHolder(inflater.inflate(Layouts.groupHeader, parent, false));
            case 4:
                return new SectionViewHolder(inflater.inflate(Layouts.section, parent, false));
            case 5:
                return new SearchBannerViewHolder(inflater.inflate(Layouts.footer, parent, false));
            default:
                return new FolderViewHolder(inflater.inflate(Layouts.folder, parent, false));
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Each holder type releases its own resources; group headers and the footer are left as
        // they are.
        if (holder instanceof BookCardHolder) {
            ((BookCardHolder) holder).recycle();
        } else if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).recycle();
        } else if (holder instanceof EntryCardHolder) {
            ((EntryCardHolder) holder).recycle();
        } else if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder) holder).recycle();
        }
        super.onViewRecycled(holder);
    }

    /**
     * A horizontal, non-reversed linear layout used by section carousels.
     */
    static class CarouselLayoutManager extends LinearLayoutManager {
        CarouselLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        // Aligns every card to the bottom edge of the carousel
        @Override
        public void layoutDecorated(View child, int left, int top, int right, int bottom) {
            // With height 300, bottom padding 20 and a decorated card height of 200, the card gets
            // top 80 and bottom 280.
            int end = getHeight() - getPaddingBottom();
            super.layoutDecorated(child, left, end - getDecoratedMeasuredHeight(child), right, end);
        }
    }

}
