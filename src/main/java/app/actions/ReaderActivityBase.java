/*
 * Base activity for the book reader. It owns the toolbar, the action-menu grid, the search field,
 * the font-size popup, the bookmark button and the sync and about panels laid over a PageView that
 * subclasses supply through the abstract methods at the end. requestBarUpdate shows the chrome
 * through applySystemBarsState, and scheduleBarUpdate hides it through applyPanelState;
 * updateBarsForState then picks applyReadingInsets when any panel is visible and applySystemUi
 * otherwise. Window insets reach the reader text, the view margins and the panel controller
 * through onApplyWindowInsets, which onResume registers on the reader view. A battery receiver and
 * a Timer drive the keep-screen-on policy, and a static weak reference to the resumed instance
 * answers isCurrentlyReading; onCreate must run first because it builds the controllers the other
 * methods use.
 */
package app.actions;

import app.update.AboutScreen;
import app.update.MenuPanelIds;
import app.update.UpdateChecker;
import app.reader.display.ReaderDisplaySettings;
import app.orientation.OrientationManager;
import app.resources.AttrIds;
import settings.ContentConfigStore;
import settings.SettingsStore;
import reader.KeyBindings;
import routes.ActivityRoute;
import toc.TextModel;
import toc.TocResult;
import messagebar.MessageBar;
import paging.PageTurningSettings;
import w5.VersionInfo;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.graphics.Insets;

import util.ViewFinder;
import display.DialogRequest;
import ui.ToolbarVisibility;
import util.ColorUtils;
import display.MediaControls;
import utils.DeviceUtils;

import ui.TransitionHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.LastDestination;
import org.zenvovel.common.SearchSuggestionsAdapter;
import org.zenvovel.common.UrlHelper;
import org.zenvovel.eink.FrontLightController;
import org.zenvovel.eink.EinkSettings;
import org.zenvovel.eink.EInkVendors;
import org.zenvovel.eink.EinkFacade;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.R$drawable;
import org.zenvovel.md.MdLayoutUtils;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdDimens;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.sync.SyncStatusView;
import org.zenvovel.theme.ThemeManager;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.PageView;

public abstract class ReaderActivityBase extends BaseActivity implements View.OnApplyWindowInsetsListener
{
    /**
     * Callback passed to panelController.showToc when the table of contents opens in a tablet side
     * panel; subclasses provide it through getPageNavigator, and a null one makes
     * openTableOfContents fall back to the separate activity.
     */
    public interface PageNavigationListener
    {
        boolean isActive();
        void setProgress(int progress);
        void reset();
    }

    /**
     * Passed to panelController.showBookmarks when bookmarks open in a tablet side panel;
     * subclasses provide it through getBookmarkNavigator, and a null one sends openBookmarks to
     * the bookmarks activity instead.
     */
    public interface BookmarkNavigator
    {
        int indexOf(Bookmark bookmark);
        int compareBookmarks(Bookmark bookmark1, Bookmark bookmark2);

        boolean hasState();
        void select(Bookmark bookmark);
        void clearState();
    }
	
    /**
     * Maps string keys to actions: onCreate registers the built-in ones, toolbar buttons, the font
     * popup and the back key run actions by key, and refreshActionButtons reads each key's
     * availability, enabled flag and state to style the buttons.
     */
    public final ActionRegistry actionRegistry = new ActionRegistry();
    /**
     * Holds an ActionButton for every toolbar view that refreshActionButtons must restyle; entries
     * are added only during initToolbarActions, so the list is fixed after onCreate.
     */
    private final List actionButtons = new ArrayList();
    /**
     * Last text typed or submitted in the search field; it is saved across recreation under
     * "reader.searchQuery" and put back into the field by showSearchField, so reopening search
     * shows the previous query.
     */
    private String searchQuery = "";
    /**
     * The font-size popup that is shown or about to be shown, null when there is none;
     * onPopupDismissed and showPopupAt compare against it by identity so an older popup can
     * neither clear nor show over a newer one.
     */
    private PopupWindow popupWindow;
    /**
     * Transparent view added to the decor view while the font popup is up; a touch-down on it
     * dismisses the popup.
     */
    private View overlayView;
    private PanelController panelController;
    private SyncStatusView syncController;
    private AboutScreen actionMenu;
    private FrontLightController eInkController;

    /**
     * Registered only while setBatteryMonitoring(true) is in effect. A broadcast without a "level"
     * extra counts as 100, that is a full battery, for both the keep-screen-on policy and the
     * reader's battery display.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 100);
            applyBatteryPolicyFromStatic(ReaderActivityBase.this, level);
            PageView readerView = getReaderView();
            if (readerView != null) {
                readerView.setBatteryLevel(level);
            }
        }
    };

    /**
     * Set in onResume and cleared in onDestroy only when it still points at this instance, so
     * destroying an older activity does not wipe a newer one's registration; the weak reference
     * lets a destroyed activity be collected.
     */
    private static volatile WeakReference<ReaderActivityBase> sActiveInstance = new WeakReference<>(null);

    /**
     * One Timer per activity, running its tasks on a background thread; it also serves as the lock
     * that guards sleepTimerTask, and onDestroy cancels it.
     */
    private final Timer sleepTimer = new Timer();
    /**
     * Pending task that turns keep-screen-on off when the two- or five-minute preset runs out;
     * null when no countdown is active.
     */
    private volatile TimerTask sleepTimerTask = null;

    private volatile SearchView searchView;
    private volatile Book currentBook;
    /**
     * Set by setFullscreenMode and cleared when request 21 returns; while it is true isPageClear
     * reports false.
     */
    private boolean modeChanged;
    /**
     * While true, requestBarUpdate and showBottomPanelIfNeeded do nothing, onConfigurationChanged
     * only reapplies the immersive UI and the side bar, and the text-settings receiver refreshes
     * the side bar.
     */
    private boolean fullscreenMode;

    /**
     * Closes the popup and removes the touch overlay; the overlay is removed even when no popup is
     * held, so a leftover overlay can't keep swallowing touches.
     */
    private void dismissPopup()
    {
        PopupWindow popup = popupWindow;
        if(popup != null)
        {
            // dismiss fires the dismiss listener, onPopupDismissed, which clears the field and
            // overlay as well; clearing it here keeps the field null regardless of listener order.
            popup.dismiss();
            popupWindow = null;
        }
        removeTouchOverlay();
    }

    /**
     * Removes any earlier overlay first so at most one exists; because the new view is added last
     * to the decor view it lies above the page content and receives touches that fall outside the
     * popup's own window.
     */
    private void installTouchOverlay()
    {
        removeTouchOverlay();
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View overlay = new View(this);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        overlay.setOnTouchListener((v, event) -> onOverlayTouch(v, event));
        decor.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
        overlayView = overlay;
    }

    private void removeTouchOverlay()
    {
        View overlay = overlayView;
        if(overlay == null)
            return;
        // Detaches from whatever parent actually holds the view instead of assuming the decor
        // view, then forgets it in every case.
        ViewParent parent = overlay.getParent();
        if(parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(overlayView);
        overlayView = null;
    }

    /**
     * Returns true for every event, so nothing under the overlay is touched while it is attached;
     * only ACTION_DOWN closes the popup.
     */
    private boolean onOverlayTouch(View v, MotionEvent event)
    {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
            dismissPopup();
        return true;
    }

    /**
     * Shows or hides the status bar, then chooses its icon appearance. When forceTheme is set, the
     * toolbar is pinned or the transparent-status-bar setting is off, the icons follow the app's
     * night mode; otherwise the bar lies over the page and the page style's dark-background flag
     * is passed instead.
     */
    private void applyStatusBarStyle(boolean showStatusBar, boolean forceTheme)
    {
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if(showStatusBar)
            controller.show(WindowInsetsCompat.Type.statusBars());
        else
            controller.hide(WindowInsetsCompat.Type.statusBars());

        SettingsStore store = SettingsStore.get(this);
        boolean keepTheme = forceTheme || store.keepToolbarVisible.isEnabled() || !store.transparentStatusBar.isEnabled();
        if(!keepTheme)
        {
            controller.setAppearanceLightStatusBars(getReaderView().getStyle().isDarkBackground());
            return;
        }

        controller.setAppearanceLightStatusBars(!ThemeManager.isNightMode(this));
    }

    /**
     * Wires every toolbar and action-menu button. Buttons added through addSimpleActionButton,
     * plus preferences, are tracked in actionButtons for refreshActionButtons; navigation,
     * bookmark, sync and e-ink buttons only get click handlers. The saved expanded flag finally
     * sets the header state before the grid is laid out.
     */
    private void initToolbarActions(boolean actionMenuExpanded)
    {
        View navBack = findViewById(ViewIds.navigationButton);
        navBack.setOnClickListener(v -> {
            onNavigationButtonClicked(v);
        });

        View bookmark = findViewById(ViewIds.bookmarkButton);
        bookmark.setOnClickListener(v -> {
            onBookmarkButtonClicked(v);
        });

        addSimpleActionButton(ViewIds.libraryButton, "library");
        addSimpleActionButton(ViewIds.tocButton, "toc");
        addSimpleActionButton(ViewIds.bookInfoButton, "bookInfo");
        addSimpleActionButton(ViewIds.bookmarksButton, "bookmarks");
        initPopupButton();
        initEinkButton();

        // The first callback restores the toolbar action row when the about screen closes; title,
        // summary and theme are passed as suppliers, so they are read each time the screen asks
        // for them.
        actionMenu = new AboutScreen(
            this,
            () -> {
                hideSearchAndRefresh();
            },
            () -> whatsNewTitle(),
            () -> whatsNewSummary(),
            VersionInfo.get(this),
            () -> isDarkTheme(),
            new ReaderPageBridge(this),
            new ReaderTextBridge(this),
            findViewById(ViewIds.navigationBarBackground)
        );

        UpdateChecker.reset();

        View preferencesButton = findViewById(ViewIds.preferencesButton);
        preferencesButton.setOnClickListener(v -> {
            onPreferencesClicked(v);
        });
        // Tracked under "preferences" so the registry controls its visibility and tint, but its
        // click goes to onPreferencesClicked rather than running the registered action.
        actionButtons.add(new ActionButton(preferencesButton, "preferences"));

        // The close callback restores the toolbar action row; the second callback refreshes the
        // sync icon and re-lays out the menu grid.
        syncController = new SyncStatusView(
            this,
            () -> {
                hideSearchAndRefresh();
            },
            () -> refreshSyncAndLayout()
        );

        View syncButton = findViewById(ViewIds.syncButton);
        syncButton.setOnClickListener(v -> {
            onSyncButtonClicked(v);
        });

        addSimpleActionButton(ViewIds.exitButton, "exit");
        addSimpleActionButton(ViewIds.textPreferencesButton, "textPreferences");
        addSimpleActionButton(ViewIds.readAloudButton, "readAloud");
        addSimpleActionButton(ViewIds.searchButton, "search");

        // Applies the expanded state restored in onCreate (false on a fresh start) before the grid
        // is sized.
        updateNavigationState(actionMenuExpanded);
        layoutActionBar();
    }

    private CharSequence whatsNewTitle()
    {
        return AboutAction.whatsNewText(this);
    }

    private CharSequence whatsNewSummary()
    {
        return AboutAction.licencesText(this);
    }

    private boolean isDarkTheme()
    {
        return ThemeManager.isNightMode(this);
    }

    /**
     * Shown only when EInkVendors reports refresh-control support; refreshActionButtons checks
     * this again each time the buttons refresh.
     */
    private void initEinkButton()
    {
        View refreshButton = findViewById(ViewIds.einkRefreshButton);
        refreshButton.setVisibility(EInkVendors.supportsRefreshControl() ? View.VISIBLE : View.GONE);
        refreshButton.setOnClickListener(v -> {
            onScreenRefreshClicked(v);
        });
    }

    /**
     * Sets up the search field: a suggestions adapter backed by search history, a threshold of one
     * character, theme colors for text and hint, and listeners that store every edit in
     * searchQuery but search only on submit.
     */
    private void initSearchView()
    {
        SearchView searchView = (SearchView) findViewById(ViewIds.searchView);
        this.searchView = searchView;
		
        final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(
            this,
            "TextSearch",
            "Pattern"
        );
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            // Returning false leaves keyboard selection of a suggestion to SearchView's default
            // handling.
            @Override public boolean onSuggestionSelect(int position) {
                return false;
            }

            // Setting the query with submit true runs onQueryTextSubmit below, so a tapped
            // suggestion is stored, added to history and searched; returning true stops
            // SearchView's own handling.
            @Override public boolean onSuggestionClick(int position) {
                String suggestion = suggestionsAdapter.getItemText(position);
                if(suggestion != null)
                    searchView.setQuery(suggestion, true);
                return true;
            }
        });

        // The inner text field is found through the appcompat id and null-checked, so styling is
        // skipped when it can't be found.
        SearchView.SearchAutoComplete textView =
                (SearchView.SearchAutoComplete) ViewFinder.find(searchView, androidx.appcompat.R.id.search_src_text);
        if(textView != null)
        {
            textView.setThreshold(1);
            textView.setTextColor(MdThemeUtils.resolveColorAttr(this, AttrIds.searchTextColor));
            textView.setHintTextColor(MdThemeUtils.resolveColorAttr(this, MdThemeAttrs.hintTextColor));
        }

        View closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        if(closeButton != null)
            closeButton.setBackgroundResource(R$drawable.md_menu_panel_button_background);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String newText) {
                setSearchQueryState(ReaderActivityBase.this, newText);
                return true;
            }

            // Returning false lets SearchView go on with its default submit handling after the
            // search has started here.
            @Override public boolean onQueryTextSubmit(String submitted) {
                String query = submitted.trim();
                // Whitespace-only input is neither stored, added to history nor searched; for "
                // moon " the query used everywhere is "moon".
                if(!"".equals(query))
                {
                    setSearchQueryState(ReaderActivityBase.this, query);
                    suggestionsAdapter.addToHistory(query);
                    ReaderActivityBase.this.performSearch(query);
                }
                return false;
            }
        });
        // Reports whether closeSearchView actually hid the field; false when it was already
        // hidden.
        searchView.setOnCloseListener(() -> closeSearch());
    }

    /**
     * Shorthand for buttons that don't need the tracked buttons refreshed after their action runs.
     */
    private void addSimpleActionButton(int viewId, String actionKey, Object... args)
    {
        addActionButton(viewId, actionKey, false, args);
    }

    /**
     * The click runs the action with the arguments captured here; addSimpleActionButton is the
     * only caller and passes false, so no click refreshes the other buttons through this path.
     */
    private void addActionButton(int viewId, String actionKey, boolean refreshButtonsAfter, Object... args)
    {
        View button = findViewById(viewId);
        button.setOnClickListener(v -> {
            performAction(actionKey, args, refreshButtonsAfter, v);
        });
        actionButtons.add(new ActionButton(button, actionKey));
    }

    /**
     * A null book does nothing. In tablet layout the chrome is hidden and the side panel is tried
     * first; with no navigator, or when showBookmarks returns false, the bookmarks activity is
     * started with the book and, if given, a HashMap copy of the page map, without a transition
     * animation.
     */
    public final void openBookmarks(Book book, Map map)
    {
        if(book == null)
            return;

        if(PanelController.isTabletLayout(getResources().getConfiguration()))
        {
            BookmarkNavigator navigator = getBookmarkNavigator();
            if(navigator != null)
            {
                scheduleBarUpdate(false);
                if(panelController.showBookmarks(book, navigator))
                    return;
            }
        }

        Intent intent = ActivityRoute.BOOKMARKS.createIntent(this);
        BookIntents.putBookInIntent(intent, book);
        if(map != null)
            intent.putExtra(String.valueOf(TocResult.Extra.page_map), new HashMap(map));
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
	
    /**
     * A null book keeps the previous one. The title refresh is posted to the UI thread, and
     * refreshIfCurrentBook checks identity, so if another book is set before the post runs, the
     * stale update is skipped.
     */
    public final void setCurrentBook(Book book)
    {
        if(book == null)
            return;
        currentBook = book;
        runOnUiThread(() -> {
            refreshIfCurrentBook(book);
        });
    }

    /**
     * Greys the button when no book is loaded; otherwise the filled icon means the current page
     * has a bookmark, and the content description names what a click would do, removing or adding
     * it.
     */
    public final void updateBookmarkIcon()
    {
        View bookmarkButton = findViewById(ViewIds.bookmarkButton);
        if(bookmarkButton == null)
            return;

        PageView widget = getReaderView();
        boolean hasPage = widget != null && widget.getBook() != null;
        MdLayoutUtils.applyEnabledTint(bookmarkButton, hasPage);

        Bookmark bookmark = hasPage ? getCurrentBookmark() : null;
        boolean hasBookmark = bookmark != null;
        ((ImageView) bookmarkButton).setImageResource(
            hasBookmark ? org.zenvovel.reader.R$drawable.ic_reader_bookmark
                    : org.zenvovel.reader.R$drawable.ic_reader_bookmark_outline
        );
        bookmarkButton.setContentDescription(getString(
                hasBookmark ? StringRes.removeBookmark : StringRes.addBookmark
        ));
    }

    /**
     * Toggles the bookmark on the current page, then updates the icon, the tint of the
     * bookmarks-list button and hides the chrome.
     */
    private void onBookmarkButtonClicked(View button)
    {
        Bookmark bookmark = getCurrentBookmark();
        if(bookmark != null)
            removeBookmark(bookmark);
        else
            createBookmarkFromPage();
        updateBookmarkIcon();
        updateAddBookmarkState();
        scheduleBarUpdate(true);
    }

    /**
     * The base hasCustomStatusBar returns false, so here this depends only on the
     * show-navigation-bar setting unless a subclass overrides it.
     */
    private boolean isCustomChromeActive()
    {
        return SettingsStore.get(this).showNavigationBar.isEnabled() || hasCustomStatusBar();
    }

    /**
     * On phones the button hides the chrome. On tablets it collapses an expanded menu, and when
     * the menu was not shown it expands it instead.
     */
    private void onNavigationButtonClicked(View button)
    {
        if(!isTabletLayout())
            scheduleBarUpdate(true);
        else if(!collapseTextPanelIfVisible())
            showBottomPanelIfNeeded();
    }

    /**
     * Closes the sync panel, then hides the toolbar action row and opens the about page through
     * hideSearchField.
     */
    private void onPreferencesClicked(View button)
    {
        dismissSyncPanel();
        hideSearchField();
    }

    /**
     * Without a usable sync account the authorization flow starts; otherwise the about screen and
     * action row are hidden and the sync panel is shown.
     */
    private void onSyncButtonClicked(View button)
    {
        if(!syncController.canSync())
            syncController.startAuthorization();
        else
            hideSyncAndActions();
    }

    /**
     * Hides the chrome first and waits 250 ms before the e-ink refresh, giving the hide time to
     * take effect before the refresh call.
     */
    private void onScreenRefreshClicked(View button)
    {
        scheduleBarUpdate(false);
        getWindow().getDecorView().postDelayed(() -> {
            refreshEinkScreen();
        }, 250L);
    }

    private void hideSyncAndActions()
    {
        dismissActionMenu();
        findViewById(ViewIds.toolbarActions).setVisibility(View.GONE);
        syncController.show();
    }

    /**
     * On, the override is removed and the system default applies; off, a brightness of zero turns
     * the hardware button backlight off.
     */
    protected final void setButtonBrightness(boolean on)
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.buttonBrightness = on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : 0.0f;
        getWindow().setAttributes(params);
    }

    private void refreshEinkScreen()
    {
        EInkVendors.isEInkActive(this);
    }

    /**
     * Passed to FrontLightController in onCreate as its callback; it restarts battery monitoring
     * and, with it, the keep-screen-on policy.
     */
    private void enableBatteryMonitoring()
    {
        setBatteryMonitoring(true);
    }

    /**
     * Both delayed callbacks re-evaluate the system bars once the panel show or hide started in
     * applyPanelState has had time to play.
     */
    private void onToolbarDelayedShow()
    {
        updateBarsForState();
    }

    private void onDelayedHide()
    {
        updateBarsForState();
    }

    /**
     * True only when the about screen handled back, meaning it was open and is now closed; the
     * action row and bars are then restored.
     */
    private boolean dismissActionMenu()
    {
        if(actionMenu == null || !actionMenu.handleBack())
            return false;
        hideSearchAndRefresh();
        return true;
    }

    /**
     * True only when the sync panel was open and hide closed it; the action row and bars are then
     * restored.
     */
    private boolean dismissSyncPanel()
    {
        if(syncController == null || !syncController.hide())
            return false;
        hideSearchAndRefresh();
        return true;
    }

    /**
     * Hides the action row and opens the about page; requires initToolbarActions to have created
     * actionMenu.
     */
    private void hideSearchField()
    {
        findViewById(ViewIds.toolbarActions).setVisibility(View.GONE);
        actionMenu.openAbout();
    }
	
    /**
     * Callback from the sync view: refreshes the sync icon and re-lays out the grid, whose
     * contents may have changed.
     */
    private void refreshSyncAndLayout()
    {
        updateSyncIndicator();
        layoutActionBar();
    }
	
    /**
     * Hands the text to UrlHelper.openUrl, so it is opened as a link rather than shown.
     */
    private void showMessage(String text)
    {
        UrlHelper.openUrl(this, text);
    }

    /**
     * Window setup while chrome is visible: status bar shown with theme-colored icons, view
     * margins applied on the next frame so they use the laid-out views, both spacers forced
     * visible, and the navigation bar shown with theme-colored icons.
     */
    private void applyReadingInsets()
    {
        Window window = getWindow();
        applyStatusBarStyle(true, true);

        View decorView = window.getDecorView();
        if(decorView != null)
            decorView.post(() -> applyInsetsToViewsNow());

        WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(window, window.getDecorView());
        applyInsetMargins(true);
        controls.setAppearanceLightNavigationBars(!ThemeManager.isNightMode(this));
        controls.show(WindowInsetsCompat.Type.navigationBars());
        controls.setSystemBarsBehavior(1);
    }

    /**
     * Does nothing before onCreate creates the sync view. The button is shown only while sync is
     * enabled, and the icon switches to the problem variant when syncing isn't possible.
     */
    private void updateSyncIndicator()
    {
        if(syncController == null)
            return;

        findViewById(ViewIds.syncButton).setVisibility(syncController.isSyncEnabled() ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(ViewIds.syncIcon)).setImageResource(
            !syncController.canSync() ? R$drawable.md_ic_sync_problem : R$drawable.md_ic_sync
        );
    }

    /**
     * True only when a resumed instance is still alive, reading was the last destination, the
     * reader has a book with an id other than -1, and the ids match; two unsaved books both with
     * id -1 therefore never match.
     */
    public static boolean isCurrentlyReading(Book book)
    {
        ReaderActivityBase instance = (ReaderActivityBase) sActiveInstance.get();
        if(instance == null || book == null)
            return false;
        if(LastDestination.getLastDestination(instance) != LastDestination.Destination.READING)
            return false;

        PageView readerView = instance.getReaderView();
        AbstractBook current = readerView != null ? readerView.getBook() : null;
        return current != null && current.getId() != -1L && current.getId() == book.getId();
    }

    /**
     * isShown is used, so a panel whose ancestor is hidden counts as not visible.
     */
    private boolean isBottomPanelVisible()
    {
        return isViewVisible(ViewIds.toolbar) || isSecondaryPanelVisible();
    }

    /**
     * hidePanel closes the side panel as a side effect; true means one was open, which ends back
     * handling and is also used to close it before a new intent.
     */
    private boolean hasBlockingPanel()
    {
        return panelController != null && panelController.hidePanel();
    }

    /**
     * Decides between reading and immersive window setup in updateBarsForState and whether the
     * page counts as covered.
     */
    public final boolean hasVisiblePanels()
    {
        return isBottomPanelVisible() || isExtraPanelVisible();
    }

    /**
     * For every tracked button: visible only if its action is available, tinted by its enabled
     * flag, selected only when its state is TRUE. The font group appears when either font action
     * is available and is enabled when either is enabled; the bookmark, sync and grid views are
     * refreshed afterwards.
     */
    private void refreshActionButtons()
    {
        Iterator iterator = actionButtons.iterator();
        while(iterator.hasNext())
        {
            ActionButton button = (ActionButton) iterator.next();
            button.view.setVisibility(actionRegistry.isAvailable(button.action) ? View.VISIBLE : View.GONE);
            boolean enabled = actionRegistry.isEnabled(button.action);
            MdLayoutUtils.applyEnabledTint(button.view, enabled);
            button.view.setSelected(actionRegistry.getState(button.action) == ToolbarVisibility.TRUE);
        }

        ViewGroup fontGroup = (ViewGroup) findViewById(ViewIds.fontSizeButton);
        boolean showFonts = actionRegistry.isAvailable("decreaseFont") || actionRegistry.isAvailable("increaseFont");
        boolean enableFonts = actionRegistry.isEnabled("decreaseFont") || actionRegistry.isEnabled("increaseFont");
        fontGroup.setVisibility(showFonts ? View.VISIBLE : View.GONE);
        MdLayoutUtils.applyEnabledTint(fontGroup, enableFonts);

        View einkButton = findViewById(ViewIds.einkRefreshButton);
        einkButton.setVisibility(EInkVendors.supportsRefreshControl() ? View.VISIBLE : View.GONE);
        updateBookmarkIcon();
        updateAddBookmarkState();
        updateSyncIndicator();
        layoutActionBar();
    }

    /**
     * Returns early in layouts without the action menu. Each of the three sections gets the same
     * treatment: full-width, wrap-height container with top gravity, padded title row, title text
     * size, and a grid laid out by MdLayoutUtils from the resource sizes.
     */
    private void layoutActionBar()
    {
        LinearLayout record = (LinearLayout) findViewById(ViewIds.actionMenuContent);
        if(record == null)
            return;
        record.setOrientation(LinearLayout.VERTICAL);

        int[] recordIds = {ViewIds.firstSection, ViewIds.secondSection, ViewIds.thirdSection};
        int[] resultIds = {ViewIds.firstSectionGrid, ViewIds.secondSectionGrid, ViewIds.thirdSectionGrid};
        int[] indices = {ViewIds.firstSectionTitle, ViewIds.secondSectionTitle, ViewIds.thirdSectionTitle};

        int columns = getResources().getInteger(IntRes.actionMenuColumns);
        int recordHeight = getResources().getDimensionPixelSize(DimenRes.menuItemHeight);
        int resultHeight = getResources().getDimensionPixelSize(DimenRes.menuItemLabelHeight);
        int margin = getResources().getDimensionPixelSize(DimenRes.menuItemMargin);
        int recordRadius = getResources().getDimensionPixelSize(DimenRes.menuItemRadius);
        int topPadding = getResources().getDimensionPixelSize(DimenRes.menuItemTopPadding);
        int sectionPadding = getResources().getDimensionPixelSize(MdDimens.menuSectionPadding);
        float recordTextSize = getResources().getDimension(DimenRes.menuItemTextSize);
        int screenMargin = getResources().getDimensionPixelSize(DimenRes.menuSideMargin);
        int recordPaddingH = getResources().getDimensionPixelSize(DimenRes.sectionPaddingHorizontal);
        int recordPaddingV = getResources().getDimensionPixelSize(DimenRes.sectionPaddingTop);
        float textSize = getResources().getDimension(DimenRes.sectionTitleTextSize);

        // The full display width is used, not the container's; with a 1080 px screen and a 16 px
        // side margin each grid is laid out for 1048 px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        for(int i = 0; i < recordIds.length; ++i)
        {
            LinearLayout container = (LinearLayout) findViewById(recordIds[i]);
            GridLayout grid = (GridLayout) findViewById(resultIds[i]);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.width = -1;
            params.height = -2;
            params.weight = 0.0f;
            params.gravity = 48;
            container.setLayoutParams(params);

            // Only the first child, the section's title row, gets horizontal and top padding; its
            // bottom padding is kept.
            View first = container.getChildAt(0);
            first.setPaddingRelative(
                recordPaddingH,
                recordPaddingV,
                recordPaddingH,
                first.getPaddingBottom()
            );

            TextView textView = (TextView) findViewById(indices[i]);
            textView.setTextSize(0, textSize);

            grid.setPaddingRelative(
                screenMargin,
                grid.getPaddingTop(),
                screenMargin,
                grid.getPaddingBottom()
            );

            MdLayoutUtils.layoutInGrid(
                grid,
                screenWidth - screenMargin * 2,
                recordRadius,
                margin,
                columns,
                recordHeight,
                resultHeight,
                topPadding,
                sectionPadding,
                recordTextSize
            );
        }

        // After the grids change, the header state is re-derived from the current menu visibility
        // and the scroll view is fitted between the toolbar and the navigation-bar spacer.
        record.requestLayout();
        updateNavigationState(isScrollPanelVisible());
        MdLayoutUtils.fitScrollViewToScreen(
            findViewById(ViewIds.toolbar),
            (NestedScrollView) findViewById(ViewIds.actionMenuScroll),
            findViewById(ViewIds.navigationBarBackground)
        );
    }

    /**
     * Tints the bookmarks-list button enabled only when the library returns a non-empty result for
     * the loaded book; without a book it is always disabled.
     */
    private void updateAddBookmarkState()
    {
        View addTab = findViewById(ViewIds.bookmarksButton);
        PageView pageView = getReaderView();
        Book book = pageView != null ? pageView.getBook() : null;
        boolean hasBookmarks = book != null
                && !LibraryClient.getInstance(this).listBookmarksForQuery(new BookmarkQuery(book, true, 1)).isEmpty();
        MdLayoutUtils.applyEnabledTint(addTab, hasBookmarks);
    }

    private void initPopupButton()
    {
        findViewById(ViewIds.fontSizeButton).setOnClickListener(v -> {
            togglePopupMenu(v);
        });
    }

    /**
     * A second tap on the font button while the popup is showing closes it.
     */
    private void togglePopupMenu(View anchor)
    {
        PopupWindow popup = popupWindow;
        if(popup != null && popup.isShowing())
            dismissPopup();
        else
            showPopupMenu(anchor);
    }

    /**
     * Measures the popup at its fixed width with unbounded height so its height is known before
     * showing. On a tablet with the menu expanded, if anchor bottom plus popup height plus 8 dp
     * passes the visible frame, the panels are collapsed and the popup is placed under the header
     * at the anchor's x.
     */
    private void showPopupMenu(View anchor)
    {
        View menu = getLayoutInflater().inflate(LayoutRes.fontSizePopup, null);
        MediaControls.applyMonochromeToTree(menu);
        MdTintHelper.trackViewTint(menu);

        float density = getResources().getDisplayMetrics().density;
        int popupWidth = getResources().getDimensionPixelSize(DimenRes.fontPopupWidth);
        menu.measure(
            View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        boolean flipped = false;
        int offsetX = 0;
        int offsetY = 0;
        if(isTabletLayout() && isScrollViewShown())
        {
            Rect visibleFrame = new Rect();
            int[] cords = new int[2];
            anchor.getWindowVisibleDisplayFrame(visibleFrame);
            anchor.getLocationOnScreen(cords);
            int padding = Math.round(density * 8.0f);
            int menuHeight = menu.getMeasuredHeight();
            // Example at density 2: anchor top 1500, anchor height 100, popup 400, padding 16
            // gives 2016; with a frame bottom of 1900 the popup is placed at an explicit position
            // instead of dropping down.
            int bottom = cords[1] + anchor.getHeight() + menuHeight + padding;
            // not enough room below the anchor: collapse the panels and place the popup under the header
            if(bottom > visibleFrame.bottom)
            {
                View header = findViewById(ViewIds.toolbarHeader);
                int[] anchorLoc = new int[2];
                int[] headerLoc = new int[2];
                anchor.getLocationInWindow(anchorLoc);
                header.getLocationInWindow(headerLoc);
                offsetX = anchorLoc[0];
                offsetY = headerLoc[1] + header.getHeight();
                resetPanelVisibility();
                flipped = true;
            }
        }

        // Not focusable and not outside-touchable with a transparent background: touches outside
        // are caught by the overlay installed below, which dismisses the popup.
        PopupWindow popup = new PopupWindow(menu, -2, -2, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(false);
        popup.setElevation(getResources().getDisplayMetrics().density * 8.0f);
        popup.setOnDismissListener(() -> onPopupDismissed(popup));

        View decreaseButton = menu.findViewById(ViewIds.decreaseFontButton);
        decreaseButton.setOnClickListener(v -> {
            onDecreaseFontClicked(menu, v);
        });

        View increaseButton = menu.findViewById(ViewIds.increaseFontButton);
        increaseButton.setOnClickListener(v -> {
            onIncreaseFontClicked(menu, v);
        });
        updateFontButtons(menu);

        // The overlay and field are set before showing is posted, so showPopupAt can detect
        // whether this popup is still the current one when the post runs.
        installTouchOverlay();
        popupWindow = popup;

        boolean showAtLocation = flipped;
        int finalOffsetX = offsetX;
        int finalOffsetY = offsetY;
        getWindow().getDecorView().post(() -> {
            showPopupAt(popup, showAtLocation, finalOffsetX, finalOffsetY, anchor, 0);
        });
    }

    /**
     * The identity check stops an older popup's late dismissal from clearing a newer one; the
     * overlay is removed in either case.
     */
    private void onPopupDismissed(PopupWindow popup)
    {
        if(popupWindow == popup)
            popupWindow = null;
        removeTouchOverlay();
    }

    /**
     * After each step the toolbar and the popup's own buttons are re-evaluated, so a button is
     * disabled as soon as its limit is reached.
     */
    private void onDecreaseFontClicked(View menu, View button)
    {
        actionRegistry.run("decreaseFont");
        refreshActionButtons();
        updateFontButtons(menu);
    }

    private void onIncreaseFontClicked(View menu, View button)
    {
        actionRegistry.run("increaseFont");
        refreshActionButtons();
        updateFontButtons(menu);
    }

    private void updateFontButtons(View menu)
    {
        setViewEnabledWithAlpha(
            menu.findViewById(ViewIds.decreaseFontButton),
            actionRegistry.isEnabled("decreaseFont")
        );
        setViewEnabledWithAlpha(
            menu.findViewById(ViewIds.increaseFontButton),
            actionRegistry.isEnabled("increaseFont")
        );
    }

    /**
     * Disabled views are dimmed to 35% alpha; enabled ones return to full opacity.
     */
    private static void setViewEnabledWithAlpha(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        MdTintHelper.setViewAlpha(view, enabled ? 1.0f : 0.35f);
    }

    /**
     * On tablets only the scroll view's own visibility flag counts, regardless of ancestors; on
     * phones it must actually be shown on screen.
     */
    private boolean isScrollPanelVisible()
    {
        View scrollView = findViewById(ViewIds.actionMenuScroll);
        return isTabletLayout() ? scrollView.getVisibility() == View.VISIBLE : scrollView.isShown();
    }

    private boolean isScrollViewShown()
    {
        return findViewById(ViewIds.actionMenuScroll).isShown();
    }

    /**
     * While the action menu is shown, the title shows the app name and the authors line is hidden;
     * otherwise the book's title and authors are shown, the authors only on phone layouts and only
     * when not empty.
     */
    private void updateTitleViews(Book book)
    {
        TextView titleView = (TextView) findViewById(ViewIds.titleText);
        TextView authorsView = (TextView) findViewById(ViewIds.authorsText);
        if(isScrollViewShown())
        {
            titleView.setText(MdLayoutUtils.getAppName(this));
            authorsView.setText("");
            authorsView.setVisibility(View.GONE);
            return;
        }

        String authors = book.authorsString(", ");
        titleView.setText(book.getTitle());
        authorsView.setText(authors);
        authorsView.setVisibility(authors != null && authors.length() != 0 && !isTabletLayout() ? View.VISIBLE : View.GONE);
    }

    /**
     * Used in onCreate before a book is known: an app-name title while the menu is shown,
     * otherwise empty.
     */
    private void resetTitleViews()
    {
        TextView titleView = (TextView) findViewById(ViewIds.titleText);
        TextView authorsView = (TextView) findViewById(ViewIds.authorsText);
        titleView.setText(isScrollViewShown() ? MdLayoutUtils.getAppName(this) : "");
        authorsView.setText("");
        authorsView.setVisibility(View.GONE);
    }

    /**
     * Compared by reference, so only the most recently set book object updates the titles.
     */
    private void refreshIfCurrentBook(Book book)
    {
        if(currentBook == book)
            updateTitleViews(book);
    }

    /**
     * Every touch or key press restarts the two- or five-minute countdown when one of those
     * presets is selected; otherwise nothing happens.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        applySleepTimerPreset();
    }

    /**
     * Visibility is captured before super and the relayout, which may change it. The first
     * matching case wins: fullscreen reapplies immersive UI and the side bar, an open side panel
     * is closed, visible chrome is restored in the form it had (expanded tablet menu, secondary
     * panel, or toolbar without animation), and no chrome reapplies immersive UI.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        boolean customPanelOpen = panelController != null && panelController.isPanelVisible();
        boolean wasFullscreen = fullscreenMode;
        boolean hadVisiblePanels = hasVisiblePanels();
        boolean hadScrollView = isScrollViewShown();
        super.onConfigurationChanged(configuration);
        layoutActionBar();

        if(wasFullscreen)
        {
            applySystemUi();
            updateNavigationBar();
        }
        else if(customPanelOpen)
        {
            panelController.hidePanel();
            applySystemUi();
        }
        else if(hadVisiblePanels)
        {
            if(isTabletLayout() && hadScrollView)
            {
                updateNavigationState(true);
                setPanelVisible(false);
            }
            else if(isSecondaryPanelVisible())
            {
                updateBarsForState();
            }
            else
            {
                requestBarUpdate(false);
            }
        }
        else
        {
            applySystemUi();
        }

        // The reader view then requests new insets, recomputes its layout and redraws for the new
        // configuration.
        PageView readerView = getReaderView();
        if(readerView != null)
        {
            ViewCompat.requestApplyInsets(readerView);
            readerView.onLayoutChanged();
            readerView.redrawPage();
        }
    }

    /**
     * Battery monitoring follows window focus, so losing focus also cancels the sleep countdown;
     * on regaining focus the bars are reapplied.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        setBatteryMonitoring(hasFocus);
        if(hasFocus)
            updateBarsForState();
    }

    /**
     * When the launch intent has the checked flag bit and names a book, and the library's recently
     * opened book at index 0 is a different book, the activity relaunches for that recent book and
     * finishes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        if((intent.getFlags() & 0x100000) != 0)
        {
            Book book = BookIntents.bookFromIntent(intent);
            if(book != null)
            {
                LibraryClient client = LibraryClient.getInstance(this);
                Book previous = client.getRecentlyOpenedBook(0);
                if(previous != null && !client.isSameBook(book, previous))
                    launchViewerFor(previous);
            }
        }
    }

    /**
     * Opens the viewer for the book with an added flag and no transition, then finishes so only
     * the new instance stays.
     */
    private void launchViewerFor(Book book)
    {
        Intent intent = ActivityRoute.VIEW.createIntent(this);
        BookIntents.putBookInIntent(intent, book);
        intent.addFlags(65536);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Search intents run the query directly and skip super; any other intent first closes an open
     * side panel.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if("android.intent.action.SEARCH".equals(intent.getAction()))
        {
            performSearch(intent.getStringExtra("query"));
            return;
        }

        hasBlockingPanel();
        super.onNewIntent(intent);
    }

    /**
     * Cancels the sleep countdown; the keep-screen-on flag itself is left as it was.
     */
    @Override
    protected void onStop()
    {
        cancelSleepTimer();
        super.onStop();
    }

    /**
     * The front light is told the activity left the foreground, and battery monitoring stops
     * inside the same null check.
     */
    @Override
    protected void onPause()
    {
        FrontLightController controller = eInkController;
        if(controller != null)
        {
            controller.setForeground(false);
            setBatteryMonitoring(false);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        outState.putString("reader.searchQuery", searchQuery);
        outState.putBoolean("reader.actionMenuExpanded", isScrollPanelVisible());
        super.onSaveInstanceState(outState);
    }

    /**
     * Records this instance and reading as the last destination, refreshes the buttons, applies
     * the vendor refresh when page turns have no animation, and sets brightness. The inset
     * listener is attached to the reader view, so getReaderView must not be null here; monitoring
     * and bars restart last.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        sActiveInstance = new WeakReference<>(this);
        LastDestination.saveReadingDestination(this);
        refreshActionButtons();

        if(PageTurningSettings.get(this).animation.getEnum() == AnimationType.none)
            EInkVendors.applyViwoodsRefresh();
        handleDisplayNavigation();
        getReaderView().setOnApplyWindowInsetsListener(this);
        FrontLightController controller = eInkController;
        if(controller != null)
            controller.setForeground(true);
        setBatteryMonitoring(true);
        updateBarsForState();
    }

    /**
     * The text-settings receiver is unregistered inside a try because unregistering one that isn't
     * registered throws; the exception is ignored.
     */
    @Override
    protected void onDestroy()
    {
        if(eInkController != null)
        {
            setBatteryMonitoring(false);
            eInkController.release();
        }

        if(sActiveInstance.get() == this)
            sActiveInstance = new WeakReference<>(null);

        sleepTimer.cancel();

        if(panelController != null)
            panelController.detach();

        if(syncController != null)
            syncController.unregisterReceiver();

        try {
            unregisterReceiver(textSettingsReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Immersive layout used when chrome is hidden: edge-to-edge drawing, spacers only for a custom
     * status bar, navigation bar shown with theme icons under custom chrome and hidden otherwise,
     * and the status bar shown only when the top inset is reserved. The reader container is then
     * placed below a pinned toolbar and kept clear of the navigation bar when that setting is on.
     */
    public void applySystemUi()
    {
        SettingsStore store = SettingsStore.get(this);
        Window window = getWindow();
        WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(window, window.getDecorView());
        WindowInsetsCompat insets = windowInsets();
        PageView pageView = getReaderView();
        applyInsetsToReader(insets, pageView);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        applyInsetMargins(false);

        if(isCustomChromeActive())
        {
            controls.setAppearanceLightNavigationBars(!ThemeManager.isNightMode(this));
            controls.show(WindowInsetsCompat.Type.navigationBars());
            // Before API 28, with low-profile mode on and no custom status bar, bit 1 is added to
            // the legacy visibility flags; applySystemBarsState clears the same bit when chrome
            // shows.
            if(Build.VERSION.SDK_INT < 28 && store.lowProfileMode.isEnabled() && !hasCustomStatusBar())
            {
                int visibility = window.getDecorView().getSystemUiVisibility();
                window.getDecorView().setSystemUiVisibility(visibility | 1);
            }
        }
        else
        {
            controls.setAppearanceLightNavigationBars(pageView.getStyle().isDarkBackground());
            controls.hide(WindowInsetsCompat.Type.navigationBars());
            controls.setSystemBarsBehavior(1);
        }

        applyStatusBarStyle(shouldReserveTopInset(), false);
        if(store.transparentStatusBar.isEnabled() && !store.keepToolbarVisible.isEnabled())
            controls.setAppearanceLightStatusBars(pageView.getStyle().isDarkBackground());
        else
            controls.setAppearanceLightStatusBars(!ThemeManager.isNightMode(this));

        View readerContainer = ViewFinder.require(this, ViewIds.readerContainer);
        if(readerContainer != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readerContainer.getLayoutParams();
            int top;
            int left = 0;
            int right = 0;
            int bottom = 0;
            int bottomInset = 0;
            if(store.keepToolbarVisible.isEnabled())
            {
                params.addRule(RelativeLayout.BELOW, ViewIds.toolbar);
                // A pinned toolbar puts the container below it, pulled up by the theme's toolbar
                // offset as a negative top margin.
                top = -MdThemeUtils.resolveDimensionAttr(this, MdThemeAttrs.toolbarOffset);
            }
            else
            {
                params.removeRule(RelativeLayout.BELOW);
                top = 0;
            }

            if(store.showNavigationBar.isEnabled() && insets != null)
            {
                // Example: navigation insets with bottom 48 and left and right 0 and no ABOVE rule
                // give margins (0, top, 0, 48), and the reader's anchor gets a bottom inset of 48.
                Insets nav = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
                bottomInset = nav.bottom;
                int[] rules = params.getRules();
                // Stays -1 if reading the rule fails, which counts the same as no ABOVE anchor.
                int rule = -1;
                try {
                    rule = rules[RelativeLayout.ABOVE];
                } catch (Throwable ignored) {}
                // the bottom margin is only needed when the container is not anchored above another view
                if(rule <= 0)
                    bottom = nav.bottom;
                left = nav.left;
                right = nav.right;
            }

            params.setMargins(left, top, right, bottom);
            // The reader view receives the navigation bottom inset even when no bottom margin was
            // applied.
            pageView.setAnchorView(readerContainer, bottomInset);
            readerContainer.setLayoutParams(params);
        }

        // With a pinned toolbar the toolbar and panel margins are updated now, since they stay on
        // screen.
        if(store.keepToolbarVisible.isEnabled())
            applyInsetsToViewsNow();
    }

    /**
     * Text insets come from the display cutout unless it is ignored, plus the status bar when the
     * top is reserved and the toolbar isn't pinned. With a pinned toolbar the top is zeroed:
     * cutout insets (0, 80, 0, 30) become (0, 0, 0, 30). Values ignore bar visibility, so they
     * stay stable as bars show and hide.
     */
    private void applyInsetsToReader(WindowInsetsCompat insets, PageView pageView)
    {
        if(insets == null || pageView == null)
            return;

        SettingsStore store = SettingsStore.get(this);
        boolean keepToolbar = store.keepToolbarVisible.isEnabled();
        int types = 0;
        if(!store.ignoreDisplayCutout.isEnabled())
            types = WindowInsetsCompat.Type.displayCutout();
        if(shouldReserveTopInset() && !keepToolbar)
            types |= WindowInsetsCompat.Type.statusBars();

        Insets extra = types != 0 ? insets.getInsetsIgnoringVisibility(types) : Insets.of(0, 0, 0, 0);
        if(keepToolbar)
        {
            pageView.setExtraTextInsets(Insets.of(extra.left, 0, extra.right, extra.bottom));
            return;
        }
        pageView.setExtraTextInsets(extra);
    }

    /**
     * Subclasses return true when they draw their own status bar, which makes the chrome spacers
     * always visible.
     */
    public boolean hasCustomStatusBar()
    {
        return false;
    }

    private void applyInsetsToViewsNow()
    {
        applyInsetsToViews(windowInsets());
    }

    /**
     * The toolbar, menu panel and footer get the left, top and right bar insets with no bottom
     * margin; the bottom area gets the left, right and bottom insets. Insets ignore visibility, so
     * the layout doesn't jump when the bars hide.
     */
    private void applyInsetsToViews(WindowInsetsCompat insets)
    {
        if(insets == null)
            return;

        Insets bars = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        int[] actionIds = {ViewIds.toolbar, MenuPanelIds.panel, ViewIds.footerRoot};
        for(int i = 0; i < actionIds.length; ++i)
        {
            View view = findViewById(actionIds[i]);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(bars.left, bars.top, bars.right, 0);
            view.setLayoutParams(params);
        }

        int bottomId = ViewIds.bottomArea;
        View bottomArea = ViewFinder.require(this, bottomId);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomArea.getLayoutParams();
        params.setMargins(bars.left, 0, bars.right, bars.bottom);
        bottomArea.setLayoutParams(params);
    }

    /**
     * force is true for reading mode. The bottom spacer is at least 2 px tall, transparent when
     * there is no navigation inset and primary-colored otherwise. The top spacer is hidden when
     * the status bar is transparent and not forced, or, forced or not, when there is no top inset.
     */
    private void applyInsetMargins(boolean force)
    {
        WindowInsetsCompat insets = windowInsets();
        if(insets == null)
            return;

        Insets bars = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        View bottomSpacer = ViewFinder.require(this, ViewIds.navigationBarBackground);
        if(!force && !hasCustomStatusBar())
        {
            bottomSpacer.setVisibility(View.GONE);
        }
        else
        {
            ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();
            params.height = Math.max(bars.bottom, 2);
            bottomSpacer.setLayoutParams(params);
            bottomSpacer.setBackgroundColor(bars.bottom == 0
                    ? Color.TRANSPARENT : MdThemeUtils.resolveColorAttr(this, android.R.attr.colorPrimary));
            bottomSpacer.setVisibility(View.VISIBLE);
        }

        View topSpacer = ViewFinder.require(this, ViewIds.statusBarBackground);
        SettingsStore store = SettingsStore.get(this);
        if(!force && store.transparentStatusBar.isEnabled() || bars.top == 0)
        {
            topSpacer.setVisibility(View.GONE);
            return;
        }

        ViewGroup.LayoutParams params = topSpacer.getLayoutParams();
        params.height = bars.top;
        topSpacer.setLayoutParams(params);
        topSpacer.setVisibility(View.VISIBLE);
    }

    /**
     * alwaysShow reserves the top; the notch mode reserves it only when the cutout isn't ignored
     * and the current cutout top is above zero; other modes, or insets not yet available, reserve
     * nothing.
     */
    final boolean shouldReserveTopInset()
    {
        SettingsStore store = SettingsStore.get(this);
        switch(store.statusBarMode())
        {
            case alwaysShow:
                return true;
            case showIfScreenHasNotchOnTop:
            {
                if(store.ignoreDisplayCutout.isEnabled())
                    return false;
                WindowInsetsCompat insets = windowInsets();
                if(insets == null)
                    return false;
                return insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top > 0;
            }
            default:
                return false;
        }
    }

    /**
     * Shows the chrome: collapsed header, the low-profile bit cleared on older APIs, the toolbar
     * shown (animated if asked), buttons refreshed, the subclass bottom bar, and the reading
     * window setup.
     */
    private void applySystemBarsState(boolean animate)
    {
        updateNavigationState(false);
        if(Build.VERSION.SDK_INT < 28 && SettingsStore.get(this).lowProfileMode.isEnabled())
        {
            Window window = getWindow();
            int visibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(visibility & ~1);
        }
        setActionBarVisible(true, animate);
        refreshActionButtons();
        setBottomBarVisible(animate);
        applyReadingInsets();
    }

    /**
     * Disabling only records the flags; enabling also hides the chrome and updates the landscape
     * side bar.
     */
    void setFullscreenMode(boolean enabled)
    {
        modeChanged = true;
        fullscreenMode = enabled;
        if(enabled)
        {
            scheduleBarUpdate(false);
            updateNavigationBar();
        }
    }

    /**
     * The side bar is shown only in fullscreen landscape, colored with a shade of the page's
     * average background, and the reader container is placed to its right. The old rule is removed
     * first, so repeated calls never stack rules.
     */
    private void updateNavigationBar()
    {
        View sideBar = findViewById(ViewIds.sideBar);
        View readerContainer = findViewById(ViewIds.readerContainer);
        if(sideBar == null || readerContainer == null)
            return;

        boolean landscape = fullscreenMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(landscape)
            sideBar.setBackgroundColor(ColorUtils.shade(ColorUtils.toColor(getReaderView().getStyle().averageBackgroundColor())));

        sideBar.setVisibility(landscape ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readerContainer.getLayoutParams();
        params.removeRule(RelativeLayout.RIGHT_OF);
        if(landscape)
            params.addRule(RelativeLayout.RIGHT_OF, ViewIds.sideBar);
        readerContainer.setLayoutParams(params);
        refreshReaderView();
    }

    /**
     * Posted so the redraw runs after the pending layout pass.
     */
    void refreshReaderView()
    {
        PageView readerView = getReaderView();
        if(readerView != null)
            readerView.post(() -> readerView.redrawPage());
    }

    /**
     * E-ink devices always use the device screen settings. Otherwise, with brightness adjustment
     * allowed, a non-negative stored level is applied to the reader, and a negative one falls back
     * to device settings; without a reader view nothing is applied. With adjustment off, device
     * settings are used.
     */
    protected void handleDisplayNavigation()
    {
        if(EinkFacade.usesEInkUpdates(this))
        {
            DeviceUtils.applyScreenSettings(this);
            return;
        }

        if(ReaderDisplaySettings.instanceFor(this).allowBrightnessAdjustment.isEnabled())
        {
            PageView pageView = getReaderView();
            if(pageView != null)
            {
                int position = pageView.getStyle().screenBrightnessLevel.getInt();
                if(position >= 0)
                {
                    pageView.setScreenBrightness(position, false);
                    return;
                }
                DeviceUtils.applyScreenSettings(this);
            }
            return;
        }
        DeviceUtils.applyScreenSettings(this);
    }

    /**
     * Hides the chrome: closes the popup, search, about and sync panels, then the flag goes to the
     * subclass panel and serves as the toolbar's animate flag, with the toolbar hidden only when
     * not pinned. When true the bars are re-evaluated after 300 ms; when false immediately and
     * again after 200 ms.
     */
    private void applyPanelState(boolean showMenu)
    {
        dismissPopup();
        closeSearchView();
        dismissActionMenu();
        dismissSyncPanel();
        setPanelVisible(showMenu);
        if(!SettingsStore.get(this).keepToolbarVisible.isEnabled())
            setActionBarVisible(false, showMenu);
        updateNavigationState(false);
        if(showMenu)
            new Handler(Looper.getMainLooper()).postDelayed(() -> onToolbarDelayedShow(), 300L);
        else
        {
            updateBarsForState();
            new Handler(Looper.getMainLooper()).postDelayed(() -> onDelayedHide(), 200L);
        }
    }

    private void applyThemeSetting(Boolean dark)
    {
        ThemeManager.setNightMode(this, dark);
    }

    /**
     * Runs on the UI thread through setKeepScreenOn. The front light follows the same state, and
     * the window flag is added or cleared to match.
     */
    private void applyKeepScreenOnFlag(boolean keepOn)
    {
        FrontLightController controller = eInkController;
        if(controller != null)
            controller.setEnabled(keepOn);
        Window window = getWindow();
        if(keepOn)
            window.addFlags(128);
        else
            window.clearFlags(128);
        WindowCompat.getInsetsController(window, window.getDecorView()).setSystemBarsBehavior(1);
    }

    /**
     * Thresholds are strictly greater: at 25% the above-25 mode turns keep-screen-on off, at 26%
     * on. The timer presets fall to default and are left unchanged here.
     */
    private final void applyBatteryPolicy(int level)
    {
        switch((SettingsStore.ToolbarMode) SettingsStore.get(this).keepScreenOn.getEnum())
        {
            case never:
                setKeepScreenOn(false);
                break;
            case always:
                setKeepScreenOn(true);
                break;
            case battery_above_25_percent:
                setKeepScreenOn(level > 25);
                break;
            case battery_above_50_percent:
                setKeepScreenOn(level > 50);
                break;
            default:
                break;
        }
    }

    /**
     * The header is compact only on tablets with the menu collapsed: hamburger icon, search and
     * bookmark buttons shown, menu scroll hidden. Otherwise the back arrow is shown, those buttons
     * hidden and the scroll set visible, which on phones is always the case. Titles are refreshed
     * when a book is set.
     */
    private void updateNavigationState(boolean actionMenuExpanded)
    {
        boolean tabletLayout = isTabletLayout();
        boolean compactHeader = tabletLayout && !actionMenuExpanded;
        View header = findViewById(ViewIds.toolbarHeader);
        header.setVisibility(View.VISIBLE);

        ImageView navBack = (ImageView) findViewById(ViewIds.navigationButton);
        navBack.setVisibility(View.VISIBLE);
        navBack.setImageResource(
            compactHeader ? org.zenvovel.reader.R$drawable.ic_reader_hamburger
                    : org.zenvovel.reader.R$drawable.ic_reader_arrow_back
        );
        navBack.setContentDescription(getString(
            compactHeader ? StringRes.menu : StringRes.back
        ));

        findViewById(ViewIds.searchButton).setVisibility(compactHeader ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.bookmarkButton).setVisibility(compactHeader ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.actionMenuScroll).setVisibility(tabletLayout && compactHeader ? View.GONE : View.VISIBLE);

        if(currentBook != null)
            updateTitleViews(currentBook);
    }

    /**
     * The request is handed to OrientationManager for this activity.
     */
    public final void showDialog(DialogRequest request)
    {
        OrientationManager.getInstance(this).setOrientation(this, request);
    }

    /**
     * Without a reader view or model nothing happens. Tablets try the side panel first; otherwise
     * the activity receives the serialized model inline when shorter than 65536 characters, or
     * only the model's path for longer data, so a 70,000-character model travels as a path. The
     * result comes back under request 25.
     */
    void openTableOfContents(TextModel textModel)
    {
        PageView widget = getReaderView();
        if(widget == null || textModel == null)
            return;

        boolean selectAll = widget.selectAllMatchingReferences();
        if(PanelController.isTabletLayout(getResources().getConfiguration()))
        {
            PageNavigationListener navigator = getPageNavigator();
            if(navigator != null)
            {
                scheduleBarUpdate(false);
                if(panelController.showToc(textModel, widget.getHighlights(textModel), selectAll, navigator))
                    return;
            }
        }

        Intent intent = ActivityRoute.TABLE_OF_CONTENTS.createIntent(this);
        BookIntents.putBookInIntent(intent, widget.getBook());
        intent.putExtra(String.valueOf(TocResult.Extra.reference), widget.getDimmingValue());
        String data = textModel.serialize();
        if(data.length() < 65536)
            intent.putExtra(String.valueOf(TocResult.Extra.data), data);
        else
            intent.putExtra(String.valueOf(TocResult.Extra.file_path), textModel.path);
        intent.putExtra(String.valueOf(TocResult.Extra.page_map), widget.getHighlights(textModel));
        intent.putExtra(String.valueOf(TocResult.Extra.select_all_matching_references), selectAll);
        startActivityForResult(intent, 25);
    }

    /**
     * Does nothing before onCreate creates the menu; otherwise it closes sync, hides the action
     * row and opens the what's-new page.
     */
    void resetActionMenu()
    {
        if(actionMenu != null)
        {
            dismissSyncPanel();
            findViewById(ViewIds.toolbarActions).setVisibility(View.GONE);
            actionMenu.openWhatsNew();
        }
    }

    /**
     * Margins are applied before showing, so the toolbar appears in its final position.
     */
    private void setActionBarVisible(boolean visible, boolean animate)
    {
        View container = ViewFinder.require(this, ViewIds.toolbar);
        if(visible)
            applyInsetsToViewsNow();
        if(animate)
        {
            if(visible)
                TransitionHelper.animateIn(container, false, null);
            else
                TransitionHelper.animateOut(container, true, null);
        }
        else
        {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignored in fullscreen or while a side panel is open; only tablets expand the menu, and
     * phones do nothing.
     */
    private void showBottomPanelIfNeeded()
    {
        if(fullscreenMode || panelController != null && panelController.isPanelVisible())
            return;
        if(isTabletLayout())
        {
            refreshActionButtons();
            updateNavigationState(true);
            setPanelVisible(false);
        }
    }

    /**
     * False when the field doesn't exist or is already hidden; otherwise it hides the field,
     * restores the action row and re-derives the header.
     */
    public boolean closeSearchView()
    {
        SearchView searchField = searchView;
        if(searchField == null || searchField.getVisibility() != View.VISIBLE)
            return false;
        searchField.clearFocus();
        searchField.setVisibility(View.GONE);
        findViewById(ViewIds.toolbarActions).setVisibility(View.VISIBLE);
        updateNavigationState(isScrollPanelVisible());
        return true;
    }

    /**
     * Closes the field when it is open, so true means it was showing and is now closed; back
     * handling relies on this.
     */
    public boolean isSearchShowing()
    {
        return searchView != null && searchView.getVisibility() == View.VISIBLE && closeSearchView();
    }

    /**
     * Shows the chrome first when nothing is visible, since the field sits in the toolbar.
     */
    public void startSearch()
    {
        if(searchView == null)
            return;
        if(!hasVisiblePanels())
            requestBarUpdate(true);
        showSearchField();
    }

    private void showSearchField()
    {
        SearchView searchField = searchView;
        if(searchField == null)
            return;
        findViewById(ViewIds.toolbarActions).setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
        searchField.setQuery(searchQuery, false);
        searchField.setIconified(false);
        searchField.requestFocus();
    }

    private boolean closeSearch()
    {
        return closeSearchView();
    }

    /**
     * Callback for the about and sync views: restores the action row, re-derives the header and
     * reapplies the bars.
     */
    private void hideSearchAndRefresh()
    {
        findViewById(ViewIds.toolbarActions).setVisibility(View.VISIBLE);
        updateNavigationState(isScrollPanelVisible());
        updateBarsForState();
    }

    private void updateBarsForState()
    {
        if(hasVisiblePanels())
            applyReadingInsets();
        else
            applySystemUi();
    }

    public boolean hasSearchView()
    {
        return searchView != null;
    }

    /**
     * Static setter used by the search listener and onCreate to store the query.
     */
    static void setSearchQueryState(ReaderActivityBase self, String query)
    {
        self.searchQuery = query;
    }

    @Override
    public boolean onSearchRequested()
    {
        startSearch();
        return true;
    }

    /**
     * Each step stops at the first handler: side panel, search field, sync panel, about screen,
     * expanded tablet menu, the back-key binding, and finally the default.
     */
    @Override
    protected boolean handleBackPressed()
    {
        if(hasBlockingPanel())
            return true;
        if(isSearchShowing())
            return true;
        SyncStatusView sync = syncController;
        if(sync != null && sync.hideAndRun())
            return true;
        AboutScreen menu = actionMenu;
        if(menu != null && menu.handleBack())
            return true;
        if(collapseTextPanelIfVisible())
            return true;
        // key code 4 is KEYCODE_BACK
        if(actionRegistry.run(KeyBindings.get(this).actionFor(4, false)))
            return true;
        return super.handleBackPressed();
    }

    protected boolean isModeChanged()
    {
        return modeChanged;
    }

    /**
     * True only when no mode change is pending, no extra or secondary panel or side panel is open,
     * and the menu scroll isn't shown on tablets, or on phones the toolbar is hidden or pinned,
     * since a pinned toolbar still counts as a clear page.
     */
    protected final boolean isPageClear()
    {
        if(!modeChanged && !isExtraPanelVisible() && !isSecondaryPanelVisible())
        {
            if((panelController == null || !panelController.isPanelVisible())
                    && (isTabletLayout()
                        ? !isScrollViewShown()
                        : !isBottomPanelVisible() || SettingsStore.get(this).keepToolbarVisible.isEnabled()))
                return true;
        }
        return false;
    }

    /**
     * Read from a boolean resource, unlike isTabletConfig, which asks PanelController about the
     * configuration; the two are used in different places.
     */
    private boolean isTabletLayout()
    {
        return getResources().getBoolean(MiscRes.themeRes);
    }

    public final boolean isTabletConfig()
    {
        return PanelController.isTabletLayout(getResources().getConfiguration());
    }

    private boolean isViewVisible(int viewId)
    {
        View view = findViewById(viewId);
        return view != null && view.isShown();
    }

    /**
     * On tablets with the menu shown this hides the chrome and consumes the event; otherwise
     * false.
     */
    private boolean collapseTextPanelIfVisible()
    {
        if(isTabletLayout() && isScrollViewShown())
        {
            scheduleBarUpdate(true);
            return true;
        }
        return false;
    }

    private boolean isSecondaryPanelVisible()
    {
        return isViewVisible(MenuPanelIds.panel) || isViewVisible(ViewIds.footerRoot);
    }

    /**
     * Used when the font popup moves under the header: collapses the header and hides the panel
     * and toolbar without animation.
     */
    private void resetPanelVisibility()
    {
        updateNavigationState(false);
        setPanelVisible(false);
        setActionBarVisible(false, false);
    }

    /**
     * Static wrappers that reach private members of an instance.
     */
    public static void applyThemeFromStatic(ReaderActivityBase activity, Boolean dark)
    {
        activity.applyThemeSetting(dark);
    }

    public static void showMessageFromStatic(ReaderActivityBase activity, String text)
    {
        activity.showMessage(text);
    }

    static void applyBatteryPolicyFromStatic(ReaderActivityBase activity, int level)
    {
        activity.applyBatteryPolicy(level);
    }

    /**
     * Static accessors used by the sleep-timer task to reach this instance's fields and methods.
     */
    static void setKeepScreenOnFromTimer(ReaderActivityBase self, boolean on)
    {
        self.setKeepScreenOn(on);
    }

    static TimerTask getSleepTimerTask(ReaderActivityBase self)
    {
        return self.sleepTimerTask;
    }

    static void setSleepTimerTask(ReaderActivityBase self, TimerTask task)
    {
        self.sleepTimerTask = task;
    }

    static Timer getSleepTimer(ReaderActivityBase self)
    {
        return self.sleepTimer;
    }

    static void refreshBottomBar(ReaderActivityBase self)
    {
        self.updateNavigationBar();
    }

    static boolean isFullscreenMode(ReaderActivityBase self)
    {
        return self.fullscreenMode;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While the forwarding overlay is visible, or a brightness gesture is in progress for
        // every event after its down, events go straight to the reader view and are consumed.
        View forwardOverlay = findViewById(ViewIds.touchForwardOverlay);
        PageView pageView = getReaderView();
        if(forwardOverlay != null && forwardOverlay.getVisibility() == View.VISIBLE
                || pageView != null && pageView.isBrightnessGestureActive() && ev.getActionMasked() != MotionEvent.ACTION_DOWN)
        {
            if(pageView != null)
            {
                // pass the event to the reader view in its own coordinates
                int[] location = new int[2];
                pageView.getLocationOnScreen(location);
                MotionEvent copy = MotionEvent.obtain(ev);
                // Moves the copy to screen coordinates minus the reader's screen position: rawX
                // 500 with the reader at screen x 100 becomes x 400. The copy is recycled even if
                // handling throws.
                copy.offsetLocation(ev.getRawX() - ev.getX() - location[0], ev.getRawY() - ev.getY() - location[1]);
                try
                {
                    pageView.handleGestureEvent(copy);
                }
                finally
                {
                    copy.recycle();
                }
            }
            return true;
        }

        // A touch-down inside the visible bottom area closes search, the about screen and sync,
        // collapses the header and hides the toolbar at once; when the top isn't reserved the
        // status bar and its spacer go too. The event is still dispatched below.
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            View bottomArea = findViewById(ViewIds.bottomArea);
            Rect bounds = new Rect();
            if(bottomArea != null
                    && bottomArea.getVisibility() == View.VISIBLE
                    && bottomArea.getGlobalVisibleRect(bounds)
                    && bounds.contains((int) ev.getRawX(), (int) ev.getRawY()))
            {
                closeSearchView();
                dismissActionMenu();
                if(syncController != null)
                    dismissSyncPanel();
                updateNavigationState(false);
                setActionBarVisible(false, false);
                if(!shouldReserveTopInset())
                {
                    applyStatusBarStyle(false, false);
                    ViewFinder.require(this, ViewIds.statusBarBackground).setVisibility(View.GONE);
                }
            }
        }

        try
        {
            return super.dispatchTouchEvent(ev);
        }
        catch(IllegalArgumentException e)
        {
            // a crash inside the system three-finger gesture detector is swallowed
            if(isThreeFingerSwipeCrash(e))
            {
                Log.w("MainActivity", "System three-finger gesture failed", e);
                return true;
            }
            throw e;
        }
    }

    /**
     * Matches on class and method name anywhere in the stack; any other IllegalArgumentException
     * is rethrown by dispatchTouchEvent.
     */
    static boolean isThreeFingerSwipeCrash(IllegalArgumentException error)
    {
        for(StackTraceElement element : error.getStackTrace())
        {
            if("android.view.ThreePointerSwipeDownGestureDetector".equals(element.getClassName()))
                if("onTouchEvent".equals(element.getMethodName()))
                    return true;
        }
        return false;
    }

    /**
     * Ignored in fullscreen or while a side panel is open. Animation is used only when forced and
     * the screen isn't e-ink, and the work is posted to the UI thread.
     */
    public final void requestBarUpdate(boolean force)
    {
        if(fullscreenMode || panelController != null && panelController.isPanelVisible())
            return;
        boolean instant = force && !EinkSettings.getInstance(this).eInkScreen.isEnabled();
        runOnUiThread(() -> applySystemBarsState(instant));
    }

    /**
     * Unlike requestBarUpdate there is no fullscreen guard. With force true on an e-ink screen the
     * flag becomes false, so nothing animates there.
     */
    public final void scheduleBarUpdate(boolean force)
    {
        boolean instant = force && !EinkSettings.getInstance(this).eInkScreen.isEnabled();
        runOnUiThread(() -> applyPanelState(instant));
    }

    /**
     * Hides the chrome and returns to the page; the name the reader views use for scheduleBarUpdate.
     */
    public final void scheduleChromeUpdate(boolean force)
    {
        scheduleBarUpdate(force);
    }

    /**
     * Shows the chrome over the page; the name the reader views use for requestBarUpdate.
     */
    public final void scheduleFullScreen(boolean force)
    {
        requestBarUpdate(force);
    }

    public final boolean isChromeVisible()
    {
        return hasVisiblePanels();
    }

    /**
     * A tap on the page closes the chrome only while something is shown over it.
     */
    public final boolean isGestureEnabled()
    {
        return !isPageClear();
    }

    /**
     * Lays the bars and panels out again after a view changed what it needs (read-aloud bar shown
     * or hidden).
     */
    public final void updateLayout()
    {
        updateBarsForState();
    }

    public final void setFullscreen(boolean enabled)
    {
        setFullscreenMode(enabled);
    }

    public final void refreshMenu()
    {
        refreshActionButtons();
    }

    public final void showBookmarkMenu(Bookmark bookmark)
    {
        showBookmarkActions(bookmark);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * Shows the bookmark text in a 10-second bar with an edit action and a delete that needs
     * confirmation, then hides the chrome.
     */
    public final void showBookmarkActions(Bookmark bookmark)
    {
        MessageBar snackbar = SnackbarHelper.createSnackbar(this);
        snackbar.setText(bookmark.getText());
        snackbar.setDuration(10000);
        snackbar.setAction(StringRes.editBookmark, () -> openBookmarkEditor(bookmark, snackbar));
        snackbar.setConfirmedAction(StringRes.deleteBookmark, StringRes.deleteBookmarkConfirm,
                () -> deleteBookmark(bookmark, snackbar));
        SnackbarHelper.applyStyle(this, snackbar);
        scheduleBarUpdate(true);
    }

    /**
     * Both handlers dismiss the bar once their work is started.
     */
    private void openBookmarkEditor(Bookmark bookmark, MessageBar snackbar)
    {
        Intent intent = ActivityRoute.EDIT_BOOKMARK.createIntent(this);
        BookIntents.putBookmarkInIntent(intent, bookmark);
        startActivity(intent);
        snackbar.dismiss();
    }

    private void deleteBookmark(Bookmark bookmark, MessageBar snackbar)
    {
        LibraryClient.getInstance(this).deleteBookmark(bookmark);
        snackbar.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode)
        {
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            // Returning from request 21 clears both mode flags, removes the side bar and reapplies
            // the immersive UI.
            case 21:
                modeChanged = false;
                fullscreenMode = false;
                updateNavigationBar();
                applySystemUi();
                break;
            case 26:
                // With result -1 and returned data, a permission is taken for the returned URI.
                if(resultCode == -1 && intent != null)
                    ImageUriHelper.takePermission(this, intent.getData());
                break;
        }
    }

    /**
     * Registered only on the reader view in onResume, so the target is cast to PageView. The same
     * insets feed the reader text, the view margins, the side panel (current system bars and
     * cutout) and the gesture zones; they are returned unconsumed.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View target, WindowInsets windowInsets)
    {
        if(windowInsets == null)
            return windowInsets;

        PageView readerView = (PageView) target;
        WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(windowInsets);

        applyInsetsToReader(insets, readerView);
        applyInsetsToViews(insets);

        if(panelController != null)
        {
            int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            panelController.setInsets(insets.getInsets(mask), shouldReserveTopInset(), isCustomChromeActive());
        }

        readerView.setSystemGestureInsets(insets.getInsets(WindowInsetsCompat.Type.systemGestures()));
        return windowInsets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The front light controller gets a callback that restarts battery monitoring.
        super.onCreate(savedInstanceState);
        ReaderActivityBase self = this;
        eInkController = FrontLightController.create(
            this,
            () -> self.enableBatteryMonitoring()
        );

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Rotation uses a jump cut instead of the usual rotation animation.
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        getWindow().setAttributes(params);

        // Restores the query and the expanded-menu flag when recreated; a fresh start uses an
        // empty query and a collapsed menu.
        boolean actionMenuExpanded = false;
        if(savedInstanceState != null)
        {
            setSearchQueryState(self, savedInstanceState.getString("reader.searchQuery", ""));
            actionMenuExpanded = savedInstanceState.getBoolean("reader.actionMenuExpanded", false);
        }

        ContentConfigStore configStore = ContentConfigStore.getInstance(this);
        configStore.loadGroup("Options");
        configStore.loadGroup("Style");
        configStore.loadGroup("LookNFeel");
        configStore.loadGroup("Fonts");
        configStore.loadGroup("Colors");
        configStore.loadGroup("Files");
		
        actionRegistry.register("library", new OpenLibraryAction(this));
        actionRegistry.register("shareBook", new ShareBookAction(this));
        actionRegistry.register("whatsnew", new AboutAction(this));
        actionRegistry.register("toc", new CurrentItemAction(this));
        actionRegistry.register("preferences", new PreferencesAction(this));
        actionRegistry.register("bookInfo", new BookInfoAction(this));
        actionRegistry.register("search", new SearchAction(this));
        // The panel controller is created before the toolbar is wired, and the toolbar before the
        // search view and titles, since later steps read views and state set up by earlier ones.
        panelController = new PanelController(this);
        initToolbarActions(actionMenuExpanded);
        initSearchView();
        resetTitleViews();

        // Registered here and unregistered in onDestroy.
        this.registerReceiver(textSettingsReceiver,
            new IntentFilter("org.zenvovel.reader.action.TEXT_SETTINGS_PANEL_READY"),
            4
        );
        UpdateChecker.check(this);
    }

    /**
     * Skipped when another popup has replaced this one or the activity is finishing; otherwise it
     * shows at the explicit window position or drops down under the anchor.
     */
    private void showPopupAt(PopupWindow popup, boolean useExplicitLocation, int x, int y, View anchor, int xOffset)
    {
        if(popupWindow != popup || isFinishing())
            return;
        if(useExplicitLocation)
            popup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
        else
            popup.showAsDropDown(anchor, xOffset, 0);
    }

    private void performAction(String actionKey, Object[] args, boolean refreshButtonsAfter, View button)
    {
        // Runs the action with the captured arguments; tracked buttons are refreshed only when
        // asked.
        actionRegistry.run(actionKey, args);
        if(refreshButtonsAfter)
            refreshActionButtons();
    }

    /**
     * Pairs a toolbar view with the action key used to look up its availability, enabled flag and
     * state.
     */
    private static final class ActionButton
    {
        final View view;
        final String action;

        ActionButton(View view, String action)
        {
            this.view = view;
            this.action = action;
        }
    }

    /**
     * Always unregisters first, ignoring the error when not registered, so the receiver is never
     * registered twice. Enabling registers it and restarts the timer preset; without a preset, the
     * reader's last battery level, if known, applies the policy at once. Disabling cancels the
     * countdown.
     */
    private void setBatteryMonitoring(boolean enabled)
    {
        try {
            unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        if(enabled)
        {
            this.registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"), 2);
            if(!applySleepTimerPreset())
            {
                PageView pageView = getReaderView();
                Integer batteryLevel = pageView != null ? pageView.getBatteryLevel() : null;
                if(batteryLevel != null)
                    applyBatteryPolicy(batteryLevel);
            }
        }
        else
        {
            cancelSleepTimer();
        }
    }

    /**
     * True for the timer presets after restarting their countdown; false leaves the battery-based
     * modes to the caller.
     */
    private final boolean applySleepTimerPreset()
    {
        switch((SettingsStore.ToolbarMode) SettingsStore.get(this).keepScreenOn.getEnum())
        {
            case two_minutes:
                scheduleSleep(2);
                return true;
            case five_minutes:
                scheduleSleep(5);
                return true;
            default:
                return false;
        }
    }

    /**
     * Under the timer lock any pending task is cancelled. A positive count keeps the screen on and
     * schedules expiry after that many minutes, for example five gives 300000 ms; zero only
     * cancels and leaves the flag as it is.
     */
    private final void scheduleSleep(int minutes)
    {
        synchronized(sleepTimer)
        {
            TimerTask task = sleepTimerTask;
            if(task != null)
            {
                task.cancel();
                sleepTimerTask = null;
            }

            if(minutes > 0)
            {
                setKeepScreenOn(true);
                sleepTimerTask = new TimerTask() {
                    // Runs on the UI thread under the same lock and acts only if it is still the
                    // current task, so a task replaced after firing does nothing.
                    private void expire() {
                        synchronized(getSleepTimer(ReaderActivityBase.this))
                        {
                            if(getSleepTimerTask(ReaderActivityBase.this) == this)
                            {
                                setSleepTimerTask(ReaderActivityBase.this, null);
                                setKeepScreenOnFromTimer(ReaderActivityBase.this, false);
                            }
                        }
                    }

                    @Override
                    public void run() {
                        ReaderActivityBase.this.runOnUiThread(() -> expire());
                    }
                };
                sleepTimer.schedule(sleepTimerTask, minutes * 60000);
            }
        }
    }

    private final void setKeepScreenOn(boolean keepOn)
    {
        // Posted to the UI thread because the battery receiver and the timer call this as well.
        runOnUiThread(() -> applyKeepScreenOnFlag(keepOn));
    }

    private final void cancelSleepTimer()
    {
        scheduleSleep(0);
    }

    /**
     * Subclass hooks. The reader view must not be null in onResume and applySystemUi, which use it
     * directly.
     */
    public abstract PageView getReaderView();
    public abstract boolean isExtraPanelVisible();
    protected abstract PageNavigationListener getPageNavigator();
    protected abstract BookmarkNavigator getBookmarkNavigator();
    protected abstract void setPanelVisible(boolean z);
    protected abstract void setBottomBarVisible(boolean z);
    protected abstract Bookmark getCurrentBookmark();
    protected abstract Bookmark createBookmarkFromPage();
    protected abstract void removeBookmark(Bookmark bookmark);
    protected abstract void performSearch(String query);

    /**
     * Receives the text-settings-ready broadcast registered in onCreate; only in fullscreen does
     * it re-lay out the side bar.
     */
    private final BroadcastReceiver textSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(isFullscreenMode(ReaderActivityBase.this))
                refreshBottomBar(ReaderActivityBase.this);
        }
    };
}
