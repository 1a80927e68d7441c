/*
 * Runs a side panel that shows either a table of contents or a bookmark list, only when the screen
 * is at least 600 dp wide. showToc and showBookmarks first call reset, which stops any bookmark
 * adapter listening and clears the previous mode. They then install the new adapter, and showPanel
 * lays the panel out and starts a refresh loop. Every 250 ms, while the panel is visible, the loop
 * re-highlights the current TOC entry and updates the action button. hidePanel and detach both
 * stop that loop and call reset. The panel's margins come from the window insets. From 900 dp on,
 * the content is laid out beside the panel instead of under it.
 */
package app.actions;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.widget.PageView;

import androidx.core.graphics.Insets;
import toc.TocTree;
import toc.TextModel;

final class PanelController {
	private final ReaderActivityBase activity;
	private final View panelView;
	private final View contentView;
	private final View closeButton;
	private final View actionButton;
	private final TextView titleView;
	private final ListView listView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PanelMode mode;
	private TextModel tocModel;
	private TocAdapter tocAdapter;
	private BookmarkListAdapter bookmarkAdapter;
	private ReaderActivityBase.PageNavigationListener tocListener;
	private ReaderActivityBase.BookmarkNavigator bookmarkListener;
	private Insets layoutInsets = Insets.NONE;
	private boolean topPadded;
	private boolean bottomPadded;
	// Periodically refreshes the panel while it is shown
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// The loop ends as soon as the panel is hidden, even when a post is already queued.
			if (!isPanelVisible()) return;
			refreshContent();
			handler.postDelayed(this, 250L);
		}
	};

	PanelController(ReaderActivityBase activity) {
		this.activity = activity;
		this.panelView = activity.findViewById(ViewIds.sidePanel);
		this.contentView = activity.findViewById(ViewIds.mainContent);
		this.closeButton = activity.findViewById(ViewIds.sidePanelClose);
		this.actionButton = activity.findViewById(ViewIds.sidePanelAction);
		this.titleView = (TextView) activity.findViewById(ViewIds.sidePanelTitle);
		this.listView = (ListView) activity.findViewById(ViewIds.sidePanelList);
		this.closeButton.setOnClickListener(view -> onCloseClicked(view));
		this.actionButton.setOnClickListener(view -> onActionClicked(view));
	}

	private void applyLayout() {
		boolean largeScreen = ScreenUtils.isLargeScreen(activity.getResources().getConfiguration());
		int width = ScreenUtils.getSidePanelWidth(activity.getResources());
		RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
		panelParams.width = width;
		panelParams.height = -1;
		// The left inset always applies; top and bottom insets apply only when the matching padded
		// flag is set.
		panelParams.setMargins(layoutInsets.left, topPadded ? layoutInsets.top : 0, 0, bottomPadded ? layoutInsets.bottom : 0);
		panelView.setLayoutParams(panelParams);
		updateContentAnchor(largeScreen);
		activity.refreshReaderView();
	}

	private void onCloseClicked(View view) {
		hidePanel();
	}

	private void onActionClicked(View view) {
		if (mode == PanelMode.toc) {
			if (tocListener != null) {
				tocListener.reset();
			}
		} else if (mode == PanelMode.bookmarks && bookmarkListener != null) {
			bookmarkListener.clearState();
		}
		// Posted so the button state reflects the reset once the listener has handled it.
		handler.post(() -> refreshContent());
	}

	private void onBookmarkItemClicked(AdapterView adapterView, View view, int position, long id) {
		if (bookmarkAdapter == null) return;
		bookmarkAdapter.openBookmark(position);
		handler.post(() -> refreshContent());
	}

	private void onTocItemSelected(int position) {
		if (tocListener == null) return;
		tocListener.setProgress(position);
		handler.post(() -> refreshContent());
	}

	private void reset() {
		if (bookmarkAdapter != null) {
			bookmarkAdapter.stopListening();
		}
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		mode = null;
		tocModel = null;
		tocAdapter = null;
		bookmarkAdapter = null;
		tocListener = null;
		bookmarkListener = null;
	}

	// On large screens the content is laid out to the right of the panel
	private void updateContentAnchor(boolean largeScreen) {
		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		// Removing the rule first keeps the content from staying anchored when the screen shrinks
		// below large.
		contentParams.removeRule(RelativeLayout.RIGHT_OF);
		if (largeScreen) {
			contentParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.sidePanel);
		}
		contentView.setLayoutParams(contentParams);
	}

	private boolean showPanel() {
		updateActionButton();
		applyLayout();
		// Brought to front because, below 900 dp, the panel overlaps the content instead of
		// pushing it aside.
		panelView.bringToFront();
		panelView.setVisibility(View.VISIBLE);
		// Removing before posting keeps showing the panel twice from starting two refresh loops.
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
		return true;
	}

	private void refreshContent() {
		if (mode == PanelMode.toc && tocAdapter != null && tocModel != null) {
			PageView pageView = activity.getReaderView();
			if (pageView != null) {
				Integer highlighted = pageView.getDimmingValue();
				// A null dimming value passes null, so no TOC entry is marked current.
				TocTree current = highlighted != null ? tocModel.getElement(highlighted) : null;
				tocAdapter.setCurrentElement(listView, current);
			}
		}
		updateActionButton();
	}

	private void updateActionButton() {
		boolean enabled = false;
		if (mode == PanelMode.toc) {
			enabled = tocListener != null && tocListener.isActive();
		} else if (mode == PanelMode.bookmarks) {
			enabled = bookmarkListener != null && bookmarkListener.hasState();
		}
		actionButton.setEnabled(enabled);
		// A disabled button is dimmed to 35% opacity as well as disabled.
		MdTintHelper.setViewAlpha(actionButton, enabled ? 1.0f : 0.35f);
	}

	static boolean isTabletLayout(Configuration configuration) {
		// Between 600 and 899 dp the panel can be shown while the content is not anchored beside
		// it.
		return ScreenUtils.isMediumScreen(configuration);
	}

	boolean hidePanel() {
		// Returns false if the panel was already hidden, so nothing is torn down twice.
		if (!isPanelVisible()) return false;
		handler.removeCallbacks(refreshTask);
		panelView.setVisibility(View.GONE);
		reset();
		// Dropping the anchor lets the content use the full width again.
		updateContentAnchor(false);
		activity.refreshReaderView();
		return true;
	}

	void detach() {
		// Stops the loop and releases adapters without changing the panel's visibility or layout.
		handler.removeCallbacks(refreshTask);
		reset();
	}

	boolean isPanelVisible() {
		return panelView.getVisibility() == View.VISIBLE;
	}

	void onConfigurationChanged() {
		if (!isPanelVisible()) return;
		// If the screen has shrunk below the tablet width, the panel is closed instead of laid out
		// again.
		if (!isTabletLayout(activity.getResources().getConfiguration())) {
			hidePanel();
			return;
		}
		applyLayout();
		handler.post(() -> refreshContent());
	}

	void setInsets(Insets insets, boolean isTopPadded, boolean isBottomPadded) {
		layoutInsets = insets != null ? insets : Insets.NONE;
		topPadded = isTopPadded;
		bottomPadded = isBottomPadded;
		// A hidden panel picks up these insets the next time showPanel lays it out.
		if (isPanelVisible()) {
			applyLayout();
		}
	}

	boolean showBookmarks(Book book, ReaderActivityBase.BookmarkNavigator listener) {
		// Returns false on narrow screens or without a listener, leaving the panel untouched.
		if (!isTabletLayout(activity.getResources().getConfiguration()) || listener == null) return false;
		reset();
		mode = PanelMode.bookmarks;
		bookmarkListener = listener;
		bookmarkAdapter = new BookmarkListAdapter(activity, book, listener);
		titleView.setText(StringRes.bookmarksTitle);
		closeButton.setContentDescription(activity.getString(StringRes.closeBookmarksDescription));
		actionButton.setContentDescription(activity.getString(StringRes.bookmarksActionDescription));
		listView.setAdapter(bookmarkAdapter);
		listView.setOnItemClickListener((adapterView, view, position, id) -> onBookmarkItemClicked(adapterView, view, position, id));
		// Listening starts only after the adapter is attached, so the first load's results land in
		// the visible list.
		bookmarkAdapter.startListening();
		return showPanel();
	}

	boolean showToc(TextModel model, Map hyperlinks, boolean showBookTitle, ReaderActivityBase.PageNavigationListener listener) {
		if (!isTabletLayout(activity.getResources().getConfiguration()) || listener == null) return false;
		reset();
		mode = PanelMode.toc;
		tocModel = model;
		tocListener = listener;
		// TOC taps come through the adapter's own callback, so the list's item click listener is
		// cleared below.
		tocAdapter = new TocAdapter(activity, hyperlinks, model.elements, showBookTitle, position -> onTocItemSelected(position));
		titleView.setText(StringRes.tocTitle);
		closeButton.setContentDescription(activity.getString(StringRes.closeTocDescription));
		actionButton.setContentDescription(activity.getString(StringRes.tocActionDescription));
		listView.setAdapter(tocAdapter);
		listView.setOnItemClickListener(null);
		return showPanel();
	}

	private enum PanelMode {
		toc,
		bookmarks
	}
}
