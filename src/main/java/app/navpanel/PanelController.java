/*
 * Manages a side panel that holds either a table of contents or a bookmark list in one shared
 * ListView, on screens at least 600 dp wide. showToc and showBookmarks clear the previous tab
 * through resetState, set up the adapter and buttons, then call show. show lays out the panel and
 * starts refreshTask, which refreshes highlighting and button state every 250 ms while the panel
 * stays visible. Clicks act first and then post one refresh to the main handler, so the view
 * catches up with what the click changed. Insets and configuration changes rerun the layout, and
 * narrowing below 600 dp hides the panel.
 */
package app.navpanel;

import androidx.core.graphics.Insets;
import toc.BookmarkEntry;
import toc.TocTree;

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
import org.zenvovel.widget.ReaderWidget;

final class PanelController {
  private enum Tab { toc, bookmarks }

  private final ReaderActivity activity;
  private final View panelView;
  private final View contentView;
  private final View closeButton;
  private final View actionButton;
  private final TextView titleView;
  private final ListView listView;

  /**
   * Main-thread handler used both for one-off refreshes and for the repeating refreshTask.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private TocTree tocModel;
  private PendingUpdate tocAdapter;
  private BookmarkAdapter bookmarkAdapter;
  private ReaderActivity.NavigationSource tocPanel;
  private ReaderActivity.BookmarkSource bookmarkPanel;
  private Tab currentTab;

  private Insets insets = Insets.NONE;

  /**
   * Whether the top inset becomes a top margin in applyLayout.
   */
  private boolean insetTop;

  /**
   * Whether the bottom inset becomes a bottom margin in applyLayout.
   */
  private boolean insetBottom;

  PanelController(ReaderActivity activity) {
    this.activity = activity;

    panelView = activity.findViewById(DecoratingBackend.panelView);
    contentView = activity.findViewById(DecoratingBackend.contentView);
    closeButton = activity.findViewById(DecoratingBackend.closeButton);
    actionButton = activity.findViewById(DecoratingBackend.actionButton);
    titleView = (TextView) activity.findViewById(DecoratingBackend.titleView);
    listView = (ListView) activity.findViewById(DecoratingBackend.listView);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { onCloseClick(v); }
    });
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { onActionClick(v); }
    });
  }

  /**
   * Sets the panel to full height, with its width taken from resources and its margins from the
   * insets. Content is placed to the right of the panel only at 900 dp or wider; between 600 and
   * 899 dp the panel sits over the content.
   */
  private void applyLayout() {
    boolean medium = ScreenUtils.isLargeScreen(activity.getResources().getConfiguration());
    int panelWidth = ScreenUtils.getPanelWidth(activity.getResources());
    RelativeLayout.LayoutParams params =
      (RelativeLayout.LayoutParams) panelView.getLayoutParams();
    params.width = panelWidth;
    params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    params.setMargins(insets.left, insetTop ? insets.top : 0, 0,
      insetBottom ? insets.bottom : 0);
    panelView.setLayoutParams(params);
    updateContentRule(medium);
    activity.refreshReaderView();
  }

  private void onCloseClick(View v) {
    hide();
  }

  /**
   * The action depends on the tab: the toc tab calls open and the bookmarks tab reloads. Either
   * call is skipped if there is no source, but the refresh is still posted.
   */
  private void onActionClick(View v) {
    if (currentTab == Tab.toc && tocPanel != null) {
      tocPanel.open();
    } else if (currentTab == Tab.bookmarks && bookmarkPanel != null) {
      bookmarkPanel.reload();
    }
    handler.post(new Runnable() {
      @Override public void run() { refresh(); }
    });
  }

  private void onBookmarkClick(AdapterView parent, View view, int position, long id) {
    if (bookmarkAdapter != null) {
      bookmarkAdapter.openBookmark(position);
      handler.post(new Runnable() {
        @Override public void run() { refresh(); }
      });
    }
  }
  private void onTocSelected(int position) {
    if (tocPanel != null) {
      tocPanel.openAt(position);
      handler.post(new Runnable() {
        @Override public void run() { refresh(); }
      });
    }
  }

  // Refresh panel view
  private void refresh() {
    // Only the toc tab highlights anything. The reader's getBrightness value picks the entry to
    // highlight, and a null value passes null to highlight.
    if (currentTab == Tab.toc) {
      PendingUpdate adapter = tocAdapter;
      TocTree model = tocModel;
      ReaderWidget readerView = activity.getReaderView();
      if (adapter != null && model != null && readerView != null) {
        Integer position = readerView.getBrightness();
        BookmarkEntry current = position != null ? model.findEntry(position) : null;
        adapter.highlight(listView, current);
      }
    }
    updateActionState();
  }

  private void updateActionState() {
    boolean enabled = false;
    // The button is enabled only when the current tab's source reports it is available or
    // reloadable; with no tab it stays disabled.
    if (currentTab == Tab.toc) {
      enabled = tocPanel != null && tocPanel.isAvailable();
    } else if (currentTab == Tab.bookmarks) {
      enabled = bookmarkPanel != null && bookmarkPanel.canReload();
    }
    actionButton.setEnabled(enabled);
  }

  // Show content views in the panel
  private boolean show() {
    updateActionState();
    applyLayout();
    panelView.bringToFront();
    panelView.setVisibility(View.VISIBLE);
    // Removing before posting keeps a single refreshTask chain, even when show runs again while
    // the panel is already visible.
    handler.removeCallbacks(refreshTask);
    handler.post(refreshTask);
    return true;
  }

  static boolean isTablet(Configuration configuration) {
    return ScreenUtils.isMediumScreen(configuration);
  }

  // Hide panel and clear all content views
  boolean hide() {
    // Returns false when the panel is already hidden, so callers can tell whether it actually
    // closed.
    if (!isVisible()) return false;
    handler.removeCallbacks(refreshTask);
    panelView.setVisibility(View.GONE);
    resetState();
    // Drops the rule that placed the content to the right of the panel.
    updateContentRule(false);
    activity.refreshReaderView();
    return true;
  }

  /**
   * Stops polling and drops the content, but leaves the panel's visibility and layout unchanged.
   */
  void stopUpdates() {
    handler.removeCallbacks(refreshTask);
    resetState();
  }

  // Clear content views references and stop jobs
  private void resetState() {
    if (bookmarkAdapter != null) {
      // Detaching stops the adapter's library events and discards any loads it still has running.
      bookmarkAdapter.detach();
    }
    listView.setOnItemClickListener(null);
    listView.setAdapter(null);
    currentTab = null;
    tocModel = null;
    tocAdapter = null;
    bookmarkAdapter = null;
    tocPanel = null;
    bookmarkPanel = null;
  }

  private void updateContentRule(boolean medium) {
    RelativeLayout.LayoutParams params =
      (RelativeLayout.LayoutParams) contentView.getLayoutParams();
    // Removes any earlier rule first, so repeated calls never leave a stale placement.
    params.removeRule(RelativeLayout.RIGHT_OF);
    if (medium) {
      params.addRule(RelativeLayout.RIGHT_OF, DecoratingBackend.panelView);
    }
    contentView.setLayoutParams(params);
  }

  boolean isVisible() {
    return panelView.getVisibility() == View.VISIBLE;
  }

  void onConfigurationChanged() {
    // A hidden panel ignores configuration changes; the next show lays it out again.
    if (!isVisible()) return;
    boolean medium =
      isTablet(activity.getResources().getConfiguration());
    if (!medium) {
      hide();
      return;
    }
    applyLayout();
    handler.post(new Runnable() {
      @Override public void run() { refresh(); }
    });
  }

  void setInsets(Insets insets, boolean includeTop, boolean includeBottom) {
    // Null insets are treated as none. The layout is reapplied only while the panel is visible;
    // otherwise show applies the insets later.
    this.insets = insets != null ? insets : Insets.NONE;
    insetTop = includeTop;
    insetBottom = includeBottom;
    if (isVisible()) {
      applyLayout();
    }
  }

  // Load toc content
  boolean showToc(TocTree toc, Map brightnessEntries,
                  boolean showBookmarks,
                  ReaderActivity.NavigationSource panel
  ) {
    boolean medium =
      isTablet(activity.getResources().getConfiguration());
    // Returns false without touching the current state when the screen is narrower than 600 dp or
    // there is no source.
    if (!medium || panel == null) return false;

    resetState();
    currentTab = Tab.toc;
    tocModel = toc;
    tocPanel = panel;
    tocAdapter = new PendingUpdate(activity, brightnessEntries,
      toc.root, showBookmarks, position -> onTocSelected(position));

    titleView.setText(StringIds.tocTitle);
    closeButton.setContentDescription(activity.getString(StringIds.tocCloseLabel));
    actionButton.setContentDescription(activity.getString(StringIds.tocActionLabel));
    listView.setAdapter(tocAdapter);
    // Toc rows report selection through the callback given to the adapter, so the list needs no
    // click listener.
    listView.setOnItemClickListener(null);
    return show();
  }

  // Load bookmarks content
  boolean showBookmarks(Book book, ReaderActivity.BookmarkSource callbacks
  ) {
    boolean medium =
      isTablet(activity.getResources().getConfiguration());
    if (!medium || callbacks == null) return false;

    resetState();
    currentTab = Tab.bookmarks;
    bookmarkPanel = callbacks;
    bookmarkAdapter = new BookmarkAdapter(activity, book, callbacks);

    titleView.setText(StringIds.bookmarksTitle);
    closeButton.setContentDescription(activity.getString(StringIds.bookmarksCloseLabel));
    actionButton.setContentDescription(activity.getString(StringIds.bookmarksActionLabel));
    listView.setAdapter(bookmarkAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView parent, View view,
                                        int position, long id) {
        onBookmarkClick(parent, view, position, id);
      }
    });
    // Attaching starts the first load; the list stays empty until the result is published on the
    // UI thread.
    bookmarkAdapter.attach();
    return show();
  }

  private final Runnable refreshTask = new Runnable() {
    @Override public void run() {
      // Ends the loop once the panel is hidden; otherwise the task reposts itself every 250 ms.
      if (!isVisible()) return;
      refresh();
      handler.postDelayed(this, 250L);
    }
  };
}
