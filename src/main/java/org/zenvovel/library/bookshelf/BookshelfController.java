/*
 * Runs the bookshelf screen's custom toolbar and its overlays: the menu panel, the shelf panel
 * container, the about screen and the sync view. Each overlay sits above a scrim, and while one is
 * open the four toolbar buttons are disabled; their saved enabled states come back when it closes.
 * bindToolbar creates the about screen, the sync view and the search view and wires every click,
 * so it has to run before those paths are used. A network catalog is connected or released as
 * settings and banners change. Its content and then its profile load asynchronously, and each
 * result is posted to the UI thread and dropped if the catalog was replaced or destroy ran.
 */
package org.zenvovel.library.bookshelf;

import app.update.AboutScreen;

import ui.DeviceConfig;
import ui.MediaControls;
import util.ViewFinder;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.common.UrlHelper;
import org.zenvovel.common.SearchSuggestionsAdapter;
import org.zenvovel.library.LibraryScanningService;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MdDimens;
import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdViewIds;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkFeed;
import org.zenvovel.sync.SyncStatusView;
import org.zenvovel.theme.ThemeManager;

import w5.VersionInfo;

import routes.ActivityRoute;

/**
 * Keeps no view references beyond the search view and the panels it creates. Every other view is
 * looked up by id in the activity on each call, so each BookshelfIds view used here must exist in
 * the activity's layout.
 */
public final class BookshelfController {
    private final Activity activity;
    /**
     * Gets the actions this class does not handle itself: banner buttons, search text and
     * submissions, sign-in requests, catalog resets and refreshes after a profile load.
     */
    private final ShelfListener listener;

    /**
     * Set by setupSearchView. The search methods that read it check for null so they are harmless
     * before bindToolbar.
     */
    private SearchView searchView;
    /**
     * Created in bindToolbar. Its handleBack and goBack results tell the back logic whether it
     * consumed the event.
     */
    private AboutScreen navigationPanel;
    /**
     * Stays null until ensureShelfPanel first needs it, because creating it inflates a ViewStub.
     */
    private SyncPanel shelfPanel;

    /**
     * Compared in connectCatalog so that an unchanged server URL keeps the existing connection
     * instead of reconnecting.
     */
    private String catalogUrl;
    /**
     * The live connection. Every async callback compares its captured catalog against this field
     * and ignores results when they differ.
     */
    private Catalog catalog;
    /**
     * Last loaded profile feed. Null means nothing is loaded yet, which hides the count badges and
     * tints the profile buttons as disabled.
     */
    private NetworkFeed catalogInfo;
    /**
     * Subscription returned by addProfileChangeListener. releaseCatalog closes it before the
     * catalog it belongs to.
     */
    private Catalog.ProfileSubscription catalogCallback;

    /**
     * In-flight guards for the profile request and the content request. Only callbacks for the
     * current catalog, a release or a reset clear them, which keeps duplicate requests from
     * starting.
     */
    private boolean profileLoading;
    private boolean catalogLoading;
    /**
     * Set once by destroy. Fetches, callbacks and delayed keyboard tasks check it and stop, so
     * nothing touches views afterwards.
     */
    private boolean destroyed;
    /**
     * True from the first lockButtons until restoreButtons. Saved states are captured only when it
     * is false, so a second lock never overwrites them with already-disabled values.
     */
    private boolean viewsDisabled;
    /**
     * External lock from setInputLocked. While it is set, restoreButtons locks again instead of
     * restoring.
     */
    private boolean inputLocked;
    /**
     * While a banner shows, updateCatalogSection hides the catalog section and releases the
     * catalog.
     */
    private boolean bannerVisible;
    /**
     * Never reset, so the keyboard auto-shows only on the first openSearch in this controller's
     * lifetime.
     */
    private boolean keyboardAutoShown;

    /**
     * A negative value makes startIntentSafely use startActivity, so no result comes back.
     */
    private final int requestCode;
    private SyncStatusView syncController;
    /**
     * Generation counter for delayed keyboard tasks. hideKeyboard and each auto-show bump it, and
     * a pending task carrying an older id returns without acting.
     */
    private int searchRequestId;

    /**
     * Order matters: index 3 is the only button lockButtons(true) may leave enabled, and
     * savedEnabledStates uses the same indices.
     */
    private static final int[] buttonIds = {
        BookshelfIds.toolbarPrimaryButton,
        BookshelfIds.toolbarSecondaryButton,
        BookshelfIds.toolbarTertiaryButton,
        BookshelfIds.toolbarTrailingButton
    };

    /**
     * One saved enabled flag per entry of buttonIds, at the same index.
     */
    private final boolean[] savedEnabledStates = new boolean[buttonIds.length];

    /**
     * Only stores its arguments; no view is touched until bindToolbar.
     */
    public BookshelfController(Activity activity, ShelfListener listener, int requestCode) {
        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    /**
     * When syncing is not possible yet this starts authorization instead of opening the sync view.
     * syncController exists here because bindToolbar creates it before registering this handler.
     */
    private void onSyncClicked(View view) {
        if (!syncController.canSync()) {
            syncController.startAuthorization();
        } else {
            showSyncPanel();
        }
    }

    /**
     * Example: requestCode 0 starts the activity for a result, while -1 starts it plainly.
     */
    private void startIntentSafely(Intent intent) {
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the catalog activity with no relation and the sign-in flag set.
     */
    private void onSignInClicked(View view) {
        openReadinoCatalog(null, true);
    }

    /**
     * Closes the search field first so it and its keyboard are not left over the menu. Then the
     * menu panel's current visibility decides between hiding it and showing it.
     */
    private void handleMenuAction() {
        closeSearchView();

        if (activity.findViewById(BookshelfIds.menuPanel).getVisibility() == View.VISIBLE) {
            hideCatalogPanel();
        } else {
            showCatalogPanel();
        }
    }

    private void onHomeClicked(View view) {
        openHomeCatalog();
    }

    /**
     * Reads the shared dimensions once, lays out each menu grid at the same width, fits the menu's
     * scroll view to the content root and finally lets an existing shelf panel refresh. It runs
     * again whenever a visibility change can alter the menu's content.
     */
    private void updateLayoutSizes() {
        int pageMargin = activity.getResources().getDimensionPixelSize(BookshelfDimens.pageMargin);
        int columnSpacing = activity.getResources().getDimensionPixelSize(BookshelfDimens.columnSpacing);
        int minTapSize = activity.getResources().getDimensionPixelSize(BookshelfDimens.minTapSize);
        int gridMargin = activity.getResources().getDimensionPixelSize(BookshelfDimens.gridMargin);
        int gapSmall = activity.getResources().getDimensionPixelSize(BookshelfDimens.gapSmall);
        int gapTiny = activity.getResources().getDimensionPixelSize(BookshelfDimens.gapTiny);
        int chipPadding = activity.getResources().getDimensionPixelSize(MdDimens.chipPadding);
        float chipRadius = activity.getResources().getDimension(BookshelfDimens.chipRadius);

        // Screen width minus the page margin on both sides; for example 1080 px with a 16 px
        // margin gives a 1048 px grid width.
        int gridWidth = activity.getResources().getDisplayMetrics().widthPixels - pageMargin * 2;
        int[] gridIds = {
            BookshelfIds.mainGrid,
            BookshelfIds.libraryGrid,
            BookshelfIds.signedOutGrid,
            BookshelfIds.signedInGrid,
            BookshelfIds.catalogGrid,
            BookshelfIds.settingsGrid
        };
        // Each id must refer to a GridLayout, because the view is cast before layout.
        for (int gridId : gridIds) {
            org.zenvovel.md.MdLayoutUtils.layoutInGrid(
                (GridLayout) activity.findViewById(gridId),
                gridWidth,
                minTapSize,
                gridMargin,
                Integer.MAX_VALUE,
                columnSpacing,
                gapSmall,
                gapTiny,
                chipPadding,
                chipRadius
            );
        }

        // Runs after all the grids are laid out on every call.
        org.zenvovel.md.MdLayoutUtils.fitScrollViewToScreen(
            activity.findViewById(BookshelfIds.menuPanel),
            (NestedScrollView) activity.findViewById(BookshelfIds.menuScroll),
            activity.findViewById(BookshelfIds.contentRoot)
        );
        // The shelf panel is refreshed only once it has been created; before that there is nothing
        // to update.
        if (shelfPanel != null) {
            shelfPanel.refreshIfVisible();
        }
    }

    private void onHomeCardClicked(View view) {
        openHomeCatalog();
    }

    /**
     * Checks only the most recently opened book (index 0). The button is tinted enabled when that
     * book exists and has at least one file, and disabled when there is no recent book or its file
     * list is empty. Its visibility is never changed.
     */
    private void updateSavedBooksVisibility() {
        boolean hasSavedBooks = false;

        View savedBooksView = activity.findViewById(BookshelfIds.continueReadingButton);
        AbstractBook savedBook = LibraryClient.getInstance(activity).getRecentlyOpenedBook(0);
        if (savedBook != null) {
            hasSavedBooks = !savedBook.files(activity).isEmpty();
        }
        org.zenvovel.md.MdLayoutUtils.applyEnabledTint(savedBooksView, hasSavedBooks);
    }

    private void onSavedBooksClicked(View view) {
        // Uses the same relation as the footer entry below, so both open the same saved-books
        // listing.
        openReadinoCatalog("https://readino.com/opds/rel/saved-books", false);
    }

    private void onSavedBooksFooterClicked(View view) {
        openReadinoCatalog("https://readino.com/opds/rel/saved-books", false);
    }

    /**
     * Opens the catalog activity at the shelf relation without starting sign-in.
     */
    private void onShelfSpecClicked(View view) {
        openReadinoCatalog("http://opds-spec.org/shelf", false);
    }

    private void onCatalogResetClicked(View view) {
        resetCatalogConnection();
    }

    /**
     * Starts from the resource defaults, then takes overrides from the first supported catalogue
     * entry only. A non-empty title replaces the header title, and a root link with a non-empty
     * title replaces the home label. Example: if the first entry is unsupported and the second is
     * supported with an empty title, the header keeps the default and only that entry's root link
     * can change the label.
     */
    private void updateHeaderTexts() {
        CharSequence headerTitle = activity.getText(ResourceIds.readinoTitle);
        CharSequence savedBooksTitle = activity.getText(ResourceIds.readinoHome);

        CatalogConfig manager = CatalogueManager.getConfig(activity);
        for (CatalogInfo catalogInfo : manager.catalogues) {
            if (!CatalogSelection.isSupportedEntry(catalogInfo)) {
                continue;
            }

            if (!TextUtils.isEmpty(catalogInfo.title)) {
                headerTitle = catalogInfo.title;
            }

            CatalogInfo.CatalogLink rootLink = catalogInfo.findRootLink();
            if (rootLink != null && !TextUtils.isEmpty(rootLink.title)) {
                savedBooksTitle = rootLink.title;
            }
            // Stops at the first supported entry, so later entries never override it.
            break;
        }

        TextView headerView = (TextView) ViewFinder.find(activity, BookshelfIds.readinoTitle);
        headerView.setText(headerTitle);
        // The home button and the home card get the same label, as content description on the
        // clickable view and as text on its label view.
        setLabelPair(BookshelfIds.homeButton, BookshelfIds.homeButtonLabel, savedBooksTitle);
        setLabelPair(BookshelfIds.homeCard, BookshelfIds.homeCardLabel, savedBooksTitle);
    }

    /**
     * Banner primary button: closes the menu before handing the action to the listener.
     */
    private void onPrimaryActionClicked(View view) {
        hideCatalogPanel();
        listener.onSelectAction();
    }

    /**
     * Redraws the profile views without telling the listener.
     */
    private void refreshCatalogView() {
        updateCatalogState(false);
    }

    private void onHideAllClicked(View view) {
        hideAllPanels();
    }

    /**
     * Derives the signed-in state from the catalog and the count from the profile, using 0 when no
     * profile is loaded. Example: with catalogInfo null, both badges hide, their descriptions fall
     * back to the sign-in-required text, and the four profile buttons are tinted disabled. The
     * listener hears about it only when notifyListener is true, which comes from a profile-change
     * callback.
     */
    private void updateCatalogState(boolean notifyListener) {
        boolean signedIn = catalog != null && catalog.isSignedIn();
        int itemCount = catalogInfo != null ? catalogInfo.getCount() : 0;
        String countText = activity.getString(ResourceIds.profileBooksCount, itemCount);

        setCountBadge(BookshelfIds.savedBooksButton, BookshelfIds.savedBooksBadge, catalogInfo != null, itemCount, countText);
        setCountBadge(BookshelfIds.savedBooksFooter, BookshelfIds.savedBooksFooterBadge, catalogInfo != null, itemCount, countText);

        TextView titleView = (TextView) ViewFinder.find(activity, BookshelfIds.profileTitle);
        CharSequence catalogTitle = catalogInfo != null ? catalogInfo.getTitle() : "";
        // An empty or missing profile title falls back to the default resource text.
        titleView.setText(TextUtils.isEmpty(catalogTitle) ? activity.getText(ResourceIds.profileTitleDefault) : catalogTitle);

        // Exactly one of the two grids is visible, chosen by the signed-in state.
        activity.findViewById(BookshelfIds.signedOutGrid).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        activity.findViewById(BookshelfIds.signedInGrid).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // These calls only tint the views enabled or disabled; the views stay visible either way.
        setViewVisibility(BookshelfIds.signInButton, catalogInfo != null);
        setViewVisibility(BookshelfIds.savedBooksButton, catalogInfo != null);
        setViewVisibility(BookshelfIds.savedBooksFooter, catalogInfo != null);
        setViewVisibility(BookshelfIds.shelfButton, catalogInfo != null);

        if (notifyListener) {
            listener.onRefreshRequested();
        }
    }

    private void onFooterActionClicked(View view) {
        hideCatalogPanel();
        listener.onFooterAction();
    }

    /**
     * Puts the text on the clickable view as its content description and on the label view as
     * visible text.
     */
    private void setLabelPair(int labelViewId, int textViewId, CharSequence text) {
        activity.findViewById(labelViewId).setContentDescription(text);
        ((TextView) ViewFinder.find(activity, textViewId)).setText(text);
    }

    private void onBrowseClicked(View view) {
        hideCatalogPanel();
        listener.onBrowse();
    }

    /**
     * Always writes the count, but shows the badge only when visible is true and count is above 0,
     * so a count of 0 stays hidden even with a profile loaded. When visible is false, the label's
     * description becomes the sign-in-required text.
     */
    private void setCountBadge(int labelViewId, int badgeViewId, boolean visible, int count, String description) {
        TextView badgeView = (TextView) ViewFinder.find(activity, badgeViewId);
        badgeView.setText(Integer.toString(count));
        badgeView.setVisibility(visible && count > 0 ? View.VISIBLE : View.GONE);
        activity.findViewById(labelViewId).setContentDescription(
            visible ? description : activity.getText(ResourceIds.signInRequired)
        );
    }

    /**
     * finishAffinity also finishes the activities below this one in the task that share its
     * affinity.
     */
    private void onExitClicked(View view) {
        hideCatalogPanel();
        activity.finishAffinity();
    }

    /**
     * Does nothing before bindToolbar creates the sync view. Otherwise the button shows only when
     * sync is enabled, and the icon switches to the problem variant when syncing is not possible.
     */
    private void updateSyncIndicator() {
        if (syncController == null) {
            return;
        }

        activity.findViewById(BookshelfIds.syncButton)
            .setVisibility(syncController.isSyncEnabled() ? View.VISIBLE : View.GONE);

        ImageView syncIcon = (ImageView) activity.findViewById(BookshelfIds.syncIcon);
        syncIcon.setImageResource(
            !syncController.canSync()
                ? org.zenvovel.md.R$drawable.md_ic_sync_problem
                : org.zenvovel.md.R$drawable.md_ic_sync
        );
    }

    /**
     * CLEAR_TOP reuses an existing instance in the task and closes the activities above it instead
     * of stacking a new copy.
     */
    private void onViewButtonClicked(View view) {
        hideCatalogPanel();
        activity.startActivity(
            ActivityRoute.VIEW.createIntent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    private void onLibraryButtonClicked(View view) {
        hideCatalogPanel();
        activity.startActivity(
            ActivityRoute.LIBRARY.createIntent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    private void onPickFileClicked(View view) {
        launchFilePicker();
    }

    /**
     * A toast appears only for the AlreadyRunning result; every other result stays silent.
     */
    private void onScanClicked(View view) {
        hideCatalogPanel();
        if (LibraryScanningService.startScanWithProgress(activity) == LibraryScanningService.ScanResult.AlreadyRunning) {
            MediaControls.makeText(activity, ResourceIds.scanAlreadyRunning, Toast.LENGTH_SHORT).show();
        }
    }

    private void onShowPanelClicked(View view) {
        showShelfPanel();
    }

    private void onDismissClicked(View view) {
        tryDismissCatalogPanel();
    }

    /**
     * Profile-change path, run on the UI thread. It drops the old profile, and when notifying it
     * also clears profileLoading so a new request can start even while an older one is in flight.
     * Without notify, an in-flight request blocks the refetch.
     */
    private void applyCatalogResult(boolean notifyListener) {
        if (destroyed) {
            return;
        }

        catalogInfo = null;
        if (notifyListener) {
            profileLoading = false;
        }

        fetchCatalog(notifyListener);
    }

    /**
     * The profile-change listener is not known to run on the UI thread, so the work is posted
     * there.
     */
    private void postCatalogReady(boolean notifyListener) {
        activity.runOnUiThread(() -> applyCatalogResult(notifyListener));
    }

    /**
     * Returns true only when the about screen consumed the back, and in that case also removes the
     * scrim and restores the toolbar buttons.
     */
    private boolean tryDismissSyncPanel() {
        if (navigationPanel != null && navigationPanel.handleBack()) {
            hideSyncBar();
            restoreButtons();
            return true;
        }
        return false;
    }

    /**
     * Setting the package limits the action to this app. The section extra selects either shelves
     * or catalogues.
     */
    private void openLibraryPrefs(String section) {
        startIntentSafely(
            new Intent("android.fbreader.action.LIBRARY_PREFERENCES").setPackage(activity.getPackageName())
                .putExtra("org.zenvovel.prefs.LIBRARY_SECTION", section)
        );
    }

    /**
     * SINGLE_TOP with CLEAR_TOP delivers the intent to an existing instance on top instead of
     * creating another. The relation is added only when non-empty and the sign-in flag only when
     * requested.
     */
    private void openReadinoCatalog(String relation, boolean startSignIn) {
        hideCatalogPanel();

        Intent intent = new Intent(activity, LibraryActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("readino.open.catalog", true);

        if (!TextUtils.isEmpty(relation)) {
            intent.putExtra("readino.profile.relation", relation);
        }

        if (startSignIn) {
            intent.putExtra("readino.sign.in", true);
        }

        // Carries over the internal-entry marker of the intent that started this activity, or
        // clears it when that intent lacks it.
        activity.startActivity(
            NavigationIntents.isInternalEntry(activity.getIntent())
                ? NavigationIntents.markInternalEntry(intent)
                : NavigationIntents.clearInternalEntry(intent)
        );
    }

    /**
     * Closes the subscription before the catalog, then clears every catalog field. With catalog
     * null, the identity checks in late callbacks fail, so their results are ignored.
     */
    private void releaseCatalog() {
        if (catalogCallback != null) {
            catalogCallback.close();
            catalogCallback = null;
        }
        if (catalog != null) {
            catalog.close();
            catalog = null;
        }
        catalogUrl = null;
        catalogInfo = null;
        catalogLoading = false;
        profileLoading = false;
    }

    /**
     * Same launch as the catalog-opening method, but with the home extra instead of a relation or
     * sign-in.
     */
    private void openHomeCatalog() {
        hideCatalogPanel();
        Intent intent = new Intent(activity, LibraryActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("readino.open.catalog", true)
            .putExtra("readino.open.home", true);

        activity.startActivity(
            NavigationIntents.isInternalEntry(activity.getIntent())
                ? NavigationIntents.markInternalEntry(intent)
                : NavigationIntents.clearInternalEntry(intent)
        );
    }

    /**
     * Returns true only when the shelf panel actually hid something, and then also removes the
     * scrim and restores the buttons.
     */
    private boolean tryDismissShelfPanel() {
        if (shelfPanel != null && shelfPanel.hidePanel()) {
            hideSyncBar();
            restoreButtons();
            return true;
        }
        return false;
    }

    /**
     * Same pattern for the sync view: scrim and buttons change only when hide reports that it hid
     * the view.
     */
    private boolean tryDismissSyncController() {
        if (syncController != null && syncController.hide()) {
            hideSyncBar();
            restoreButtons();
            return true;
        }
        return false;
    }

    /**
     * Refetch that never notifies the listener.
     */
    private void refreshCatalog() {
        fetchCatalog(false);
    }

    /**
     * Loads in two stages. If the catalog's content is not loaded, it requests more content and
     * returns, and a successful load re-enters this method. On that second pass, or when content
     * was already loaded, it requests the profile and stores the result. Example: for a new
     * catalog, the first call sets catalogLoading; onSuccess clears it and calls back in, which
     * then sets profileLoading and finally calls updateCatalogState.
     */
    private void fetchCatalog(boolean notifyListener) {
        // Captured so that the callbacks can tell whether the field still holds the same catalog
        // when they complete.
        Catalog requestedCatalog = catalog;
        if (requestedCatalog == null || destroyed) {
            return;
        }

        if (!requestedCatalog.isContentLoaded()) {
            // A load is already running, and its success path will re-enter, so nothing else is
            // needed here.
            if (catalogLoading) {
                return;
            }
            catalogLoading = true;
            // The callbacks may run off the UI thread, so each one posts its work to it.
            requestedCatalog.requestMoreContent(new Catalog.Callback() {
                private void clearLoading() {
                    if (catalog == requestedCatalog) {
                        catalogLoading = false;
                    }
                }

                // Clears the flag only for the catalog it loaded. The re-entry passes the notify
                // flag on and is skipped after destroy or when the catalog was replaced.
                private void finishLoad(Catalog completedCatalog, boolean shouldNotify) {
                    if (catalog == completedCatalog) {
                        catalogLoading = false;
                    }
                    if (!destroyed && catalog == completedCatalog) {
                        fetchCatalog(shouldNotify);
                    }
                }

                @Override
                public void onSuccess() {
                    activity.runOnUiThread(() -> finishLoad(requestedCatalog, notifyListener));
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    // Failure only clears the flag; nothing retries until the next fetch call.
                    activity.runOnUiThread(this::clearLoading);
                }
            });
            return;
        }

        // Stops here when a profile request is already in flight.
        if (profileLoading) {
            return;
        }

        profileLoading = true;
        requestedCatalog.requestProfile(new Catalog.ProfileListener() {
            private void clearProfileLoading() {
                if (catalog == requestedCatalog) {
                    profileLoading = false;
                }
            }

            // Drops the profile after destroy or when the catalog changed, so a stale feed never
            // overwrites the current one.
            private void applyProfile(Catalog completedCatalog, NetworkFeed profile, boolean shouldNotify) {
                if (catalog == completedCatalog) {
                    profileLoading = false;
                }
                if (!destroyed && catalog == completedCatalog) {
                    catalogInfo = profile;
                    updateCatalogState(shouldNotify);
                }
            }

            @Override
            public void onProfileLoaded(NetworkFeed feed) {
                activity.runOnUiThread(() -> applyProfile(requestedCatalog, feed, notifyListener));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                // On failure the previous catalogInfo is kept; only the loading flag is cleared.
                activity.runOnUiThread(this::clearProfileLoading);
            }
        });
    }

    /**
     * Returns when destroyed, when hideKeyboard or a newer request has changed the id, or when the
     * search view is hidden. Otherwise it drops focus and hides the keyboard first, then after 100
     * ms focuses again and asks to show the keyboard.
     */
    private void scheduleKeyboardShow(SearchView searchInput, int requestId) {
        if (destroyed || requestId != searchRequestId || searchInput.getVisibility() != View.VISIBLE) {
            return;
        }

        InputMethodManager inputManager =
            (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and without the service there is nothing to do.
        if (inputManager == null) {
            return;
        }

        searchInput.clearFocus();
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.postDelayed(
            () -> focusSearchAndShowKeyboard(requestId, searchInput, inputManager),
            100
        );
    }

    /**
     * Calls goBack, which can itself navigate; the result tells handleBack whether the about
     * screen consumed the back.
     */
    private boolean isNavigationActive() {
        return navigationPanel != null && navigationPanel.goBack();
    }

    private void showKeyboardFor(SearchView searchInput, int requestId) {
        scheduleKeyboardShow(searchInput, requestId);
    }

    /**
     * When the shelf panel container was visible, it hides it and reopens the menu panel, so back
     * from shelves returns to the menu. Otherwise it returns false and leaves the menu alone.
     */
    private boolean tryDismissCatalogPanel() {
        if (!hideSearchPanel()) {
            return false;
        }

        showCatalogPanel();
        return true;
    }

    /**
     * Repeats the stale check, because at least 100 ms have passed since scheduling.
     */
    private void focusSearchAndShowKeyboard(
        int requestId,
        SearchView searchInput,
        InputMethodManager inputManager
    ) {
        View focusTarget = searchInput;
        if (destroyed || requestId != searchRequestId || searchInput.getVisibility() != View.VISIBLE) {
            return;
        }

        // Focus goes to the inner text field when it is found, since that field receives the
        // typing; otherwise it goes to the SearchView itself.
        SearchView.SearchAutoComplete textInput = (SearchView.SearchAutoComplete)
            ViewFinder.find(searchInput, androidx.appcompat.R.id.search_src_text);
        if (textInput != null) {
            focusTarget = textInput;
        }

        focusTarget.requestFocus();
        inputManager.showSoftInput(focusTarget, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Callback given to the shelf panel so that sync and layout are refreshed after its content
     * changes.
     */
    private void refreshAfterPanelChange() {
        updateSyncIndicator();
        updateLayoutSizes();
    }

    private void onMenuClicked(View view) {
        handleMenuAction();
    }

    /**
     * Only tints the view enabled or disabled; its visibility is unchanged.
     */
    private void setViewVisibility(int viewId, boolean enabled) {
        org.zenvovel.md.MdLayoutUtils.applyEnabledTint(activity.findViewById(viewId), enabled);
    }

    private void onDoneClicked(View view) {
        hideCatalogPanel();
    }

    private void onShelvesClicked(View view) {
        openLibraryPrefs("shelves");
    }

    /**
     * The stub is inflated only on the first call, guarded by the null check. After inflation a
     * ViewStub leaves the hierarchy, so its id cannot be found again.
     */
    private SyncPanel ensureShelfPanel() {
        if (shelfPanel == null) {
            ((ViewStub) activity.findViewById(BookshelfIds.shelfPanelStub)).inflate();
            shelfPanel = new SyncPanel(
                activity,
                this::showShelfPanel,
                this::hideAllPanels,
                this::refreshAfterPanelChange,
                activity.findViewById(BookshelfIds.contentRoot)
            );
        }
        return shelfPanel;
    }

    private void onCataloguesClicked(View view) {
        openLibraryPrefs("catalogues");
    }

    private void onShelfListClicked(View view) {
        showShelfList();
    }

    /**
     * Keeps the existing connection when a catalog exists and the URL is unchanged. Otherwise it
     * releases the old one, creates and subscribes a new one, draws the empty state and starts the
     * two-stage fetch. Example: switching from server A to B closes A's subscription and catalog
     * before B is created.
     */
    private void connectCatalog() {
        String url = CatalogSelection.getServerUrl(activity);
        if (catalog != null && url.equals(catalogUrl)) {
            return;
        }
        releaseCatalog();
        catalogUrl = url;
        // The listener's boolean becomes the notify flag of the refetch it triggers.
        catalogCallback = (catalog = Catalog.create(url)).addProfileChangeListener(changed -> postCatalogReady(changed));
        refreshCatalogView();
        refreshCatalog();
    }

    private void onShelfEditorClicked(View view) {
        showShelfEditor();
    }

    /**
     * Wires the search field once: suggestions come from the search history, the initial query is
     * filled in without submitting, and a submit records history, closes the field and reports to
     * the listener.
     */
    private void setupSearchView(String query) {
        SearchView search = (SearchView) activity.findViewById(BookshelfIds.searchView);
        SearchSuggestionsAdapter suggestions = new SearchSuggestionsAdapter(activity, "libraryView", "searchHistory");
        searchView = search;
        search.setQueryHint(activity.getString(ResourceIds.searchHint));
        search.setIconifiedByDefault(true);
        search.setSuggestionsAdapter(suggestions);
        search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // setQuery with submit true routes the suggestion through onQueryTextSubmit.
                // Returning true tells the SearchView the click was handled.
                String suggestion = suggestions.getItemText(position);
                if (suggestion != null) {
                    search.setQuery(suggestion, true);
                }
                return true;
            }
        });
        // false here fills in the text without submitting it.
        search.setQuery(query, false);
        SearchView.SearchAutoComplete textInput = (SearchView.SearchAutoComplete)
            ViewFinder.find(search, androidx.appcompat.R.id.search_src_text);
        if (textInput != null) {
            // A threshold of 1 lets suggestions appear after the first typed character.
            textInput.setThreshold(1);
            textInput.setTextColor(MdThemeUtils.resolveColorAttr(activity, android.R.attr.textColorPrimary));
            textInput.setHintTextColor(MdThemeUtils.resolveColorAttr(activity, android.R.attr.textColorHint));
        }
        View searchButton = search.findViewById(androidx.appcompat.R.id.search_button);
        if (searchButton != null) {
            searchButton.setBackgroundResource(org.zenvovel.md.R$drawable.md_menu_panel_button_background);
        }
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                listener.onSearchTextChanged(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Whitespace-only input is swallowed and not saved; otherwise the trimmed text
                // goes to the history and the listener.
                String trimmed = text.trim();
                if (trimmed.length() == 0) {
                    return true;
                }
                suggestions.addToHistory(trimmed);
                closeSearchView();
                listener.onSearchSubmitted(trimmed);
                return true;
            }
        });
        // The close listener returns closeSearchView's result.
        search.setOnCloseListener(this::closeSearchView);
    }

    private CharSequence aboutTitle() {
        return app.actions.AboutAction.whatsNewText(activity);
    }

    /**
     * Closes search, the menu, the shelf panel and the sync view first, so the about screen is the
     * only overlay above the scrim. Then all four toolbar buttons are disabled.
     */
    private void showNavigationPanel() {
        closeSearchView();
        hideCatalogPanel();
        tryDismissShelfPanel();
        tryDismissSyncController();
        showSyncBar();
        navigationPanel.openAbout();
        lockButtons(false);
    }

    private CharSequence aboutSubtitle() {
        return app.actions.AboutAction.licencesText(activity);
    }

    private boolean isDarkTheme() {
        return ThemeManager.isNightMode(activity);
    }

    /**
     * Hides the shelf container, then shows the file list in the shelf panel, creating the panel
     * on first use.
     */
    private void showShelfList() {
        hideSearchPanel();
        showSyncBar();
        ensureShelfPanel().showFiles();
        lockButtons(false);
    }

    private void setDarkTheme(Boolean dark) {
        ThemeManager.setNightMode(activity, dark);
    }

    private void openUrl(String url) {
        UrlHelper.openUrl(activity, url);
    }

    /**
     * The scrim is brought to front first and the panel after it, so the panel ends up above the
     * scrim.
     */
    void showShelfPanel() {
        closeSearchView();
        hideCatalogPanel();
        tryDismissShelfPanel();
        showSyncBar();
        View panel = activity.findViewById(BookshelfIds.shelfPanelContainer);
        panel.bringToFront();
        panel.setVisibility(View.VISIBLE);
        lockButtons(false);
    }

    private void onNavigationClicked(View view) {
        showNavigationPanel();
    }

    /**
     * Opens the sync view after closing search, the menu, the shelf panel and the about screen.
     */
    private void showSyncPanel() {
        closeSearchView();
        hideCatalogPanel();
        tryDismissShelfPanel();
        tryDismissSyncPanel();
        showSyncBar();
        syncController.show();
        lockButtons(false);
    }

    private void onOpenSearchClicked(View view) {
        openSearch();
    }

    /**
     * Same steps as the shelf list, but shows the sync content of the shelf panel.
     */
    private void showShelfEditor() {
        hideSearchPanel();
        showSyncBar();
        ensureShelfPanel().showSync();
        lockButtons(false);
    }

    /**
     * Callback given to the sync view so that the indicator and layout follow its state changes.
     */
    private void refreshAfterCatalogChange() {
        updateSyncIndicator();
        updateLayoutSizes();
    }

    /**
     * Without a catalog this only hides the menu. With one, it resets the catalog with an empty
     * completion callback, drops the profile, redraws the empty state, tells the listener and
     * starts a new fetch.
     */
    private void resetCatalogConnection() {
        hideCatalogPanel();
        if (catalog == null) {
            return;
        }
        catalog.reset(() -> { });
        catalogInfo = null;
        profileLoading = false;
        refreshCatalogView();
        listener.onCatalogReset();
        refreshCatalog();
    }

    /**
     * Empty text hides the banner. The primary label falls back to a resource default, the
     * secondary button hides when its text is empty, and the tertiary button follows its flag. The
     * catalog section is recomputed at the end because a visible banner hides it.
     */
    public void showBanner(CharSequence text, CharSequence primaryAction, CharSequence secondaryAction, boolean showTertiary) {
        bannerVisible = !TextUtils.isEmpty(text);
        activity.findViewById(BookshelfIds.banner).setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
        if (bannerVisible) {
            ((TextView) ViewFinder.find(activity, BookshelfIds.bannerText)).setText(text);
            View primaryButton = activity.findViewById(BookshelfIds.bannerPrimaryButton);
            if (TextUtils.isEmpty(primaryAction)) {
                primaryAction = activity.getText(ResourceIds.bannerPrimaryDefault);
            }
            primaryButton.setContentDescription(primaryAction);
            ((TextView) ViewFinder.find(activity, BookshelfIds.bannerPrimaryLabel)).setText(primaryAction);
            View secondaryButton = activity.findViewById(BookshelfIds.bannerSecondaryButton);
            boolean noSecondary = TextUtils.isEmpty(secondaryAction);
            secondaryButton.setVisibility(noSecondary ? View.GONE : View.VISIBLE);
            if (!noSecondary) {
                secondaryButton.setContentDescription(secondaryAction);
                ((TextView) ViewFinder.find(activity, BookshelfIds.bannerSecondaryLabel)).setText(secondaryAction);
            }
            activity.findViewById(BookshelfIds.bannerTertiaryButton).setVisibility(showTertiary ? View.VISIBLE : View.GONE);
        }
        updateCatalogSection();
    }

    public void updateLayout() {
        updateLayoutSizes();
    }

    /**
     * The catalog section shows only when the current server URL is enabled and no banner is
     * visible. Showing it connects, which does nothing for an unchanged URL, and hiding it
     * releases the catalog. Layout runs last because the section's visibility changed.
     */
    public void updateCatalogSection() {
        updateHeaderTexts();
        boolean catalogAvailable = CatalogueManager.isEnabled(activity, CatalogSelection.getServerUrl(activity));
        boolean showCatalog = catalogAvailable && !bannerVisible;
        activity.findViewById(BookshelfIds.catalogSection).setVisibility(showCatalog ? View.VISIBLE : View.GONE);
        if (showCatalog) {
            connectCatalog();
        } else {
            releaseCatalog();
        }
        updateLayoutSizes();
    }

    /**
     * Short-circuits for request codes that are not file requests, so the shelf panel is not
     * created for unrelated results.
     */
    public boolean onActivityResult(int requestId, int resultCode, Intent data) {
        return SyncPanel.isFileRequest(requestId) && ensureShelfPanel().onActivityResult(requestId, resultCode, data);
    }

    // Remembers the buttons' enabled states once, then disables them; only the last one may stay enabled
    void lockButtons(boolean keepLastEnabled) {
        // Captures the states only on the first lock, while the buttons still hold their real
        // values.
        if (!viewsDisabled) {
            for (int i = 0; i < buttonIds.length; i++) {
                View button = activity.findViewById(buttonIds[i]);
                if (button != null) {
                    savedEnabledStates[i] = button.isEnabled();
                }
            }
            viewsDisabled = true;
        }
        for (int i = 0; i < buttonIds.length; i++) {
            View button = activity.findViewById(buttonIds[i]);
            if (button != null) {
                // Example: keepLastEnabled true, inputLocked false and i == 3 enables the trailing
                // button; every other button is disabled, and all four are disabled whenever
                // inputLocked is true.
                button.setEnabled(!inputLocked && keepLastEnabled && i == 3);
            }
        }
    }

    /**
     * Closes the menu before opening the file picker.
     */
    void launchFilePicker() {
        hideCatalogPanel();
        activity.startActivity(ActivityRoute.PICK_FILE.createIntent(activity));
    }

    /**
     * Returns false and changes nothing when the menu is already hidden. Otherwise it removes the
     * scrim and restores the buttons.
     */
    public boolean hideCatalogPanel() {
        View panel = activity.findViewById(BookshelfIds.menuPanel);
        if (panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        panel.setVisibility(View.GONE);
        hideSyncBar();
        restoreButtons();
        return true;
    }

    /**
     * Undoes openSearch: hides the keyboard and the field and shows the toolbar items again. It
     * returns false when search was not open.
     */
    public boolean closeSearchView() {
        SearchView search = searchView;
        if (search != null && search.getVisibility() == View.VISIBLE) {
            hideKeyboard();
            search.setVisibility(View.GONE);
            activity.findViewById(BookshelfIds.menuButton).setVisibility(View.VISIBLE);
            activity.findViewById(BookshelfIds.titleText).setVisibility(View.VISIBLE);
            activity.findViewById(BookshelfIds.searchButton).setVisibility(View.VISIBLE);
            activity.findViewById(BookshelfIds.toolbarActions).setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * The listener gets the first chance to handle sign-in; the catalog screen with sign-in opens
     * only if it returns false.
     */
    void requestSignIn() {
        hideCatalogPanel();
        if (!listener.onSignInRequested()) {
            openReadinoCatalog(null, true);
        }
    }

    /**
     * Closes the other overlays, then swaps the toolbar items for the expanded search field.
     */
    public void openSearch() {
        hideCatalogPanel();
        hideSearchPanel();
        tryDismissShelfPanel();
        SearchView search = searchView;
        if (search != null) {
            activity.findViewById(BookshelfIds.menuButton).setVisibility(View.GONE);
            activity.findViewById(BookshelfIds.titleText).setVisibility(View.GONE);
            activity.findViewById(BookshelfIds.searchButton).setVisibility(View.GONE);
            activity.findViewById(BookshelfIds.toolbarActions).setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            search.setIconified(false);
            // The auto-show setting has to be on, and it happens only once per controller.
            if (DeviceConfig.getInstance().isKeyboardAutoShown() && !keyboardAutoShown) {
                keyboardAutoShown = true;
                // The new id makes any older pending keyboard task stale. hideKeyboard bumps it
                // again, which cancels this one.
                int requestId = ++searchRequestId;
                search.postDelayed(() -> showKeyboardFor(search, requestId), 250);
            }
        }
    }

    /**
     * Acts on the shelf panel container. Returns whether it was visible and has now been hidden
     * along with the scrim.
     */
    public boolean hideSearchPanel() {
        View panel = activity.findViewById(BookshelfIds.shelfPanelContainer);
        if (panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        panel.setVisibility(View.GONE);
        hideSyncBar();
        restoreButtons();
        return true;
    }

    Catalog getCatalog() {
        return catalog;
    }

    /**
     * Drops the profile and refetches without notifying the listener. Clearing profileLoading lets
     * the new request start.
     */
    void resetCatalogState() {
        catalogInfo = null;
        profileLoading = false;
        fetchCatalog(false);
    }

    /**
     * Sets the flag before releasing, so callbacks already posted see it and stop.
     */
    public void destroy() {
        destroyed = true;
        if (syncController != null) {
            syncController.unregisterReceiver();
        }
        releaseCatalog();
    }

    /**
     * Hides every overlay unconditionally and ignores what each hide reports. The listener is told
     * before the scrim is removed and the buttons are restored.
     */
    public void hideAllPanels() {
        activity.findViewById(BookshelfIds.menuPanel).setVisibility(View.GONE);
        activity.findViewById(BookshelfIds.shelfPanelContainer).setVisibility(View.GONE);
        if (shelfPanel != null) {
            shelfPanel.hidePanel();
        }
        if (navigationPanel != null) {
            navigationPanel.handleBack();
        }
        if (syncController != null) {
            syncController.hide();
        }
        listener.onPanelsHidden();
        hideSyncBar();
        restoreButtons();
    }

    /**
     * Tries each handler in priority order: search, sync view, about screen, shelf panel, shelf
     * container back to the menu, then the menu itself. It returns true as soon as one consumes
     * the back, and false only when none does.
     */
    public boolean handleBack() {
        if (!closeSearchView()) {
            if ((syncController == null || !syncController.hideAndRun()) && !isNavigationActive()) {
                if ((shelfPanel == null || !shelfPanel.dismissPanel()) && !tryDismissCatalogPanel() && !hideCatalogPanel()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only removes the scrim; callers restore the buttons themselves.
     */
    public void hideSyncBar() {
        activity.findViewById(BookshelfIds.scrim).setVisibility(View.GONE);
    }

    /**
     * Without an earlier lock there is nothing to restore.
     */
    void restoreButtons() {
        if (!viewsDisabled) {
            return;
        }
        // While input is locked, the buttons stay disabled and the saved states are kept for a
        // later unlock.
        if (inputLocked) {
            lockButtons(false);
            return;
        }
        for (int i = 0; i < buttonIds.length; i++) {
            View button = activity.findViewById(buttonIds[i]);
            if (button != null) {
                button.setEnabled(savedEnabledStates[i]);
            }
        }
        viewsDisabled = false;
    }

    /**
     * Bumps the id first so that pending auto-show tasks do nothing, even when the search view is
     * still null.
     */
    public void hideKeyboard() {
        searchRequestId++;
        SearchView search = searchView;
        if (search != null) {
            search.clearFocus();
            InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        }
    }

    /**
     * Locking disables all four buttons. Unlocking restores them only when a lock was active;
     * otherwise it does nothing.
     */
    void setInputLocked(boolean locked) {
        if (locked) {
            inputLocked = true;
            lockButtons(false);
            return;
        }
        if (inputLocked) {
            inputLocked = false;
            restoreButtons();
        }
    }

    /**
     * Layout is recomputed because the button's grid changed.
     */
    public void setLibraryButtonVisible(boolean visible) {
        activity.findViewById(BookshelfIds.libraryButton).setVisibility(visible ? View.VISIBLE : View.GONE);
        updateLayoutSizes();
    }

    /**
     * The header of a catalog page: its title, the catalog's own name (hidden when null), the
     * shelf button with its text (hidden when null), and which menu grid the sign-in state shows.
     */
    public void bindHeaderInfo(CharSequence title, CharSequence catalogTitle, CharSequence shelfButtonText, boolean signedIn) {
        setTitleText(title);
        TextView catalogTitleView = (TextView) ViewFinder.find(activity, BookshelfIds.readinoTitle);
        catalogTitleView.setText(catalogTitle);
        catalogTitleView.setVisibility(catalogTitle != null ? View.VISIBLE : View.GONE);
        View shelfButton = activity.findViewById(BookshelfIds.shelfButton);
        // The text is set only when the shelf view is a TextView, but its visibility follows the
        // text in either case.
        if (shelfButton instanceof TextView) {
            ((TextView) shelfButton).setText(shelfButtonText);
        }
        shelfButton.setVisibility(shelfButtonText != null ? View.VISIBLE : View.GONE);
        activity.findViewById(BookshelfIds.signedOutGrid).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        activity.findViewById(BookshelfIds.signedInGrid).setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Also refreshes the app name next to the title.
     */
    public void setTitleText(CharSequence title) {
        ((TextView) ViewFinder.find(activity, BookshelfIds.titleText)).setText(title);
        ((TextView) ViewFinder.find(activity, BookshelfIds.appNameText))
            .setText(org.zenvovel.md.MdLayoutUtils.getAppName(activity));
    }

    /**
     * Clears the MaterialToolbar's own icon and title because the custom views take their place.
     * It wires every click and creates the about screen and the sync view, then refreshes the
     * indicator, layout, search field and catalog section in that order. The indicator refresh
     * needs the sync view already created, and a null query becomes an empty string.
     */
    public void bindToolbar(CharSequence title, String initialQuery) {
        MaterialToolbar appToolbar = activity.findViewById(MdViewIds.toolbar);
        appToolbar.setNavigationIcon(null);
        appToolbar.setTitle(null);
        setTitleText(title);
        activity.findViewById(BookshelfIds.menuButton).setOnClickListener(this::onMenuClicked);
        activity.findViewById(BookshelfIds.closeMenuButton).setOnClickListener(this::onDoneClicked);
        activity.findViewById(BookshelfIds.searchButton).setOnClickListener(this::onOpenSearchClicked);
        activity.findViewById(BookshelfIds.scrim).setOnClickListener(this::onHideAllClicked);
        activity.findViewById(BookshelfIds.continueReadingButton).setOnClickListener(this::onViewButtonClicked);
        activity.findViewById(BookshelfIds.libraryButton).setOnClickListener(this::onLibraryButtonClicked);
        activity.findViewById(BookshelfIds.pickFileButton).setOnClickListener(this::onPickFileClicked);
        activity.findViewById(BookshelfIds.scanButton).setOnClickListener(this::onScanClicked);
        activity.findViewById(BookshelfIds.shelvesButton).setOnClickListener(this::onShowPanelClicked);
        activity.findViewById(BookshelfIds.shelfPanelBackButton).setOnClickListener(this::onDismissClicked);
        activity.findViewById(BookshelfIds.shelvesPrefsButton).setOnClickListener(this::onShelvesClicked);
        activity.findViewById(BookshelfIds.cataloguesPrefsButton).setOnClickListener(this::onCataloguesClicked);
        activity.findViewById(BookshelfIds.shelfListButton).setOnClickListener(this::onShelfListClicked);
        activity.findViewById(BookshelfIds.shelfEditorButton).setOnClickListener(this::onShelfEditorClicked);
        navigationPanel = new AboutScreen(
            activity,
            this::showCatalogPanel,
            this::aboutTitle,
            this::aboutSubtitle,
            VersionInfo.get(activity),
            this::isDarkTheme,
            dark -> setDarkTheme((Boolean) dark),
            url -> openUrl((String) url),
            activity.findViewById(BookshelfIds.contentRoot)
        );
        activity.findViewById(BookshelfIds.navigationButton).setOnClickListener(this::onNavigationClicked);
        syncController = new SyncStatusView(
            activity,
            this::showCatalogPanel,
            this::refreshAfterCatalogChange
        );
        activity.findViewById(BookshelfIds.syncButton).setOnClickListener(this::onSyncClicked);
        activity.findViewById(BookshelfIds.signInButton).setOnClickListener(this::onSignInClicked);
        activity.findViewById(BookshelfIds.homeButton).setOnClickListener(this::onHomeClicked);
        activity.findViewById(BookshelfIds.homeCard).setOnClickListener(this::onHomeCardClicked);
        activity.findViewById(BookshelfIds.savedBooksButton).setOnClickListener(this::onSavedBooksClicked);
        activity.findViewById(BookshelfIds.savedBooksFooter).setOnClickListener(this::onSavedBooksFooterClicked);
        activity.findViewById(BookshelfIds.shelfButton).setOnClickListener(this::onShelfSpecClicked);
        activity.findViewById(BookshelfIds.catalogResetButton).setOnClickListener(this::onCatalogResetClicked);
        activity.findViewById(BookshelfIds.bannerPrimaryButton).setOnClickListener(this::onPrimaryActionClicked);
        activity.findViewById(BookshelfIds.bannerSecondaryButton).setOnClickListener(this::onFooterActionClicked);
        activity.findViewById(BookshelfIds.bannerTertiaryButton).setOnClickListener(this::onBrowseClicked);
        activity.findViewById(BookshelfIds.exitButton).setOnClickListener(this::onExitClicked);
        updateSyncIndicator();
        updateLayoutSizes();
        setupSearchView(initialQuery == null ? "" : initialQuery);
        updateCatalogSection();
    }

    /**
     * Closes the other overlays, refreshes saved-books, sync and catalog state, and refetches the
     * profile only when signed in. Then it raises the scrim and the menu above it and disables all
     * four buttons.
     */
    public void showCatalogPanel() {
        hideSearchPanel();
        tryDismissShelfPanel();
        tryDismissSyncPanel();
        tryDismissSyncController();
        updateSavedBooksVisibility();
        updateSyncIndicator();
        updateCatalogSection();
        if (catalog != null && catalog.isSignedIn()) {
            refreshCatalog();
        }
        showSyncBar();
        View panel = activity.findViewById(BookshelfIds.menuPanel);
        panel.bringToFront();
        panel.setVisibility(View.VISIBLE);
        lockButtons(false);
    }

    /**
     * Brings the scrim to front and shows it; the panel shown after it is raised above it.
     */
    public void showSyncBar() {
        View scrim = activity.findViewById(BookshelfIds.scrim);
        scrim.bringToFront();
        scrim.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the actions this class passes out. onSignInRequested returns true when it handled
     * sign-in itself, which skips the default catalog sign-in.
     */
    public interface ShelfListener {
        void onCatalogReset();

        void onBrowse();

        void onPanelsHidden();

        boolean onSignInRequested();

        void onFooterAction();

        void onSearchTextChanged(String query);

        void onRefreshRequested();

        void onSelectAction();

        void onSearchSubmitted(String query);
    }
}
