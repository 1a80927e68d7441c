package org.zenvovel.library.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.sync.ImageSynchronizer;
import app.zalnemex.R;

import org.zenvovel.book.Book;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;

/**
 * The library screen (route LIBRARY): the toolbar with search and the menu panel of
 * BookshelfController, and the shelf grid filled by BookshelfAdapter. It keeps the book selection
 * that the shelf, the context menus and the bulk actions work on.
 */
public class LibraryActivity extends org.zenvovel.common.OrientedLocalizedActivity implements BookshelfController.ShelfListener {
	static final String OPEN_SHELVES = "org.zenvovel.library.bookshelf.OPEN_SHELVES";
	private static final String CUSTOM_LABEL_PREFIX = "custom_";
	private static final int REQUEST_CODE = 1;

	/** Network entry whose page is open; cleared by closeEntry. */
	private static BookEntry openedEntry;

	/** Serialises the cover fetches of this screen. */
	final ImageSynchronizer lock = new ImageSynchronizer();

	/** Selected books by id, in selection order. */
	private final Map<Long, Book> selectedBooks = new LinkedHashMap<>();
	/** Selected network entries by their entry url. */
	private final Set<String> selectedEntries = new HashSet<>();
	/** Custom labels known in the library, offered in the book context menu. */
	private final Set<String> knownLabels = new TreeSet<>();
	private final List<PopupMenu> openPopups = new ArrayList<>();

	private BookshelfController controller;
	/** The books of the open shelf in the grid; none while no shelf content is installed. */
	private ShelfContent shelf;
	private LibraryGridView grid;
	private boolean searchMode;
	private boolean selectionMode;
	private boolean panelShown;
	/** The catalog page shown in the grid in place of the shelf content while a catalog is open. */
	private CatalogPage catalogPage;
	/** The shelves panel's list. */
	private ShelvesList shelves;
	/** The catalog sign-in dialogs, the sign-in screen while this screen is resumed. */
	private final SignInDialogs signInUi = new SignInDialogs(this);

	/**
	 * What the shelf grid shows of the local library (BookshelfAdapter): the books of one shelf or
	 * of a search, refreshed by book id.
	 */
	interface ShelfContent {
		void selectShelf(LibraryShelf shelf);

		void search(String query, boolean includeCatalogs);

		void refreshBooksById(Set ids);

		void invalidateShelfStates();

		void registerDownloadReceiver();

		void release();

		void notifyDataSetChanged();
	}

	/** Installs the shelf content of the grid; it must be the grid's RecyclerView adapter. */
	void setShelfContent(ShelfContent content) {
		shelf = content;
		grid.setAdapter((androidx.recyclerview.widget.RecyclerView.Adapter) content);
		content.registerDownloadReceiver();
		openInitialShelf(getIntent());
	}

	/** Visual state of one book view: whether it is selected and whether its file is present. */
	static final class ViewState {
		final boolean selected;
		final boolean fileMissing;

		ViewState(boolean selected, boolean fileMissing) {
			this.selected = selected;
			this.fileMissing = fileMissing;
		}
	}

	@Override
	protected int layoutId() {
		return R.layout.library_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grid = findViewById(R.id.library_books);
		grid.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 1));
		controller = new BookshelfController(this, this, REQUEST_CODE);
		controller.bindToolbar(getTitle(), null);
		// the catalogue list that Home and the catalogs' search read, fetched again when a day old
		CatalogueManager.refreshDefaultsIfStale(this, null);
		findViewById(R.id.toolbar_trailing_button).setOnClickListener(v -> onSelectionAction());
		for (String label : LibraryClient.getInstance(this).listLabels()) {
			if (label.startsWith(CUSTOM_LABEL_PREFIX)) {
				knownLabels.add(label);
			}
		}
		final BookshelfAdapter adapter = new BookshelfAdapter(this);
		adapter.queryState.attachView(grid);
		joinGrid(adapter);
		LibraryClient.getInstance(this).addListener(adapter);
		shelves = new ShelvesList(adapter);
		((LibraryShelvesView) findViewById(R.id.shelves_list)).setAdapter(shelves);
		shelves.refresh();
		setShelfContent(adapter);
	}

	/**
	 * The shelves panel's list: a card for each shelf kind with a title whose shelf has books, as the
	 * shelf content checks them; a card opens its shelf in the grid (import files picks files).
	 */
	private final class ShelvesList extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {
		private final BookshelfAdapter content;
		private final List<LibraryShelf> shown = new ArrayList<>();

		ShelvesList(BookshelfAdapter content) {
			this.content = content;
		}

		void refresh() {
			final List<LibraryShelf> all = new ArrayList<>();
			for (ShelfKind kind : ShelfKind.values()) {
				if (kind.stringResourceId != -1) {
					all.add(LibraryShelf.forType(kind));
				}
			}
			content.checkShelves(all, () -> {
				shown.clear();
				for (LibraryShelf target : all) {
					if (!Boolean.FALSE.equals(content.hasBooks(target))) {
						shown.add(target);
					}
				}
				notifyDataSetChanged();
			});
		}

		@Override
		public int getItemViewType(int position) {
			// 0 would be a heading of LibraryShelvesView
			return 1;
		}

		@Override
		public int getItemCount() {
			return shown.size();
		}

		@Override
		public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
			return new androidx.recyclerview.widget.RecyclerView.ViewHolder(
					getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
			final LibraryShelf target = shown.get(position);
			((android.widget.TextView) holder.itemView).setText(target.type.stringResourceId);
			holder.itemView.setOnClickListener(v -> {
				if (target.type == ShelfKind.importFiles) {
					controller.launchFilePicker();
				} else {
					openShelf(target);
				}
			});
		}
	}

	/**
	 * The grid follows the shelf's view type: covers in the cover columns, rows in the list
	 * columns; headers and the load-more row take a whole line.
	 */
	private void joinGrid(BookshelfAdapter adapter) {
		final androidx.recyclerview.widget.GridLayoutManager layout = grid.getLayoutManager();
		layout.setSpanSizeLookup(new androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return grid.getAdapter() != adapter || adapter.isFullSpan(position) ? layout.getSpanCount() : 1;
			}
		});
		adapter.registerAdapterDataObserver(new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				if (adapter.hasSource()) {
					final AppComponent options = AppComponent.get(LibraryActivity.this);
					grid.setNumColumns(adapter.currentViewType() == Layouts.bookCoverItem
							? options.coverColumns.getValue() : options.listColumns.getValue());
				}
			}
		});
		// a catalog page loads its next page when its end is reached
		grid.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(androidx.recyclerview.widget.RecyclerView view, int dx, int dy) {
				if (catalogPage != null && !view.canScrollVertically(1)) {
					catalogPage.loadMore();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openInitialShelf(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		org.zenvovel.nativelib.network.BearerAuthentication.setAuthUi(signInUi);
	}

	@Override
	protected void onPause() {
		org.zenvovel.nativelib.network.BearerAuthentication.clearAuthUi(signInUi);
		super.onPause();
	}

	private void openInitialShelf(Intent intent) {
		final NavigationHistory.Entry entry = NavigationIntents.restoreEntry(intent);
		closeCatalog();
		if (entry != null && entry.type == NavigationHistory.EntryType.CATALOG) {
			// the key is the root url, or the root url and the catalog's identifier on two lines
			final String[] key = entry.key.split("\n", 2);
			showCatalog(key[0], Catalog.restore(key[0], key.length > 1 ? key[1] : null));
		} else if (intent.getBooleanExtra("readino.open.catalog", false) || intent.getBooleanExtra("readino.sign.in", false)) {
			showCatalog(CatalogSelection.getServerUrl(this), Catalog.create(CatalogSelection.getServerUrl(this)));
			openProfileCatalog(intent.getStringExtra("readino.profile.relation"));
		} else if (intent.getBooleanExtra(OPEN_SHELVES, false)) {
			controller.showShelfPanel();
		} else if (entry != null && entry.type == NavigationHistory.EntryType.CATALOGUES) {
			controller.showCatalogPanel();
		} else if (entry != null && entry.type == NavigationHistory.EntryType.SHELF && LibraryShelf.fromKey(entry.key) != null) {
			if (shelf != null) {
				remember(NavigationHistory.EntryType.SHELF, entry.key);
				shelf.selectShelf(LibraryShelf.fromKey(entry.key));
			}
		} else if (entry != null && (entry.type == NavigationHistory.EntryType.LOCAL_SEARCH
				|| entry.type == NavigationHistory.EntryType.SEARCH)) {
			if (shelf != null) {
				shelf.search(entry.key, entry.type == NavigationHistory.EntryType.SEARCH);
			}
		} else {
			final ShelfKind last = LibraryShelf.lastOpenedKind(this);
			if (shelf != null) {
				shelf.selectShelf(LibraryShelf.forType(last != null ? last : ShelfKind.recentlyOpened));
			}
		}
		if (catalogPage != null && intent.getBooleanExtra("readino.sign.in", false)) {
			catalogPage.signIn();
		}
	}

	/** Opens the profile's catalog of the given relation (the saved books) over the root catalog just shown. */
	private void openProfileCatalog(String relation) {
		final CatalogPage root = catalogPage;
		if (relation == null || root == null) {
			return;
		}
		root.catalog.requestProfileCatalog(relation, new Catalog.CatalogListener() {
			@Override
			public void onCatalogLoaded(Catalog next) {
				runOnUiThread(() -> {
					if (catalogPage == root) {
						root.openCatalog(next);
					}
				});
			}

			@Override
			public void onFailure(ErrorResponse error) {
				runOnUiThread(() -> android.widget.Toast.makeText(LibraryActivity.this,
						org.zenvovel.nativelib.network.NetworkErrorMessages.describeError(LibraryActivity.this, error), android.widget.Toast.LENGTH_SHORT).show());
			}
		});
	}

	private static ShelfKind kindOf(String key) {
		for (ShelfKind kind : ShelfKind.values()) {
			if (kind.name().equals(key)) {
				return kind;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!controller.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean handleBackPressed() {
		if (selectionMode) {
			clearSelection();
			return true;
		}
		// panels and the search field close first; then back goes to the previous library page
		return controller.handleBack() || NavigationIntents.goBack(this);
	}

	/** Records the page now shown in the navigation history, for back and forward. */
	private void remember(NavigationHistory.EntryType type, String key) {
		NavigationHistory.getInstance(this).push(new NavigationHistory.Entry(type, key));
	}

	@Override
	protected void onDestroy() {
		dismissPopups();
		closeCatalog();
		if (shelf != null) {
			shelf.release();
			LibraryClient.getInstance(this).removeListener((LibraryEventSource.Listener) shelf);
		}
		controller.destroy();
		super.onDestroy();
	}

	// BookshelfController.ShelfListener

	@Override
	public void onCatalogReset() {
		if (shelf != null) {
			shelf.invalidateShelfStates();
		}
		if (shelf != null) {
			shelf.selectShelf(LibraryShelf.forType(ShelfKind.recentlyOpened));
		}
	}

	@Override
	public void onBrowse() {
		controller.showCatalogPanel();
	}

	@Override
	public void onPanelsHidden() {
		panelShown = false;
	}

	@Override
	public boolean onSignInRequested() {
		return false;
	}

	@Override
	public void onFooterAction() {
		openShelf(LibraryShelf.forType(ShelfKind.failedUploads));
	}

	@Override
	public void onSearchTextChanged(String query) {
		if (query.isEmpty() && searchMode) {
			if (shelf != null) {
				shelf.selectShelf(LibraryShelf.forType(ShelfKind.recentlyOpened));
			}
		}
	}

	@Override
	public void onRefreshRequested() {
		if (shelf != null) {
			shelf.invalidateShelfStates();
		}
		if (shelf != null) {
			shelf.notifyDataSetChanged();
		}
	}

	@Override
	public void onSelectAction() {
		selectionMode = !selectionMode;
		if (!selectionMode) {
			clearSelection();
		}
		refreshToolbar();
	}

	@Override
	public void onSearchSubmitted(String query) {
		openSearch(query, true);
	}

	// shelf and navigation

	LibraryGridView getGridView() {
		return grid;
	}

	void openShelf(LibraryShelf target) {
		controller.hideAllPanels();
		closeCatalog();
		remember(NavigationHistory.EntryType.SHELF, target.key());
		if (shelf != null) {
			shelf.selectShelf(target);
		}
	}

	void openLocalSearch(String query) {
		openSearch(query, false);
	}

	/** Shows the library's books that match the query, and the catalogs' results too when it includes them. */
	private void openSearch(String query, boolean includeCatalogs) {
		controller.hideKeyboard();
		closeCatalog();
		remember(includeCatalogs ? NavigationHistory.EntryType.SEARCH : NavigationHistory.EntryType.LOCAL_SEARCH, query);
		if (shelf != null) {
			shelf.search(query, includeCatalogs);
		}
	}

	void openCatalog(org.zenvovel.nativelib.network.Catalog catalog, String url, String title, String subtitle) {
		ShelfPresenter.showShelf(this, url, catalog.getIdentifier(), subtitle != null ? subtitle : title, null);
	}

	/** Opens the catalog page at the url in the network library screen. */
	void openCatalog(String url, String title) {
		NavigationHistory.Entry entry = new NavigationHistory.Entry(NavigationHistory.EntryType.CATALOG, url);
		NavigationHistory.getInstance(this).push(entry);
		NavigationIntents.openEntry(this, entry);
	}

	/** Shows the catalog's page in the grid, loading its first page unless it is loaded. */
	private void showCatalog(String root, Catalog catalog) {
		closeCatalog();
		catalogPage = new CatalogPage(root, catalog);
		grid.setAdapter(catalogPage.shelf);
		catalogPage.show();
	}

	/** Puts the shelf content back into the grid in place of an open catalog page. */
	private void closeCatalog() {
		if (catalogPage != null) {
			catalogPage.shelf.reset();
			catalogPage.catalog.close();
			catalogPage = null;
			grid.setAdapter((androidx.recyclerview.widget.RecyclerView.Adapter) shelf);
		}
	}

	/**
	 * One catalog page (Shelf): its entries and groups, the next page loaded at the end of the
	 * grid, and the catalogs its entries and "more" links open shown in its place.
	 */
	private final class CatalogPage implements Shelf.Host, BookCardHolder.Style {
		final String root;
		final Catalog catalog;
		final Shelf shelf = new Shelf(this);
		final BookEntryController actions = new BookEntryController(LibraryActivity.this, new BookEntryController.LoadingHost() {
			@Override
			public boolean isActive() {
				return catalogPage == CatalogPage.this && !isDestroyed();
			}

			@Override
			public void setLoading(boolean value) {
			}

			@Override
			public void refresh() {
				shelf.notifyDataSetChanged();
			}
		});
		boolean loading;
		/** A sign-in asked for before the catalog's first page (and its links) came. */
		boolean signInPending;

		CatalogPage(String root, Catalog catalog) {
			this.root = root;
			this.catalog = catalog;
		}

		void show() {
			if (catalog.isContentLoaded()) {
				fill();
			} else {
				loadMore();
			}
		}

		/** Requests the first or the next page; the page is shown when it comes. */
		void loadMore() {
			if (loading || (catalog.isContentLoaded() && !catalog.hasMoreContent())) {
				return;
			}
			loading = true;
			catalog.requestMoreContent(new Catalog.Callback() {
				@Override
				public void onSuccess() {
					runOnUiThread(() -> loaded(null));
				}

				@Override
				public void onFailure(ErrorResponse error) {
					runOnUiThread(() -> loaded(org.zenvovel.nativelib.network.NetworkErrorMessages.describeError(LibraryActivity.this, error)));
				}
			});
			shelf.rebuild();
		}

		private void loaded(String error) {
			loading = false;
			if (catalogPage == this) {
				if (signInPending && catalog.isContentLoaded()) {
					signIn();
				}
				if (error != null) {
					android.widget.Toast.makeText(LibraryActivity.this, error, android.widget.Toast.LENGTH_SHORT).show();
				}
				fill();
			}
		}

		/** Signs the catalog in once its first page is loaded; the page is refreshed when it is signed in. */
		void signIn() {
			signInPending = !catalog.isContentLoaded();
			if (signInPending) {
				return;
			}
			catalog.signIn(new Catalog.Callback() {
				@Override
				public void onSuccess() {
					runOnUiThread(() -> refresh());
				}

				@Override
				public void onFailure(ErrorResponse error) {
					runOnUiThread(() -> android.widget.Toast.makeText(LibraryActivity.this, org.zenvovel.nativelib.network.NetworkErrorMessages.describeError(LibraryActivity.this, error), android.widget.Toast.LENGTH_SHORT).show());
				}
			});
		}

		/** The catalog's entries, then each group followed by its entries. */
		private void fill() {
			final List<ResourceHandle> items = new ArrayList<>();
			for (Object entry : catalog.getEntries()) {
				items.add(new NetworkTreeItem((org.zenvovel.nativelib.network.Entry) entry, null));
			}
			for (Object group : catalog.getGroups()) {
				final CatalogTreeItem groupItem = new CatalogTreeItem((org.zenvovel.nativelib.network.CatalogGroup) group);
				items.add(groupItem);
				for (Object entry : ((org.zenvovel.nativelib.network.CatalogGroup) group).getEntries()) {
					final NetworkTreeItem child = new NetworkTreeItem((org.zenvovel.nativelib.network.Entry) entry, groupItem);
					groupItem.addChild(child);
					items.add(child);
				}
			}
			shelf.setContent(items, null);
		}

		// Shelf.Host

		@Override
		public android.content.Context getContext() {
			return LibraryActivity.this;
		}

		@Override
		public Catalog getCatalog() {
			return catalog;
		}

		@Override
		public BookCardHolder.Style getCardStyle() {
			return this;
		}

		@Override
		public int getCardWidth() {
			return coverSizeFor(grid.getWidth());
		}

		@Override
		public LinkStorage.ViewMode getViewMode() {
			return AppComponent.get(LibraryActivity.this).viewType.getValue() == AppComponent.ShelfViewType.list
					? LinkStorage.ViewMode.list : LinkStorage.ViewMode.covers;
		}

		@Override
		public boolean isLoading() {
			return loading;
		}

		@Override
		public void refresh() {
			shelf.rebuild();
		}

		@Override
		public void openCatalog(Catalog next) {
			remember(NavigationHistory.EntryType.CATALOG, root + "\n" + next.getIdentifier());
			showCatalog(root, next);
		}

		@Override
		public void search(String query) {
			openCatalog(catalog.search(query));
		}

		@Override
		public void setSearchActive(boolean active) {
			if (!active) {
				shelf.clearSearch();
			}
		}

		@Override
		public void setColumns(int columns) {
			grid.setNumColumns(columns);
		}

		@Override
		public void visitCatalog(Catalog next) {
			openCatalog(next);
		}

		@Override
		public void visitWeb(String url) {
			ExternalLinkOpener.openUrl(LibraryActivity.this, url);
		}

		@Override
		public void showError(int messageRes) {
			android.widget.Toast.makeText(LibraryActivity.this, messageRes, android.widget.Toast.LENGTH_SHORT).show();
		}

		@Override
		public void visitGroup() {
			shelf.rebuild();
		}

		// BookCardHolder.Style: the cards open the book's page, as the library's catalog cards do

		@Override
		public void onBindItem(View view, BookEntry entry) {
			view.setOnClickListener(v -> actions.openEntry(v, entry, false));
		}

		@Override
		public boolean isLongPressEnabled() {
			return true;
		}

		@Override
		public void onLongPress(View view, BookEntry entry) {
			actions.openEntry(view, entry, false);
		}

		@Override
		public Catalog getCatalog(BookEntry entry) {
			return catalog;
		}

		@Override
		public void onBindActions(View view, View badge, BookEntry entry) {
			actions.bindEntryView(view, badge, entry, false);
		}
	}

	void openSavedBooks(String rootCatalogUrl, String title) {
		openCatalog(rootCatalogUrl, title);
	}

	void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	void refreshToolbar() {
		controller.setLibraryButtonVisible(searchMode || selectionMode);
		findViewById(R.id.toolbar_trailing_button).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
	}

	/** The toolbar's action on the selected books: the sync dialog of BookSyncActions for all of them. */
	private void onSelectionAction() {
		BookSyncActions.confirmSyncAll(this, selectedBooks());
	}

	void refreshNavigationPanel() {
		controller.updateCatalogSection();
	}

	void scrollToTop() {
		grid.scrollToPosition(0);
	}

	boolean isPanelShown() {
		return panelShown;
	}

	void showEntryMenu(View view, BookEntry entry) {
		PopupMenu menu = new PopupMenu(this, view);
		menu.getMenu().add(0, 1, 0, getString(ResourceIds.per_book_menu_select));
		menu.setOnMenuItemClickListener(item -> {
			toggleNetworkSelection(view, entry);
			return true;
		});
		menu.setOnDismissListener(popup -> openPopups.remove(popup));
		openPopups.add(menu);
		menu.show();
	}

	void dismissPopups() {
		for (PopupMenu menu : new ArrayList<>(openPopups)) {
			menu.dismiss();
		}
		openPopups.clear();
	}

	/** Cover width for a grid of the given width: the columns the grid shows, less the spacing. */
	int cardWidthFor(int parentWidth) {
		int spacing = getResources().getDimensionPixelSize(BookshelfDimens.columnSpacing);
		int columns = Math.max(1, grid.getLayoutManager().getSpanCount());
		return (parentWidth - spacing * (columns - 1)) / columns;
	}

	int coverSizeFor(int width) {
		return cardWidthFor(width);
	}

	String formatCountRes(int resourceId, int count) {
		return getString(resourceId, count);
	}

	String currentCatalogId() {
		BookshelfController current = controller;
		return current != null && current.getCatalog() != null ? current.getCatalog().getIdentifier() : null;
	}

	String getCurrentCatalogId() {
		return currentCatalogId();
	}

	String currentCatalogueIdentifier() {
		return currentCatalogId();
	}

	// library events from the adapter

	void onDownloadStateChanged(long bookId) {
		if (shelf != null) {
			shelf.refreshBooksById(Collections.singleton(bookId));
		}
	}

	void onBookRemoved(Book book) {
		if (selectedBooks.remove(book.getId()) != null) {
			refreshToolbar();
		}
	}

	void onLabelsChanged(Set labels) {
		for (Object label : labels) {
			if (label instanceof String && ((String) label).startsWith(CUSTOM_LABEL_PREFIX)) {
				knownLabels.add((String) label);
			}
		}
		// the events may have emptied or filled shelves
		shelves.refresh();
	}

	// book selection

	boolean canSelect() {
		return !searchMode;
	}

	boolean canSelectNow() {
		return canSelect() && !isFinishing();
	}

	boolean canSelectAllItems() {
		return canSelectNow();
	}

	boolean isSelectionMode() {
		return selectionMode;
	}

	boolean hasSelection() {
		return !selectedBooks.isEmpty() || !selectedEntries.isEmpty();
	}

	boolean isSelected(Book book) {
		return selectedBooks.containsKey(book.getId());
	}

	void toggleSelection(Book book) {
		if (selectedBooks.remove(book.getId()) == null) {
			selectedBooks.put(book.getId(), book);
		}
		selectionMode = hasSelection();
		if (shelf != null) {
			shelf.refreshBooksById(Collections.singleton(book.getId()));
		}
		refreshToolbar();
	}

	/** Starts the selection with this book added to the others already chosen. */
	void selectBookForQueue(Book book) {
		selectedBooks.put(book.getId(), book);
		selectionMode = true;
		if (shelf != null) {
			shelf.refreshBooksById(Collections.singleton(book.getId()));
		}
		refreshToolbar();
	}

	/** Starts the selection with this book alone. */
	void selectBookSingle(Book book) {
		Set<Long> changed = new HashSet<>(selectedBooks.keySet());
		selectedBooks.clear();
		selectedBooks.put(book.getId(), book);
		changed.add(book.getId());
		selectionMode = true;
		if (shelf != null) {
			shelf.refreshBooksById(changed);
		}
		refreshToolbar();
	}

	List<Book> selectedBooks() {
		return new ArrayList<>(selectedBooks.values());
	}

	void clearSelection() {
		Set<Long> changed = new HashSet<>(selectedBooks.keySet());
		selectedBooks.clear();
		selectedEntries.clear();
		selectionMode = false;
		if (shelf != null) {
			shelf.refreshBooksById(changed);
		}
		if (shelf != null) {
			shelf.notifyDataSetChanged();
		}
		refreshToolbar();
	}

	void clearBookSelection() {
		clearSelection();
	}

	/** Custom labels to offer in the context menu of a book. */
	List<String> listSelectedKeys() {
		return new ArrayList<>(knownLabels);
	}

	void addBookLabel(Book book, String label) {
		book.addNewLabel(label);
		LibraryClient.getInstance(this).saveBook(book);
		knownLabels.add(label);
		if (shelf != null) {
			shelf.refreshBooksById(Collections.singleton(book.getId()));
		}
	}

	// network entries shown on the shelf

	void toggleNetworkSelection(View view, BookEntry entry) {
		String key = entry.getFullEntryUrl();
		if (!selectedEntries.remove(key)) {
			selectedEntries.add(key);
		}
		selectionMode = hasSelection();
		view.setActivated(selectedEntries.contains(key));
		refreshToolbar();
	}

	void toggleNetworkBook(View view, BookEntry entry) {
		toggleNetworkSelection(view, entry);
	}

	/** Binds the local copy of a network entry to its row: the row is marked when a copy exists. */
	void bindBook(View view, Book book) {
		bindViewStateStatic(this, view, new ViewState(
				book != null && isSelected(book),
				book != null && book.files(this).isEmpty()));
	}

	void bindBookView(View view, Book book) {
		bindBook(view, book);
	}

	void bindEntry(View view, BookEntry entry) {
		view.setActivated(selectedEntries.contains(entry.getFullEntryUrl()));
	}

	void onEntryClick() {
		dismissPopups();
	}

	void onEntryClick(View view, Object network, Book book) {
		dismissPopups();
	}

	void onBookSelect(View view, BookEntry entry, Book book) {
		if (selectionMode && book != null) {
			toggleSelection(book);
		}
	}

	static void bindViewStateStatic(LibraryActivity activity, View view, ViewState state) {
		view.setActivated(state.selected);
		view.setAlpha(state.fileMissing ? 0.5f : 1f);
	}

	static void closeEntry(BookEntry entry) {
		if (openedEntry == entry) {
			openedEntry = null;
		}
	}

	static void openEntry(BookEntry entry) {
		openedEntry = entry;
	}

	/** Replaces the selection by the books of the given ids that are currently selected. */
	static void onSelectionSetChanged(LibraryActivity activity, Set ids) {
		activity.selectedBooks.keySet().retainAll(ids);
		activity.selectionMode = activity.hasSelection();
		if (activity.shelf != null) {
			activity.shelf.notifyDataSetChanged();
		}
		activity.refreshToolbar();
	}

	/** Drops the removed book ids from the selection. */
	static void applyRemovedSelection(LibraryActivity activity, Set removed) {
		activity.selectedBooks.keySet().removeAll(removed);
		activity.selectionMode = activity.hasSelection();
		if (activity.shelf != null) {
			activity.shelf.refreshBooksById(removed);
		}
		activity.refreshToolbar();
	}
}
