/*
 * Feeds a RecyclerView with catalog items. setItems stores the loader items and gives each group a
 * scroll key, then rebuildRows filters them into visible rows by the host's view mode, with one
 * optional footer row after them. getItemViewType maps each row to a holder kind,
 * onCreateViewHolder builds that holder and the bind methods fill it from the row. Group rows hold
 * a nested horizontal cover list with its own adapter; their scroll states sit in a weak set that
 * reset and refreshGroups walk. highlightMatches sends an IdFilter payload so matching covers
 * rebind only their actions.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import org.zenvovel.nativelib.network.NetworkEntry;
import org.json.JSONArray;

import app.actions.ProgressBarTinter;

final class CatalogShelfAdapter extends RecyclerView.Adapter
    implements CoverCardLayout.CoverAdapter {

    /**
     * Horizontal, non-reversed linear layout used for the cover list inside each group row.
     */
    static class CoverRowLayoutManager extends LinearLayoutManager {

        CoverRowLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        // Bottom-aligns each cover within the row.
        @Override
        public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            // The incoming top and bottom are ignored: bottom becomes the inner height above the
            // bottom padding and top is that minus the child's decorated height, so a 100px row
            // with 10px bottom padding places a 60px cover at 30..90.
            int height = getHeight() - getPaddingBottom();
            super.layoutDecoratedWithMargins(
                child,
                left,
                height - getDecoratedMeasuredHeight(child),
                right,
                height
            );
        }
    }

    /**
     * Callbacks into the owning screen. The adapter asks it for view mode, cover width, catalog
     * and loading state on each use rather than caching them, and passes it to items when they
     * start loading.
     */
    interface Host {
        AppComponent.ShelfViewType getViewMode();

        int getCoverWidth();

        BookEntryViewHolder.BookEntryActions getCoverLayout();

        Catalog getCatalog();

        boolean isLoading();

        Context getContext();

        void setBusy(boolean v);

        void setStatusText(String text);

        void setSelection(int index);

        void refresh();

        void setCatalog(Catalog catalog);
    }

    /**
     * Payload marker holding the ids to highlight. onBindViewHolder and bindCoverPartial look for it among
     * payloads to rebind only a cover's actions.
     */
    private static final class IdFilter {

        /**
         * Unmodifiable copy made in highlightMatches, compared against each book's full and
         * alternate entry URLs.
         */
        final Set ids;

        IdFilter(Set ids) {
            this.ids = ids;
        }
    }

    private final Host host;
    /**
     * Visible rows, a filtered subset of sourceItems in the same order; the footer, when shown,
     * sits at position rows.size().
     */
    private final List rows = new ArrayList<>();
    /**
     * Every item from the last setItems call; reset closes each one before clearing the list.
     */
    private final List sourceItems = new ArrayList<>();
    /**
     * Maps each CatalogEntryGroup to its scroll-state key, built in setItems and read when a group
     * row binds.
     */
    private final Map groupKeys = new HashMap<>();
    /**
     * Scroll states of created group holders, kept in a weak-keyed set; nothing here removes
     * entries explicitly.
     */
    private final Set boundGroups = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Text for the footer's status area; non-null also makes hasSearch true and keeps the footer
     * in rebuildRows.
     */
    private String statusMessage;
    /**
     * Whether one extra footer row follows the rows; getItemCount and getItemViewType both depend
     * on it.
     */
    private boolean showFooter;

    CatalogShelfAdapter(Host host) {
        this.host = host;
    }

    private AppComponent.ShelfViewType getViewMode() {
        return host.getViewMode();
    }

    private boolean isFooterShown() {
        return showFooter;
    }

    private boolean isSearchMode() {
        return isSearchCatalog(host.getCatalog());
    }

    /**
     * True only for a non-null catalog whose identifier starts with "search:"; "search:foo"
     * qualifies, "shop" does not.
     */
    static boolean isSearchCatalog(Catalog catalog) {
        return catalog != null && catalog.getIdentifier().startsWith("search:");
    }

    /**
     * Click action for search rows; loading goes through the host.
     */
    private void openItem(BookshelfLoader item) {
        item.startLoading(host);
    }

    /**
     * Returns true at the first matching node and false for an empty collection; every element
     * must be a NetworkItemNode or the cast throws.
     */
    private static boolean anyMatchesIds(Collection items, Set ids) {
        for (NetworkItemNode item : (Collection<NetworkItemNode>)items) {
            if (matchesIds(item, ids)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only book entries can match, either by full entry URL or by alternate URL; any other entry
     * type never matches.
     */
    private static boolean matchesIds(NetworkItemNode node, Set ids) {
        NetworkEntry entry = node.item;
        if (entry instanceof BookEntry) {
            BookEntry key = (BookEntry)entry;
            return ids.contains(key.getFullEntryUrl()) || ids.contains(key.getAlternateUrl());
        }
        return false;
    }

    /**
     * Returns the first IdFilter among the payloads, or null when there is none, including the
     * empty list RecyclerView passes for a full bind.
     */
    private static IdFilter findIdFilterIn(List payloads) {
        for (Object payload : payloads) {
            if (payload instanceof IdFilter) {
                return (IdFilter)payload;
            }
        }
        return null;
    }

    /**
     * Compact covers, built for group rows, get the host's cover width as wrap width; full-list
     * covers pass 0.
     */
    private BookEntryViewHolder createCover(
        ViewGroup parent,
        int type,
        boolean compact
    ) {
        int wrapWidth = compact ? host.getCoverWidth() : 0;
        return BookEntryViewHolder.create(
            parent,
            type,
            wrapWidth,
            host.getCoverLayout()
        );
    }

    /**
     * Returns the adapter to empty: every tracked group scroll state is reset, group keys dropped,
     * each source item closed and forgotten, rows emptied, footer hidden and status cleared, then
     * every view is rebound.
     */
    void reset() {
        for (LibraryScrollState state : (Set<LibraryScrollState>)boundGroups) {
            state.reset();
        }
        groupKeys.clear();
        for (BookshelfLoader item : (List<BookshelfLoader>)sourceItems) {
            item.close();
        }
        sourceItems.clear();
        rows.clear();
        showFooter = false;
        statusMessage = null;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when no status is set; otherwise drops it and rebuilds rows, which also
     * recomputes whether the footer stays.
     */
    void clearSearch() {
        if (statusMessage == null) {
            return;
        }
        statusMessage = null;
        rebuildRows();
    }

    /**
     * Replaces everything; reset first closes the previous items. The key argument goes into every
     * group key, so the same group under different keys keeps separate scroll state.
     */
    void setItems(List newItems, String key) {
        reset();
        Map groupIndexes = new HashMap<>();
        for (BookshelfLoader item : (List<BookshelfLoader>)newItems) {
            // Only groups get scroll keys; other items skip this step but are still added to
            // sourceItems below.
            if (!(item instanceof CatalogEntryGroup)) {
                continue;
            }
            CatalogEntryGroup group = (CatalogEntryGroup)item;
            String groupKey = group.getKey();
            // Counting groups per key keeps repeated keys distinct: two groups keyed "new" under
            // key "home" become group:["home","new",0] and group:["home","new",1].
            int index = (Integer)groupIndexes.getOrDefault(groupKey, 0);
            groupIndexes.put(groupKey, index + 1);
            groupKeys.put(
                group,
                "group:" + new JSONArray()
                    .put(key)
                    .put(groupKey)
                    .put(index)
            );
        }
        sourceItems.addAll(newItems);
        rebuildRows();
    }

    /**
     * Only asks each live group scroll state to save its position; rows are not changed and
     * nothing is notified.
     */
    void refreshGroups() {
        for (LibraryScrollState state : (Set<LibraryScrollState>)boundGroups) {
            state.saveScroll();
        }
    }

    /**
     * Turns the footer on even when rebuildRows would not, then rebinds the whole list; a null
     * text still leaves the footer shown.
     */
    void setStatusMessage(String text) {
        statusMessage = text;
        showFooter = true;
        notifyDataSetChanged();
    }

    boolean hasSearch() {
        return statusMessage != null;
    }

    boolean isRowsEmpty() {
        return rows.isEmpty();
    }

    /**
     * Out-of-range positions, including the footer at rows.size(), count as disabled. In search
     * mode node rows are always enabled; otherwise the row's canRefresh() decides.
     */
    boolean isDisabledAt(int position) {
        if (position < 0 || position >= rows.size()) {
            return true;
        }
        if (isSearchMode() && rows.get(position) instanceof NetworkItemNode) {
            return false;
        }
        return ((BookshelfLoader)rows.get(position)).canRefresh();
    }

    /**
     * Null or empty input does nothing. The ids are copied into an unmodifiable set and sent as a
     * payload to each node row that matches and, outside list mode, each group row where any book
     * matches.
     */
    void highlightMatches(Collection ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        IdFilter filter =
            new IdFilter(Collections.unmodifiableSet(new HashSet<>(ids)));
        // Type 4 group holders exist only outside list mode, so only then can a group row forward
        // the filter to inner covers.
        boolean groups = getViewMode() != AppComponent.ShelfViewType.list;
        for (int i = 0; i < rows.size(); ++i) {
            BookshelfLoader item = (BookshelfLoader)rows.get(i);
            if (item instanceof NetworkItemNode) {
                if (matchesIds((NetworkItemNode)item, filter.ids)) {
                    notifyItemChanged(i, filter);
                }
                // Node rows never fall through to the group test.
                continue;
            }
            if (groups &&
                item instanceof CatalogEntryGroup &&
                anyMatchesIds(((CatalogEntryGroup)item).getBookItems(), filter.ids)) {
                notifyItemChanged(i, filter);
            }
        }
    }

    /**
     * Inserts only while the footer is hidden, so two calls add a single row at position
     * rows.size().
     */
    void notifyFooterAdded() {
        if (!isFooterShown()) {
            showFooter = true;
            notifyItemInserted(rows.size());
        }
    }

    void rebuildRows() {
        rows.clear();
        Catalog catalog = host.getCatalog();
        // The footer needs a non-null catalog with loaded content plus one of: more content to
        // fetch, a load in progress, or a status message.
        showFooter =
            catalog != null &&
                catalog.isContentLoaded() &&
                (
                    catalog.hasMoreContent() ||
                        host.isLoading() ||
                        statusMessage != null
                );
        boolean groups = getViewMode() != AppComponent.ShelfViewType.list;
        for (BookshelfLoader item : (List<BookshelfLoader>)sourceItems) {
            // Outside list mode, book nodes that have a parent get no row of their own.
            if (groups &&
                item instanceof NetworkItemNode &&
                ((NetworkItemNode)item).parent != null &&
                ((NetworkItemNode)item).item instanceof BookEntry) {
                continue;
            }
            // In list mode only items whose canLoadMore() is true get a row.
            if (!groups && !item.canLoadMore()) {
                continue;
            }
            rows.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // 12 rows with the footer shown gives 13.
        return rows.size() + (isFooterShown() ? 1 : 0);
    }

    // View types: 0/1 covers or list entry, 4 group row, 5 footer; others come from the item.
    @Override
    public int getItemViewType(int position) {
        // Checked first because the footer has no row behind it and rows.get(rows.size()) would
        // throw.
        if (position == rows.size() && isFooterShown()) {
            return 5;
        }
        BookshelfLoader item = (BookshelfLoader)rows.get(position);
        if (item instanceof CatalogEntryGroup && getViewMode() != AppComponent.ShelfViewType.list) {
            return 4;
        }
        // Non-book search results use the search layouts, and the resource id doubles as the view
        // type. onCreateViewHolder tests these before the fixed numbers.
        if (isSearchMode() &&
            item instanceof NetworkItemNode &&
            !(((NetworkItemNode)item).item instanceof BookEntry)) {
            return getViewMode() == AppComponent.ShelfViewType.list
                ? BookshelfResourceIdsSet.resSetY
                : BookshelfResourceIdsSet.resSetX;
        }
        // A nonzero getItemCount() is used directly as the view type. For example, 3 gives
        // ToggleGroupViewHolder, and unlisted values fall through to FolderViewHolder in onCreateViewHolder.
        if (item.getItemCount() != 0) {
            return item.getItemCount();
        }
        // Items with a zero count fall back to 1 in list mode and 0 otherwise; both build a
        // non-compact cover holder.
        return getViewMode() == AppComponent.ShelfViewType.list
            ? 1
            : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bound before rows.get, which would be out of range at the footer position.
        if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder)holder).bind();
            return;
        }
        // The casts rely on getItemViewType giving each holder type only its matching kind of row.
        BookshelfLoader item = (BookshelfLoader)rows.get(position);
        if (holder instanceof BookEntryViewHolder) {
            ((BookEntryViewHolder)holder).bind((BookEntry)((NetworkItemNode)item).item);
            return;
        }
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder)holder).bind((CatalogEntryGroup)item);
            return;
        }
        if (holder instanceof ToggleGroupViewHolder) {
            ((ToggleGroupViewHolder)holder).bind((CatalogEntryGroup)item);
            return;
        }
        // Search rows get the row's entry plus a click action that starts loading that same row.
        if (holder instanceof SearchItemViewHolder) {
            ((SearchItemViewHolder)holder).bind(
                (org.zenvovel.nativelib.network.Entry) ((NetworkItemNode)item).item,
                () -> openItem(item)
            );
            return;
        }
        if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder)holder).bind((NetworkItemNode)item);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        IdFilter filter = findIdFilterIn(payloads);
        if (filter != null) {
            BookshelfLoader item = (BookshelfLoader)rows.get(position);
            if (holder instanceof BookEntryViewHolder &&
                item instanceof NetworkItemNode &&
                ((NetworkItemNode)item).item instanceof BookEntry) {
                ((BookEntryViewHolder)holder).bindActions(
                    (BookEntry)((NetworkItemNode)item).item
                );
                return;
            }
            if (holder instanceof GroupViewHolder) {
                ((GroupViewHolder)holder).applyFilter(filter);
                return;
            }
        }
        // Reached for empty or unknown payloads, and for filter payloads on holders that neither
        // branch above handles.
        onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
        ViewGroup parent,
        int type
    ) {
        if (type == BookshelfResourceIdsSet.resSetX ||
            type == BookshelfResourceIdsSet.resSetY) {
            return SearchItemViewHolder.create(parent, type);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (type == 0 || type == 1) {
            return createCover(parent, type, false);
        }
        if (type == 4) {
            return new GroupViewHolder(
                inflater.inflate(BookshelfResourceIdsSet.resSetT, parent, false)
            );
        }
        if (type == 3) {
            return new ToggleGroupViewHolder(
                inflater.inflate(BookshelfResourceIdsSet.resSetS, parent, false)
            );
        }
        if (type == 5) {
            return new LoadingViewHolder(
                inflater.inflate(BookshelfResourceIdsSet.resSetU, parent, false)
            );
        }
        return new FolderViewHolder(
            inflater.inflate(BookshelfResourceIdsSet.resSetV, parent, false)
        );
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof BookEntryViewHolder) {
            ((BookEntryViewHolder)holder).recycle();
        } else if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder)holder).unbind();
        } else if (holder instanceof SearchItemViewHolder) {
            ((SearchItemViewHolder)holder).unbind();
        } else if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder)holder).resetCover();
        }
        super.onViewRecycled(holder);
    }

    /**
     * Footer holder; it shows the loading flag and status as they were at its last bind, so it
     * changes only when rebound.
     */
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {

        private final View container;
        private final TextView statusText;
        private final View statusContainer;
        private final ProgressBar progressBar;
        private final View retryButton;

        LoadingViewHolder(View view) {
            super(view);
            container = view.findViewById(BookshelfResourceIds.resUpperU2);
            progressBar = view.findViewById(BookshelfResourceIds.resUpperX2);
            statusContainer = view.findViewById(BookshelfResourceIds.resUpperW2);
            statusText = view.findViewById(BookshelfResourceIds.resUpperV2);
            retryButton = view.findViewById(BookshelfResourceIds.resUpperY2);
            // Tinted once at creation, not on each bind.
            ProgressBarTinter.tint(progressBar);
        }

        void bind() {
            boolean loading = host.isLoading();
            boolean hasStatus = statusMessage != null;
            // The container shows only when there is neither a load nor a status; the progress bar
            // and status area can show together.
            container.setVisibility(loading || hasStatus ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            statusContainer.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
            statusText.setText(hasStatus ? statusMessage : null);
            container.setOnClickListener(v -> host.setBusy(false));
            retryButton.setOnClickListener(v -> host.setBusy(false));
        }
    }

    /**
     * Group row with a title, an optional open link and a horizontal cover list; the list's
     * adapter, layout manager, decoration and scroll state are made once per holder and reused
     * across binds.
     */
    private final class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final RecyclerView coversList;
        private final TextView subtitleView;
        private final LibraryScrollState recyclerState;
        private final CoverRowAdapter coverAdapter = new CoverRowAdapter();

        GroupViewHolder(View view) {
            super(view);
            titleView = view.findViewById(BookshelfResourceIds.resUpperE2);
            subtitleView = view.findViewById(BookshelfResourceIds.resUpperD2);
            coversList = view.findViewById(BookshelfResourceIds.resUpperC2);
            coversList.setLayoutManager(
                new CoverRowLayoutManager(host.getContext())
            );
            coversList.setAdapter(coverAdapter);
            recyclerState = new LibraryScrollState(coversList);
            // Registering the scroll state lets reset and refreshGroups reach this holder's list.
            boundGroups.add(recyclerState);
            coversList.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(
                        Rect outRect,
                        View child,
                        RecyclerView parent,
                        RecyclerView.State state
                    ) {
                        // The view mode is read on every offset call. Half the chosen dimension
                        // goes on each side of each cover, so a 16px value gives 8px per side and
                        // 16px between neighbours.
                        int paddingRes = getViewMode() ==
                            AppComponent.ShelfViewType.covers
                            ? BookshelfDimens.innerPadding
                            : BookshelfDimens.dimen15;
                        int padding =
                            host.getContext().getResources().getDimensionPixelSize(
                                paddingRes
                            ) /
                                2;
                        outRect.set(padding, padding, padding, padding);
                    }
                }
            );
        }

        void bind(CatalogEntryGroup group) {
            titleView.setText(group.getTitle());
            // Unit 0 is raw pixels; the subtitle is 80% of the title, so a 40px title gives a 32px
            // subtitle.
            subtitleView.setTextSize(
                0,
                titleView.getTextSize() * 0.8F
            );
            // Only groups that can open a catalog get a clickable arrow link; the other branch
            // clears text, clickability and listener so a reused holder keeps none from an earlier
            // group.
            if (group.canOpenCatalog()) {
                subtitleView.setText(ArrowSuffix.getArrowTitle(host.getContext()));
                subtitleView.setClickable(true);
                subtitleView.setOnClickListener(v -> onToggleClicked(group, v));
            } else {
                subtitleView.setText("");
                subtitleView.setClickable(false);
                subtitleView.setOnClickListener(null);
            }
            // The position is loaded under the group's key before the covers are swapped in and
            // restored after, so it is applied to the new items.
            String key = (String)groupKeys.get(group);
            recyclerState.loadScroll(key);
            coverAdapter.setCoverItems(group.getBookItems());
            recyclerState.restoreScroll();
        }

        /**
         * Called on recycle.
         */
        void unbind() {
            recyclerState.reset();
            coverAdapter.clearItems();
        }

        void applyFilter(IdFilter filter) {
            coverAdapter.applyFilter(filter);
        }

        private void onToggleClicked(CatalogEntryGroup group, View view) {
            group.fillCatalog(host);
        }
    }

    /**
     * Adapter for one group's covers: every item uses view type 0 and a compact holder. Items must
     * be NetworkItemNode values wrapping BookEntry, as the casts in bind and filter code require.
     */
    private final class CoverRowAdapter
        extends RecyclerView.Adapter
        implements CoverCardLayout.CoverAdapter {

        private final List items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCover((BookEntryViewHolder)holder, position);
        }

        @Override
        public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position,
            List payloads
        ) {
            bindCoverPartial((BookEntryViewHolder)holder, position, payloads);
        }

        @Override
        public BookEntryViewHolder onCreateViewHolder(
            ViewGroup parent,
            int type
        ) {
            return createCover(parent, type, true);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleCover((BookEntryViewHolder)holder);
        }

        void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Each matching cover gets the filter as a payload, so bindCoverPartial rebinds only its
         * actions.
         */
        void applyFilter(IdFilter filter) {
            for (int i = 0; i < items.size(); ++i) {
                if (matchesIds((NetworkItemNode)items.get(i), filter.ids)) {
                    notifyItemChanged(i, filter);
                }
            }
        }

        /**
         * The given list is copied, so later changes to it do not reach this adapter.
         */
        void setCoverItems(List newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        public void bindCover(
            BookEntryViewHolder holder,
            int index
        ) {
            // Width is set on every bind, so a reused holder follows the host's current cover
            // width.
            holder.itemView.getLayoutParams().width = host.getCoverWidth();
            holder.bind((BookEntry)((NetworkItemNode)items.get(index)).item);
        }

        /**
         * A filter anywhere in the payloads means an actions-only rebind; any other payload list,
         * including an empty one, gives a full bind.
         */
        public void bindCoverPartial(
            BookEntryViewHolder holder,
            int index,
            List payloads
        ) {
            if (findIdFilterIn(payloads) != null) {
                holder.bindActions((BookEntry)((NetworkItemNode)items.get(index)).item);
                return;
            }
            bindCover(holder, index);
        }

        public void recycleCover(BookEntryViewHolder holder) {
            holder.recycle();
            super.onViewRecycled(holder);
        }
    }

    /**
     * Group row for view type 3: the arrow is turned 90 degrees when the group is expanded and 0
     * otherwise, and a tap asks the group to start loading through the host.
     */
    private final class ToggleGroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView arrowView;
        private final TextView subtitleView;

        ToggleGroupViewHolder(View view) {
            super(view);
            titleView = view.findViewById(BookshelfResourceIds.resUpperE2);
            subtitleView = view.findViewById(BookshelfResourceIds.resUpperD2);
            arrowView = view.findViewById(BookshelfResourceIds.resUpperB2);
        }

        void bind(CatalogEntryGroup group) {
            titleView.setText(group.getTitle());
            subtitleView.setText(group.getBookCountText(host.getContext()));
            arrowView.setRotation(group.expanded ? 90.0f : 0.0f);
            itemView.setOnClickListener(v -> onRowClicked(group, v));
        }

        private void onRowClicked(CatalogEntryGroup group, View view) {
            group.startLoading(host);
        }
    }

    /**
     * Fallback row for any view type onCreateViewHolder does not match; it shows a cover loaded
     * from the node's link, the node's key as title and a subtitle.
     */
    private final class FolderViewHolder extends RecyclerView.ViewHolder {

        private final ImageView coverView;
        private final TextView titleView;
        private final TextView subtitleView;

        FolderViewHolder(View view) {
            super(view);
            coverView = view.findViewById(BookshelfResourceIds.resLowerB3);
            titleView = view.findViewById(BookshelfResourceIds.resLowerD3);
            subtitleView = view.findViewById(BookshelfResourceIds.resLowerC3);
        }

        void bind(NetworkItemNode item) {
            // The key serves as both the cover's content description and the title.
            coverView.setContentDescription(item.getKey());
            BookCovers.loadCover(
                host.getContext(),
                host.getCatalog(),
                item.getLink(),
                R$drawable.folder,
                coverView
            );
            titleView.setText(item.getKey());
            String subtitle = item.getTitle(host.getContext());
            subtitleView.setText(subtitle);
            // A null or empty subtitle is set to GONE so it takes no space.
            subtitleView.setVisibility(
                subtitle != null && !subtitle.isEmpty() ? View.VISIBLE : View.GONE
            );
            itemView.setOnClickListener(v -> onFolderClicked(item, v));
        }

        private void onFolderClicked(NetworkItemNode item, View view) {
            item.startLoading(host);
        }

        /**
         * Called from onViewRecycled; the same loader is called with no catalog and no link, only
         * the folder drawable.
         */
        void resetCover() {
            BookCovers.loadCover(
                host.getContext(),
                null,
                null,
                R$drawable.folder,
                coverView
            );
        }
    }
}
