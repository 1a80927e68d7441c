/*
 * Shows one network catalog book and drives everything the user can do with it: open or download a
 * local copy, borrow or reserve, buy through a browser or a QR code, save for later, renew or
 * return DRM loans, and browse similar books and related catalogs. The book's data travel as
 * Intent extras. putEntryExtras writes them from a BookEntry, and entryFromIntent and
 * intentForEntry convert them to and from navigation history payloads. Many refreshes rewrite the
 * extras and call recreate(), so onCreate rebuilds the screen from them. Catalog, download and
 * network callbacks come back through runOnUiThread and check destroyed (and loadId for local
 * lookups) before touching views. onCreate builds the static sections; onResume starts purchase
 * polling, refreshes stale or purchase-related entries and begins the local book lookup that
 * chooses between Open and Download.
 */
package org.zenvovel.library.bookshelf;

import app.zalnemex.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import files.UriNames;
import app.dialogs.ErrorMessages;
import routes.ActivityRoute;
import app.download.BookFiles;
import com.bumptech.glide.Glide;
import ui.MediaControls;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookStringCache;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.HtmlText;
import org.zenvovel.common.LastDestination;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.BearerAuthentication;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.CatalogGroup;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.Entry;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.nativelib.network.NetworkRequests;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.util.PackageInfoUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its screen from BaseActivity's layoutId and routes back presses through
 * handleBackPressed, so the search controller and the navigation history both get a say before the
 * default behaviour.
 */
public final class NetworkBookInfoActivity extends BaseActivity {

    /**
     * Hands live BookEntry objects from launchFor to onCreate, which cannot travel in an Intent.
     * launchFor stores a duplicate under a random UUID key and puts that key in the extras;
     * onCreate removes it, so each entry is claimed at most once. Being static and concurrent, it
     * is shared by every instance of this activity.
     */
    private static final Map<String, BookEntry> pendingEntries = new ConcurrentHashMap<>();

    /**
     * Set by updateDownloadButton in onCreate; resumeDownload does nothing while it is still null.
     */
    private Intent pendingIntent;
    /**
     * The activity's own BookEntry, or null. setCurrentEntry closes the previous one when
     * replacing it. onRetainCustomNonConfigurationInstance keeps it across configuration changes,
     * which is why onDestroy closes it only when the activity is not being recreated for one.
     */
    private BookEntry entry;
    private String entryTitle;
    /**
     * Local library copy found by the most recent lookup, or null. It is volatile because DRM
     * callbacks read it through resetDrmAndRefresh, which posts its view work with runOnUiThread.
     */
    private volatile Book book;
    /**
     * Generation counter for local book lookups. resumeDownload bumps it before each lookup and
     * whenever a download is already active, and onBookLookupDone drops results with an older id.
     * Example: lookup 3 is running, a download starts and loadId becomes 4, so lookup 3's result
     * is ignored.
     */
    private int loadId;
    /**
     * Download URL whose listener is currently attached. updateDownloadState compares it with the
     * intent's URL so the same download is not listened to twice. Success and failure clear it, so
     * a later state check attaches again.
     */
    private String downloadUrl;
    /**
     * True while fetchEntry's refresh of the full entry runs. It blocks further fetches and
     * disables the borrow and refresh buttons until onPurchaseEntryFetched clears it.
     */
    private boolean loadingEntry;
    /**
     * Set through setPurchasing while a purchase preparation request runs. buyEntry ignores taps
     * while it is set, and resetPurchaseUi clears it.
     */
    private boolean purchaseInProgress;
    /**
     * True while a save-for-later or remove-from-saved request runs; it disables both saved-books
     * controls and makes updateSavedState return early.
     */
    private boolean savedBooksBusy;
    /**
     * Set through setBusy during borrow or reserve work. It blocks fetchEntry, autoOpenFullEntry,
     * new local lookups in resumeDownload and the DRM panel, and disables the borrow and refresh
     * buttons.
     */
    private boolean busy;
    /**
     * Set first thing in onDestroy. Every asynchronous callback checks it before touching views,
     * and entry callbacks close their entry instead of using it.
     */
    private boolean destroyed;
    /**
     * True between onResume and onPause. tryOpenBook opens the reader and onPurchaseDone follows
     * the continuation only while it is set.
     */
    private boolean resumed;
    /**
     * True when the screen was reached from outside this app's own navigation. It is kept in the
     * saved instance state. While set, back presses skip the navigation history and
     * LastDestination is not updated.
     */
    private boolean externalEntry;
    private BookshelfController controller;
    private ShelfPresenter presenter;
    /**
     * The QR dialog currently shown, or null. Together with coverView, countdownView and
     * countdownRunnable it forms one unit: showQrDialog reuses the dialog only when all four are
     * set, and onQrDialogDismissed clears all of them together.
     */
    private AlertDialog dialog;
    /**
     * Image view inside the open QR dialog that shows the QR bitmap; the large book cover is held
     * in coverImage.
     */
    private ImageView coverView;
    private TextView countdownView;
    private Runnable countdownRunnable;
    /**
     * QR link expiry in the SystemClock.elapsedRealtime time base, which the countdown subtracts
     * the current elapsed time from.
     */
    private long deadlineMillis;
    /**
     * Makes the automatic QR link refresh happen at most once per deadline. It is reset whenever a
     * new deadline is set, and markQrOpened sets it so no refresh happens after checkout has
     * opened.
     */
    private boolean autoNotified;
    /**
     * Set by markQrOpened once the poller reports that the QR checkout was opened or payment
     * started; it stops the countdown runnable from doing anything more.
     */
    private boolean qrDismissed;
    /**
     * The large cover view. onDestroy clears its Glide request.
     */
    private ImageView coverImage;
    /**
     * Catalog of similar books. Load callbacks compare against it so results from a replaced or
     * closed catalog are dropped. bookEntryActions also returns it for each card.
     */
    private Catalog similarCatalog;
    /**
     * Created in onCreate from rootUrl and closed in onDestroy, after which it is null. Methods
     * that use it check for null first, except handleViewIntent and onLinkedEntryFetched, which
     * run only while it is open.
     */
    private Catalog rootCatalog;
    /**
     * The book's root catalog URL from the extras, or the selected server URL when that extra is
     * empty.
     */
    private String rootUrl;
    private final EntryAdapter adapter = new EntryAdapter();
    /**
     * Behaviour of the similar-book cards: long press is off and binding adds no extra actions. A
     * tap opens a new instance of this activity for the tapped entry through startForEntry, and
     * each card's content description is its title.
     */
    private final BookEntryViewHolder.BookEntryActions bookEntryActions =
            new BookEntryViewHolder.BookEntryActions() {
                @Override public void onBindActions(View view, View coverArtView, BookEntry bookEntry) {}
                @Override public Catalog getCatalog(BookEntry bookEntry) { return similarCatalog; }
                @Override public boolean isLongPressEnabled() { return false; }
                @Override public void onLongPress(View view, BookEntry bookEntry) {}
                @Override public void onBindItem(View view, BookEntry bookEntry) {
                    view.setContentDescription(bookEntry.getTitle());
                    view.setOnClickListener(v -> NetworkBookInfoActivity.startForEntry(v.getContext(), bookEntry));
                }
            };
    /**
     * Operation id of the purchase whose QR code is on screen, or "" when none.
     * onPurchaseStatusChanged ignores status updates for any other operation.
     */
    private String purchaseKeyPending = "";
    /**
     * Callbacks from PurchaseStatusPoller, registered in onResume and stopped in onPause. Each one
     * first compares the reported key with currentPurchaseKey so updates for other books are
     * ignored.
     */
    private final PurchaseStatusPoller.PurchaseListener purchaseListener = new PurchaseStatusPoller.PurchaseListener() {
        @Override
        public void onPurchaseUpdated(String key, String operationId,
                                    PurchaseStore.OperationStatus status,
                                    PurchaseStore.CheckoutMode mode,
                                    PurchaseStore.CheckoutState checkoutState) {
            if (!currentPurchaseKey().equals(key)) {
                return;
            }
            onPurchaseStatusChanged(operationId, status, mode, checkoutState);
        }

        @Override
        public void onEntryChanged(String key, String continuationUrl) {
            if (!currentPurchaseKey().equals(key)) {
                return;
            }
            onPurchaseDone(continuationUrl);
        }

        @Override
        public void onStatusChanged(String key, PurchaseStore.OperationStatus status) {
            if (!currentPurchaseKey().equals(key)) {
                return;
            }
            onOperationStatus(status);
        }

        @Override
        public void onAuthenticationReady(String operationId, String key, String docId,
                                        String publicationUserId, String continuationUrl) {
            if (!currentPurchaseKey().equals(key)) {
                return;
            }
            openLibraryForAnonymous(operationId, continuationUrl);
        }
    };

    /**
     * Runs the save or remove action in one of three ways. If the current entry already offers the
     * action, it is run at once. Otherwise the full entry is fetched again from the root catalog
     * and onSavedEntryFetched decides. When neither is possible, a failure message is shown. The
     * savedBooksBusy check keeps two requests from overlapping.
     */
    private void updateSavedState(boolean removeAction) {
        if (savedBooksBusy) {
            return;
        }
        final String actionRel = removeAction
                ? "https://readino.com/opds/rel/action/remove-from-saved"
                : "https://readino.com/opds/rel/action/save-for-later";
        final BookEntry target = entry;
        if (target != null && target.hasAction(actionRel)) {
            saveForLater(target, actionRel, removeAction);
            return;
        }
        // Without a current entry that offers the action, the only way on is to load the full
        // entry by its URL.
        final String fullEntryUrl = getIntent().getStringExtra("readino.book.fullEntryUrl");
        if (rootCatalog != null && !TextUtils.isEmpty(fullEntryUrl)) {
            final BookEntry loadedEntry = rootCatalog.findBookByUrl(fullEntryUrl);
            if (loadedEntry == null) {
                showSaveResult(false, removeAction);
                return;
            }
            setSavingState(true);
            // The update callback is forwarded through onSavedEntryFetchedAsync, which moves it
            // onto the UI thread.
            loadedEntry.update(error ->
                    onSavedEntryFetchedAsync(loadedEntry, removeAction, actionRel, error));
            return;
        }
        showSaveResult(false, removeAction);
    }

    private void onDrmRetryClicked(View button) {
        refreshDrm();
    }

    /**
     * Shows the borrow button only when the extras carry a valid borrow state and the book is
     * either reserved or not yet available locally or as a download. Example: a stored state of 0
     * hides it. A RESERVED book shows a disabled button labelled with the reservation.
     */
    private void updateBorrowButton(Intent intent) {
        final MaterialButton button = findViewById(R.id.borrow_button);
        // the borrow state is stored as ordinal + 1, zero means "no borrow info"
        final int state = intent.getIntExtra("readino.book.borrowState", 0);
        final boolean visible = isBorrowStateValid(intent)
                && (state == BookEntry.BorrowState.RESERVED.ordinal() + 1
                || !hasLocalBookOrDownload(intent));
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            button.setOnClickListener(null);
            return;
        }

        // Subtracting one is in range because isBorrowStateValid has already checked that the
        // stored value lies between 1 and the number of states.
        final BookEntry.BorrowState borrowState =
                BookEntry.BorrowState.values()[state - 1];
        button.setText(borrowLabel(intent, borrowState));
        // Reserved books and screens that are busy or reloading get a disabled, faded button with
        // no click listener.
        final boolean enabled = borrowState != BookEntry.BorrowState.RESERVED
                && !busy && !loadingEntry;
        button.setEnabled(enabled);
        MdTintHelper.setViewAlpha(button, enabled ? 1.0f : 0.4f);
        button.setOnClickListener(enabled
                ? view -> onBorrowClicked(borrowState, view)
                : null);
    }

    /**
     * Starts a purchase with no preferred method, so handlePurchaseOutcome ends in the method
     * chooser. Attempt 0 allows one retry, and autoOpen false means failures are shown as toasts.
     */
    private void buyEntry() {
        if (purchaseInProgress) {
            return;
        }
        startPurchase(null, 0, true, false);
    }

    private void startDownloadFromButton(MaterialButton downloadButton, Intent intent, View ignored) {
        startDownload(downloadButton, intent, false);
    }

    /**
     * Rebuilds the renew and return rows from the DRM info. One-day and one-week renewals are
     * offered only when the new date does not pass extendableToDate, or when there is no such
     * limit. Example: expiry on the 10th with a limit of the 15th offers the 11th but not the
     * 17th. Renew callbacks for success and failure both run resetDrmAndRefresh.
     */
    private void showDrmInfo(DRMInfo drm) {
        final LinearLayout layout = findViewById(R.id.drm_actions);
        layout.removeAllViews();
        final Runnable refreshDrm = () -> resetDrmAndRefresh();
        View lastRow = null;
        if (drm.isBookReadable && drm.expirationDate != null) {
            final Calendar result = Calendar.getInstance();
            result.setTime(drm.expirationDate);
            result.add(Calendar.DAY_OF_YEAR, 1);
            final Date plus1Day = result.getTime();
            if (drm.extendableToDate == null || !plus1Day.after(drm.extendableToDate)) {
                lastRow = addRowButton(layout, R.string.drm_renew_day, R$drawable.bks_book_info_ic_event_upcoming,
                        v -> drm.renewToDate(plus1Day, refreshDrm, refreshDrm));
            }
            // The Calendar is reset to the expiry date before adding seven days; otherwise the
            // week option would land eight days out.
            result.setTime(drm.expirationDate);
            result.add(Calendar.DAY_OF_YEAR, 7);
            final Date plus7Days = result.getTime();
            if (drm.extendableToDate == null || !plus7Days.after(drm.extendableToDate)) {
                lastRow = addRowButton(layout, R.string.drm_renew_week, R$drawable.bks_book_info_ic_event_upcoming,
                        v -> drm.renewToDate(plus7Days, refreshDrm, refreshDrm));
            }
            if (!TextUtils.isEmpty(drm.renewWebLink)) {
                lastRow = addRowButton(layout, R.string.drm_renew_online, R$drawable.bks_book_info_ic_event_upcoming,
                        v -> openRenewLink(drm, v));
            }
        }
        if (drm.canBeReturned) {
            lastRow = addRowButton(layout, R.string.drm_return, R$drawable.bks_book_info_ic_assignment_return,
                    v -> onReturnClicked(drm, refreshDrm, v));
        }
        // The last row's divider is hidden so the list does not end with a separator; with no rows
        // the whole action block is hidden.
        if (lastRow != null) {
            lastRow.findViewById(R.id.action_divider).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            return;
        }
        layout.setVisibility(View.GONE);
    }

    /**
     * Keeps only book entries, closing every other entry at once because nothing else uses it. The
     * kept entries pass to the caller's list and later to the adapter, which closes them in clear.
     */
    private void collectBookEntries(List<Entry> from, List<BookEntry> into) {
        for (Entry networkEntry : from) {
            if (networkEntry instanceof BookEntry) {
                into.add((BookEntry) networkEntry);
                continue;
            }
            networkEntry.close();
        }
    }

    private void openHome() {
        NavigationIntents.openHome(this);
    }

    private void showDrmFor(Book localBook) {
        showDrm(localBook, true);
    }

    /**
     * Reads the account identity of the root catalog as a pair: first is compared with the
     * authentication document id and second with the publication user id. It returns null when the
     * catalog is closed or the lookup throws a RuntimeException.
     */
    private StringPair currentAuthDocument() {
        final Catalog catalog = rootCatalog;
        if (catalog == null) {
            return null;
        }
        try {
            return StringPair.fromPair(catalog.getAuthenticationIdentity());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void onBookmarkClicked(View ignored) {
        runWithPurchaseRefresh(this::addBookmark);
    }

    /**
     * Shows the DRM section for the current local book. It returns without change when the
     * activity is going away, the book is no longer current, borrow work is running, or a download
     * for this entry is not IDLE. With downloadAfterOpen, DRMInfo.info gets a callback that calls
     * showDrm again with false, so the callback is handed over at most once per chain.
     */
    private void showDrm(Book localBook, boolean downloadAfterOpen) {
        if (destroyed || isFinishing() || localBook != book || busy
                || DownloadManager.getState(buildDownloadRequest(getIntent())) != DownloadManager.DownloadState.IDLE) {
            return;
        }
        final Runnable callback = downloadAfterOpen
                ? () -> setCurrentEntryBook(localBook)
                : null;
        final DRMInfo drm = DRMInfo.info(localBook, callback);
        // A null DRM info hides the whole section; the book may carry no DRM.
        if (drm == null) {
            hideDrmPanel();
            return;
        }
        findViewById(R.id.drm_section).setVisibility(View.VISIBLE);
        final LinearLayout list = findViewById(R.id.drm_info);
        list.removeAllViews();
        addInfoRow(list, R.string.drm_protection, getString(R.string.drm_lcp));
        addInfoRow(list, R.string.drm_provider, drm.provider);
        addInfoRow(list, R.string.drm_status, drm.isVerificationInProgress
                ? getString(R.string.verification_in_progress)
                : ErrorMessages.getErrorCodeText(this, drm.statusCode));
        if (drm.isBookReadable) {
            // Negative values are skipped and only counts of zero or more are shown.
            if (drm.charsLeftToCopy >= 0) {
                addInfoRow(list, R.string.drm_chars_left, String.valueOf(drm.charsLeftToCopy));
            }
            // Expiry dates more than seven days away show only the date; nearer ones also show the
            // time. Example: a loan ending in three days displays date and time.
            if (drm.expirationDate != null) {
                final Calendar result = Calendar.getInstance();
                result.setTime(new Date());
                result.add(Calendar.DAY_OF_YEAR, 7);
                final DateFormat format = drm.expirationDate.after(result.getTime())
                        ? DateFormat.getDateInstance()
                        : DateFormat.getDateTimeInstance();
                addInfoRow(list, R.string.drm_expires, format.format(drm.expirationDate));
            }
        }
        showDrmInfo(drm);

        final View retry = findViewById(R.id.drm_refresh);
        retry.setVisibility(View.VISIBLE);
        // The retry button stays visible but is disabled while verification runs, so a reset
        // cannot start during a running check.
        retry.setEnabled(!drm.isVerificationInProgress);
        retry.setOnClickListener(v -> onDrmRetryClicked(v));
    }

    /**
     * Fetches the full entry again when the catalog's signed-in account differs from the one the
     * extras were built for and the book might be buyable. It skips when nobody is signed in, a
     * load runs, or the book has a generic acquisition. It also skips when the account already
     * matches and a handoff URL exists, or when there is neither a canBuy flag nor a handoff URL.
     */
    private void maybeReopenPurchase() {
        final StringPair installDocument = currentAuthDocument();
        final Intent intent = getIntent();
        if (installDocument == null || loadingEntry
                || intent.getBooleanExtra("readino.book.hasGenericAcquisition", false)) {
            return;
        }
        final boolean matchesDocument = matchesAuthDocument(installDocument);
        final boolean hasPurchaseUrl = !TextUtils.isEmpty(intent.getStringExtra("readino.book.purchaseHandoff"));
        if ((matchesDocument && hasPurchaseUrl)
                || !(intent.getBooleanExtra("readino.book.canBuy", false) || hasPurchaseUrl)) {
            return;
        }
        final String fullEntryUrl = intent.getStringExtra("readino.book.fullEntryUrl");
        // The account used for the last discovery is stored in the extras, so onResume does not
        // refetch again and again for the same account.
        final boolean discoveryAlreadyLoaded = installDocument.first.equals(
                intent.getStringExtra("readino.book.purchaseDiscoveryAuthenticationDocumentId")
        ) && installDocument.second.equals(
                intent.getStringExtra("readino.book.purchaseDiscoveryUserId")
        );
        if (!TextUtils.isEmpty(fullEntryUrl) && !discoveryAlreadyLoaded) {
            intent.putExtra("readino.book.purchaseDiscoveryAuthenticationDocumentId", installDocument.first);
            intent.putExtra("readino.book.purchaseDiscoveryUserId", installDocument.second);
            openEntryUrl(fullEntryUrl);
        }
    }

    private void onHomeClicked(View ignored) {
        runWithPurchaseRefresh(this::openHome);
    }

    /**
     * Remembers the intent and title for resumeDownload. When a download URL and origin exist, the
     * button is disabled until the local lookup decides between Open and Download; otherwise the
     * button is hidden.
     */
    private void updateDownloadButton(Intent intent, String entryTitle) {
        final MaterialButton downloadButton = findViewById(R.id.download_button);
        final String url = intent.getStringExtra("readino.book.downloadUrl");
        final String origin = intent.getStringExtra("readino.book.downloadOrigin");
        pendingIntent = intent;
        this.entryTitle = entryTitle;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(origin)) {
            downloadButton.setEnabled(false);
            return;
        }
        downloadButton.setVisibility(View.GONE);
    }

    /**
     * Replaces an empty message or the plain text "Download failed" with the localized generic
     * wording, then inserts the result into the download_failed format string.
     */
    private String describeDownloadError(String defaultMessage) {
        return getString(
                R.string.download_failed,
                TextUtils.isEmpty(defaultMessage) || "Download failed".equals(defaultMessage)
                        ? getString(R.string.download_failed_generic)
                        : defaultMessage
        );
    }

    private void goBack() {
        NavigationIntents.goBack(this);
    }

    /**
     * Returns the button to its idle Download state; a tap starts a download that does not open
     * the book when done.
     */
    private void setupDownloadButton(MaterialButton downloadButton, Intent intent) {
        downloadButton.setText(R.string.download);
        downloadButton.setEnabled(true);
        downloadButton.setOnClickListener(v -> startDownloadFromButton(downloadButton, intent, v));
    }

    private DownloadManager.DownloadListener downloadListenerFor(MaterialButton downloadButton, Intent intent) {
        return buildDownloadListener(downloadButton, intent, false);
    }

    private void onBackClicked(View ignored) {
        runWithPurchaseRefresh(this::goBack);
    }

    /**
     * Every navigation control goes through runWithPurchaseRefresh, which closes the controller's
     * panels before the action and refreshes the back, forward and bookmark state after it.
     */
    private void setupButtons() {
        final View back = findViewById(R.id.navigation_back);
        final View forward = findViewById(R.id.navigation_forward);
        findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.navigation_home).setOnClickListener(this::onHomeClicked);
        back.setOnClickListener(this::onBackClicked);
        forward.setOnClickListener(this::onForwardClicked);
        findViewById(R.id.navigation_shelves).setOnClickListener(this::onShelvesClicked);
        findViewById(R.id.bookmark).setOnClickListener(this::onBookmarkClicked);
        updateNavigationButtons();
    }

    /**
     * Builds the listener DownloadManager calls for this entry. All three callbacks hop to the UI
     * thread, and the view work is skipped after onDestroy. With openAfterDownload, a finished
     * download opens the reader and a failure clears the pending open request.
     */
    private DownloadManager.DownloadListener buildDownloadListener(
            MaterialButton downloadButton,
            Intent intent,
            boolean openAfterDownload
    ) {
        return new DownloadManager.DownloadListener() {
            // Clears downloadUrl even after destroy, so no later state check believes a listener
            // is still attached. The button then returns to Download and a long toast explains the
            // error.
            private void showFailure(ErrorResponse error, boolean openAfter, MaterialButton button, Intent currentIntent) {
                final String defaultMessage = NetworkErrorMessages.describeError(NetworkBookInfoActivity.this, error);
                downloadUrl = null;
                if (!destroyed) {
                    setBusy(false);
                    if (openAfter) {
                        clearOpenWhenReady();
                    }
                    setupDownloadButton(button, currentIntent);
                    MediaControls.makeText(NetworkBookInfoActivity.this,
                            describeDownloadError(defaultMessage), Toast.LENGTH_LONG).show();
                }
            }

            private void applyState(DownloadManager.DownloadState progress, MaterialButton button, Intent currentIntent) {
                // IDLE reports are ignored; only active states refresh the button text through
                // updateDownloadState.
                if (!destroyed && progress != DownloadManager.DownloadState.IDLE) {
                    updateDownloadState(button, currentIntent);
                }
            }

            // If the book should open and tryOpenBook manages it, nothing else is needed.
            // Otherwise resumeDownload runs a fresh lookup, which finds the new local copy and
            // turns the button into Open.
            private void onDownloaded(boolean shouldOpen, Book downloadedBook) {
                downloadUrl = null;
                if (!destroyed) {
                    setBusy(false);
                    if (shouldOpen) {
                        if (tryOpenBook(downloadedBook)) {
                            return;
                        }
                        clearOpenWhenReady();
                    }
                    resumeDownload();
                }
            }

            @Override
            public void onStateChanged(DownloadManager.DownloadState progress) {
                runOnUiThread(() -> applyState(progress, downloadButton, intent));
            }

            @Override
            public void onSuccess(Book downloadedBook) {
                runOnUiThread(() -> onDownloaded(openAfterDownload, downloadedBook));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                runOnUiThread(() -> showFailure(error, openAfterDownload, downloadButton, intent));
            }
        };
    }

    private void goForward() {
        NavigationIntents.goForward(this);
    }

    /**
     * Creates the shelf controller and its presenter, which share the toolbar with this screen.
     * Submitted searches are recorded in SearchHistory and pushed as a SEARCH history entry before
     * navigating, so back returns here. Sign-in requests are declined by returning false.
     */
    private void setupSearch(CharSequence title) {
        controller = new BookshelfController(
                this,
                new BookshelfController.ShelfListener() {
                    @Override
                    public void onCatalogReset() {
                        updateShelf();
                    }

                    @Override
                    public void onPanelsHidden() {
                    }

                    @Override
                    public boolean onSignInRequested() {
                        return false;
                    }

                    @Override
                    public void onSelectAction() {
                    }

                    @Override
                    public void onBrowse() {
                        presenter.notifyUpdated();
                    }

                    @Override
                    public void onFooterAction() {
                        presenter.notifyAdded();
                    }

                    @Override
                    public void onSearchTextChanged(String query) {
                        SearchHistory.get(NetworkBookInfoActivity.this).add(query);
                    }

                    @Override
                    public void onRefreshRequested() {
                        presenter.reloadShelf();
                    }

                    @Override
                    public void onSearchSubmitted(String query) {
                        SearchHistory.get(NetworkBookInfoActivity.this).add(query);
                        final NavigationHistory.Entry history =
                                new NavigationHistory.Entry(
                                        NavigationHistory.EntryType.SEARCH,
                                        query
                                );
                        NavigationHistory.getInstance(NetworkBookInfoActivity.this).push(history);
                        NavigationIntents.openEntry(
                                NetworkBookInfoActivity.this,
                                history
                        );
                    }
                },
                -1
        );
        // The presenter is built after the controller because it takes the controller as an
        // argument; updateShelf returns early while the presenter is null.
        controller.bindToolbar(title, null);
        presenter = new ShelfPresenter(
                this,
                controller,
                ShelfPresenter.createCallback(this, () -> refreshShelf())
        );
        updateShelf();
    }

    /**
     * Builds the request from the extras each time it is called. It serves both as the key for
     * DownloadManager.getState and as the request that starts a download. The description falls
     * back to the summary. The cached string stored by putEntryExtras under the same download URL
     * is passed along.
     */
    private DownloadManager.DownloadRequest buildDownloadRequest(Intent intent) {
        final String description = intent.getStringExtra("readino.book.description");
        return new DownloadManager.DownloadRequest(
                intent.getStringExtra("readino.book.downloadUrl"),
                intent.getStringExtra("readino.book.downloadOrigin"),
                intent.getStringExtra("readino.book.downloadMime"),
                intent.getStringExtra("readino.book.fullEntryUrl"),
                TextUtils.isEmpty(description)
                        ? intent.getStringExtra("readino.book.summary")
                        : description,
                BookStringCache.getByKey(intent.getStringExtra("readino.book.downloadUrl")),
                intent.getStringExtra("readino.book.rootCatalog"),
                intent.getStringExtra("readino.book.cover"),
                intent.getStringArrayExtra("readino.book.identityUrls")
        );
    }

    private void onForwardClicked(View ignored) {
        runWithPurchaseRefresh(this::goForward);
    }

    /**
     * Lists the local book's files by display name; the section is hidden when there is no local
     * book or it has no files.
     */
    private void updateFileList(Book localBook) {
        final View fileGroup = findViewById(R.id.files_section);
        final LinearLayout list = findViewById(R.id.files_list);
        list.removeAllViews();
        if (localBook != null) {
            for (UriFile file : BookFiles.getBookFiles(this, localBook)) {
                addInfoRow(list, R.string.file, UriNames.displayName(this, file.uri));
            }
        }
        fileGroup.setVisibility(list.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void resetPurchaseUiFlag(boolean success) {
        showPurchaseResult(success, null);
    }

    private void openShelves() {
        NavigationIntents.openShelves(this, false);
    }

    /**
     * Works out the Buy/Open button. signedIn means the catalog's account matches the extras;
     * anonymous means neither has one. Buying also needs a handoff URL and no generic acquisition.
     * A succeeded operation turns the button into Open. A live operation for the account disables
     * Buy. Example: signed in, handoff present, no stored operation gives an enabled Buy button.
     */
    private void updateBuyButton(Intent intent) {
        final MaterialButton buyButton = findViewById(R.id.buy_button);
        final StringPair currentAuth = currentAuthDocument();
        final boolean signedIn = matchesAuthDocument(currentAuth);
        final boolean anonymous = currentAuth == null && hasNoAuthDocument();
        final boolean noHandoff = TextUtils.isEmpty(intent.getStringExtra("readino.book.purchaseHandoff"));
        final boolean hasGenericAcquisition = intent.getBooleanExtra("readino.book.hasGenericAcquisition", false);
        final boolean canBuy = (signedIn || anonymous) && !noHandoff && !hasGenericAcquisition;
        final PurchaseStore store = PurchaseStore.getInstance(this);
        final PurchaseStore.PurchaseOperation operation = hasGenericAcquisition
                ? null
                : store.findSucceeded(rootUrl, currentPurchaseKey());
        final boolean hasOperation = operation != null;
        final boolean canBuyExtra = intent.getBooleanExtra("readino.book.canBuy", false);
        // The button appears only while the book is neither local nor downloadable and something
        // can be bought or opened.
        final boolean acquisitionVisible = !hasLocalBookOrDownload(intent)
                && (hasOperation || canBuy || canBuyExtra);
        final boolean alreadyPaid = canBuy
                && store.hasLiveOperation(PurchaseStore.accountKeyOf(currentAuth), rootUrl, currentPurchaseKey());
        final boolean buyEnabled = !purchaseInProgress && (hasOperation || (canBuy && !alreadyPaid));

        buyButton.setVisibility(acquisitionVisible ? View.VISIBLE : View.GONE);
        buyButton.setText(hasOperation ? R.string.open : R.string.buy);
        buyButton.setEnabled(buyEnabled);
        MdTintHelper.setViewAlpha(buyButton, buyEnabled ? 1.0f : 0.4f);
        buyButton.setOnClickListener(buyEnabled
                ? view -> onPurchaseClicked(hasOperation, operation, view)
                : null);
    }

    /**
     * Both outcomes reset the purchase UI; only failures add a toast, using the error's
     * description or a generic text when it is null.
     */
    private void showPurchaseResult(boolean success, ErrorResponse errorResponse) {
        if (success) {
            resetPurchaseUi();
            return;
        }
        resetPurchaseUi();
        if (!destroyed) {
            MediaControls.makeText(
                    this,
                    errorResponse == null
                            ? getString(R.string.purchase_failed)
                            : NetworkErrorMessages.describeError(this, errorResponse),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void onShelvesClicked(View ignored) {
        runWithPurchaseRefresh(this::openShelves);
    }

    /**
     * Shows one row per related catalog. A missing root id, a missing array or fewer than two
     * items hides the section.
     */
    private void updateRelatedLinks(Intent intent) {
        final String rootId = intent.getStringExtra("readino.book.rootCatalog");
        final String[] relatedLinkPairs = intent.getStringArrayExtra("readino.book.relatedLinks");
        final View relatedLinksGroup = findViewById(R.id.related_section);
        if (TextUtils.isEmpty(rootId)
                || relatedLinkPairs == null
                || relatedLinkPairs.length < 2) {
            relatedLinksGroup.setVisibility(View.GONE);
            return;
        }

        final ViewGroup container = findViewById(R.id.related_list);
        container.removeAllViews();
        // the array holds (title, catalog id) pairs
        for (int i = 0; i + 1 < relatedLinkPairs.length; i += 2) {
            final String title = relatedLinkPairs[i];
            final String catalogId = relatedLinkPairs[i + 1];
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(catalogId)) {
                continue;
            }
            final View row = getLayoutInflater().inflate(R.layout.related_link, container, false);
            final TextView relatedTitle = row.findViewById(R.id.link_title);
            relatedTitle.setText(title);
            final View button = row.findViewById(R.id.link_button);
            button.setContentDescription(title);
            button.setOnClickListener(v ->
                    onRelatedLinkClicked(rootId, catalogId, title, v));
            container.addView(row);
        }
        // The last row's divider is hidden, and the section is shown only if at least one pair was
        // valid.
        if (container.getChildCount() != 0) {
            final View lastRow = container.getChildAt(container.getChildCount() - 1);
            lastRow.findViewById(R.id.link_divider).setVisibility(View.GONE);
        }
        relatedLinksGroup.setVisibility(container.getChildCount() != 0
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Resets the purchase UI first, so the buy button is enabled again before the error toast.
     */
    private void showPurchaseError(int errorId) {
        resetPurchaseUi();
        if (!destroyed) {
            MediaControls.makeTextFromResource(this, errorId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bookmarks the current history entry under the book title, then refreshes the bookmark icon.
     */
    private void addBookmark() {
        NavigationIntents.addBookmark(this, NavigationHistory.getInstance(this).current(), entryTitle);
        updateNavigationButtons();
    }

    /**
     * The button is shown only when a full entry URL exists. A tap reloads that entry, and it is
     * disabled while a load or borrow runs.
     */
    private void updateAddBookmarkButton(Intent intent) {
        final View addButton = findViewById(R.id.refresh_button);
        addButton.setVisibility(
                TextUtils.isEmpty(intent.getStringExtra("readino.book.fullEntryUrl"))
                        ? View.GONE
                        : View.VISIBLE
        );
        addButton.setEnabled(!loadingEntry && !busy);
        addButton.setOnClickListener(this::onFullEntryClicked);
    }

    /**
     * Returns a library book only when the library knows the URI and its files are present on the
     * device. Any exception from parsing or lookup counts as not found.
     */
    private Book findLocalBook(LibraryClient libraryClient, String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        try {
            final Book byLink = libraryClient.getBookByUri(Uri.parse(link));
            if (byLink != null && BookFiles.hasLocalFiles(this, byLink)) {
                return byLink;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void refreshShelf() {
        presenter.reloadShelf();
    }

    /**
     * Shows one button for either saving or removing. When neither action is offered but a
     * saved-books URL exists, a row linking to the saved-books catalog is shown instead. Both
     * controls are disabled while a save request runs.
     */
    private void updateSavedButton(Intent intent) {
        final MaterialButton button = findViewById(R.id.save_button);
        final boolean removeAction = MatchUtils.matches(
                intent.getBooleanExtra("readino.book.canRemoveFromSaved", false),
                intent.getStringExtra("readino.book.savedBooksUrl"),
                intent.getStringExtra("readino.book.sourceCatalog")
        );
        final boolean saveAction = intent.getBooleanExtra("readino.book.canSaveForLater", false);
        final String savedBooksUrl = intent.getStringExtra("readino.book.savedBooksUrl");
        final String title = intent.getStringExtra("readino.book.savedBooksTitle");
        final String savedBooksTitle = TextUtils.isEmpty(title)
                ? getString(R.string.saved_books)
                : title;
        // A remove action takes priority for the label: when both flags hold, the button reads
        // remove_from_saved.
        final boolean saved = removeAction || saveAction;
        button.setVisibility(saved ? View.VISIBLE : View.GONE);
        button.setText(removeAction ? R.string.remove_from_saved : R.string.save_for_later);
        button.setEnabled(saved && !savedBooksBusy);
        button.setOnClickListener(saved
                ? view -> onSavedClicked(removeAction, view)
                : null);

        final View savedBooksRow = findViewById(R.id.saved_books_row);
        final boolean showSavedBooks = !saved && !TextUtils.isEmpty(savedBooksUrl);
        savedBooksRow.setVisibility(showSavedBooks ? View.VISIBLE : View.GONE);
        final TextView rowTitle = savedBooksRow.findViewById(R.id.link_title);
        rowTitle.setText(savedBooksTitle);
        savedBooksRow.findViewById(R.id.link_divider).setVisibility(View.GONE);
        final View rowButton = savedBooksRow.findViewById(R.id.link_button);
        rowButton.setContentDescription(savedBooksTitle);
        rowButton.setEnabled(showSavedBooks && !savedBooksBusy);
        rowButton.setOnClickListener(showSavedBooks
                ? view -> onSavedBooksClicked(savedBooksUrl, savedBooksTitle, view)
                : null);
    }

    private void showBorrowResult(boolean success, BookEntry.BorrowState fromState) {
        showBorrowMessage(success, fromState, null);
    }

    /**
     * Opens the library for a purchase that already succeeded; otherwise starts a new one.
     */
    private void onPurchaseClicked(boolean hasOperation, PurchaseStore.PurchaseOperation operation, View button) {
        if (hasOperation) {
            openPurchaseResult(operation);
            return;
        }
        buyEntry();
    }

    /**
     * Fills the horizontal similar-books strip from the catalog named by the extra, or hides the
     * section when there is none. Results that arrive after destroy, or after similarCatalog has
     * changed, are dropped.
     */
    private void setupSimilarBooks(String similarCatalogId) {
        final View similarGroup = findViewById(R.id.similar_section);
        if (TextUtils.isEmpty(similarCatalogId)) {
            similarGroup.setVisibility(View.GONE);
            return;
        }

        final RecyclerView recyclerView = findViewById(R.id.similar_list);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(
                        this,
                        RecyclerView.HORIZONTAL,
                        false
                )
        );
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(
                            Rect outRect,
                            View view,
                            RecyclerView parent,
                            RecyclerView.State state
                    ) {
                        // Half the spacing goes on every side, so neighbouring cards end up a full
                        // spacing apart. Example: a 16 px dimension gives 8 px per side and 16 px
                        // between cards.
                        final int value = getResources().getDimensionPixelSize(R.dimen.similar_spacing) / 2;
                        outRect.set(value, value, value, value);
                    }
                }
        );

        NativeFormats.initialize(this);
        final Catalog catalog = Catalog.restore(rootUrl, similarCatalogId);
        similarCatalog = catalog;
        catalog.requestMoreContent(new Catalog.Callback() {
            private void hideGroup(Catalog loadedCatalog, View groupView) {
                if (!destroyed && similarCatalog == loadedCatalog) {
                    groupView.setVisibility(View.GONE);
                }
            }

            // Flattens top-level entries and the entries of every group into one list. Groups are
            // closed after their entries are taken, and the section is hidden when no book entries
            // were found.
            private void showEntries(Catalog loadedCatalog, View groupView) {
                if (!destroyed && similarCatalog == loadedCatalog) {
                    final List<BookEntry> result = new ArrayList<>();
                    collectBookEntries(loadedCatalog.getEntries(), result);
                    for (CatalogGroup group : (List<CatalogGroup>) loadedCatalog.getGroups()) {
                        collectBookEntries(group.getEntries(), result);
                        group.close();
                    }
                    adapter.setEntries(result);
                    groupView.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                runOnUiThread(() -> hideGroup(catalog, similarGroup));
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> showEntries(catalog, similarGroup));
            }
        });
    }

    /**
     * Clears the busy state in every case once the activity is alive. Successes show nothing.
     * Failures show the given message, or a borrow or reserve failure text chosen by the starting
     * state: AVAILABLE means borrow, anything else means reserve.
     */
    private void showBorrowMessage(boolean success, BookEntry.BorrowState state, String failureMessage) {
        if (destroyed) {
            return;
        }
        setBusy(false);
        if (!success) {
            MediaControls.makeText(
                    this,
                    TextUtils.isEmpty(failureMessage)
                            ? getText(state == BookEntry.BorrowState.AVAILABLE
                            ? R.string.borrow_failed : R.string.reserve_failed)
                            : failureMessage,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void onRelatedLinkClicked(String rootId, String catalogId, String title, View ignored) {
        openCatalog(rootId, catalogId, title);
    }

    /**
     * IDLE means the Download button. Any other state shows Acquiring or Downloading and disables
     * the button. A listener is attached only when the download URL changed since the last attach.
     * If addListener returns false, the attach mark is cleared and resumeDownload checks the
     * situation again.
     */
    private void updateDownloadState(MaterialButton downloadButton, Intent intent) {
        final DownloadManager.DownloadState state = DownloadManager.getState(buildDownloadRequest(intent));
        if (state == DownloadManager.DownloadState.IDLE) {
            setupDownloadButton(downloadButton, intent);
            return;
        }

        downloadButton.setText(state == DownloadManager.DownloadState.ACQUIRING
                ? R.string.acquiring
                : R.string.downloading);
        downloadButton.setEnabled(false);
        downloadButton.setOnClickListener(null);
        if (!TextUtils.equals(downloadUrl, downloadUrlOf(intent))) {
            downloadUrl = downloadUrlOf(intent);
            if (!DownloadManager.addListener(buildDownloadRequest(intent), downloadListenerFor(downloadButton, intent))) {
                downloadUrl = null;
                resumeDownload();
            }
        }
    }

    /**
     * Clears the purchase flag and progress spinner, then recomputes the buy button from the
     * current extras; nothing happens after destroy.
     */
    private void resetPurchaseUi() {
        if (destroyed) {
            return;
        }
        purchaseInProgress = false;
        findViewById(R.id.progress).setVisibility(View.GONE);
        updateBuyButton(getIntent());
    }

    private void onFullEntryClicked(View button) {
        openFullEntry();
    }

    private void showNoPurchaseDialog() {
        new MonochromeDialogBuilder(this)
                .setTitle(R.string.purchase_title)
                .setMessage(R.string.purchase_unavailable)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Both saving and removing report through showBorrowOutcome, which also owns the saved-books
     * UI reset.
     */
    private void showSaveResult(boolean success, boolean removeAction) {
        showBorrowOutcome(success, removeAction, null);
    }

    private void onSavedClicked(boolean removeAction, View ignored) {
        updateSavedState(removeAction);
    }

    /**
     * Offers browser checkout only when the links have a browser URL and a browser is installed,
     * and QR checkout when the links have a QR URL. With neither, the unavailable dialog is shown.
     * The dialog shows the host of the handoff URL when there is one, and it cannot be dismissed
     * by an outside touch.
     */
    private void showPurchaseMethods(PurchasePreparation.PurchaseLinks links, String operationId) {
        final boolean canUseBrowser = links.hasUrl(PurchasePreparation.PurchaseMethod.browser)
                && PackageInfoUtil.hasWebBrowser(this);
        final boolean canUseQr = links.hasUrl(PurchasePreparation.PurchaseMethod.qr);
        if (!canUseBrowser && !canUseQr) {
            showNoPurchaseDialog();
            return;
        }

        final View view = getLayoutInflater().inflate(R.layout.purchase_dialog, null, false);
        ((TextView) view.findViewById(R.id.purchase_title)).setText(R.string.purchase_title);
        final TextView hostView = view.findViewById(R.id.purchase_host);
        final String handoff = getIntent().getStringExtra("readino.book.purchaseHandoff");
        final String host = TextUtils.isEmpty(handoff)
                ? ""
                : Uri.parse(handoff).getHost();
        if (TextUtils.isEmpty(host)) {
            hostView.setVisibility(View.GONE);
        } else {
            hostView.setText(host);
        }

        final ViewGroup container = view.findViewById(R.id.purchase_options);
        // The browser row keeps its bottom margin only when a QR row follows it.
        final View browserOption = canUseBrowser
                ? buildPurchaseOption(container, R$drawable.bks_ic_language, R.string.purchase_in_browser, canUseQr)
                : null;
        final View qrOption = canUseQr
                ? buildPurchaseOption(container, R$drawable.bks_ic_qr_code, R.string.purchase_with_qr, false)
                : null;
        if (browserOption != null) {
            container.addView(browserOption);
        }
        if (qrOption != null) {
            container.addView(qrOption);
        }

        final AlertDialog methodDialog =
                new MonochromeDialogBuilder(this).setView(view).create();
        methodDialog.setCanceledOnTouchOutside(false);
        if (browserOption != null) {
            browserOption.setOnClickListener(v -> onBrowserMethodClicked(methodDialog, links, operationId, v));
        }
        if (qrOption != null) {
            qrOption.setOnClickListener(v -> onQrMethodClicked(methodDialog, links, operationId, v));
        }
        view.findViewById(R.id.purchase_cancel).setOnClickListener(v -> methodDialog.cancel());
        DialogPresenter.show(this, methodDialog);
    }

    /**
     * Reports the end of a save or remove request, despite the name. save is the removeAction flag
     * of the caller. A non-null error's description wins. Otherwise success with save true reads
     * removed_from_saved, success with false reads saved_for_later, and failures use the matching
     * failed text. Successes use a short toast, failures a long one.
     */
    private void showBorrowOutcome(boolean success, boolean save, ErrorResponse error) {
        if (destroyed) {
            return;
        }
        savedBooksBusy = false;
        findViewById(R.id.progress).setVisibility(View.GONE);
        updateSavedButton(getIntent());
        MediaControls.makeText(
                this,
                error != null
                        ? NetworkErrorMessages.describeError(this, error)
                        : getString(success
                                ? save
                                ? R.string.removed_from_saved : R.string.saved_for_later
                                : save
                                ? R.string.remove_from_saved_failed : R.string.save_for_later_failed),
                success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG
        ).show();
    }

    private void onSavedBooksClicked(String savedBooksUrl, String title, View ignored) {
        openCatalog(rootUrl, savedBooksUrl, title);
    }

    /**
     * Shows or updates the QR checkout dialog. A bitmap that cannot be made gives a toast and no
     * dialog.
     */
    private void showQrDialog(String url, long expiresAt, String operationId) {
        // Side length: screenWidthDp minus 96, kept between 160 and 260 dp, then scaled by
        // density. Example: 360 dp wide at density 2 gives 264, capped to 260, so 520 px.
        final int qrSize = Math.round(
                Math.max(
                        160,
                        Math.min(
                                260,
                                getResources().getConfiguration().screenWidthDp - 96
                        )
                ) * getResources().getDisplayMetrics().density
        );
        final Bitmap bitmap = BearerAuthentication.createQrBitmap(url, qrSize);
        if (bitmap == null) {
            MediaControls.makeTextFromResource(this, R.string.qr_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // A dialog that is already open is reused. The new bitmap and deadline replace the old
        // ones, the opened notice is hidden again, and pending countdown callbacks are removed
        // before the runnable restarts, so only one countdown loop runs.
        if (dialog != null && coverView != null && countdownView != null && countdownRunnable != null) {
            purchaseKeyPending = operationId;
            qrDismissed = false;
            coverView.setImageBitmap(bitmap);
            for (final int id : new int[] {R.id.qr_hint, R.id.qr_image, R.id.qr_countdown}) {
                dialog.findViewById(id).setVisibility(View.VISIBLE);
            }
            dialog.findViewById(R.id.qr_opened).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.qr_cancel)).setText(android.R.string.cancel);
            deadlineMillis = expiresAt;
            autoNotified = false;
            countdownView.removeCallbacks(countdownRunnable);
            DialogPresenter.refresh(this, dialog, coverView);
            countdownRunnable.run();
            return;
        }

        final View view = getLayoutInflater().inflate(R.layout.qr_dialog, null, false);
        final ImageView imageView = view.findViewById(R.id.qr_image);
        imageView.getLayoutParams().width = qrSize;
        imageView.getLayoutParams().height = qrSize;
        imageView.setImageBitmap(bitmap);
        final TextView countdownTextView = view.findViewById(R.id.qr_countdown);
        coverView = imageView;
        countdownView = countdownTextView;
        deadlineMillis = expiresAt;
        autoNotified = false;
        qrDismissed = false;
        purchaseKeyPending = operationId;
        final AlertDialog qrDialog =
                new MonochromeDialogBuilder(this)
                        .setView(view)
                        .create();
        qrDialog.setCanceledOnTouchOutside(false);
        // updates the countdown every second; shortly before expiry the QR link is requested again
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the loop once this dialog is no longer current or checkout was opened; a
                // reused dialog keeps the same runnable.
                if (dialog != qrDialog || qrDismissed) {
                    return;
                }
                final long remainingMs = Math.max(
                        0L,
                        deadlineMillis - SystemClock.elapsedRealtime()
                );
                // Rounds up to whole seconds: 1500 ms shows 2, 1 ms shows 1, and only 0 ms
                // dismisses the dialog.
                final long remainingSeconds = (999L + remainingMs) / 1000L;
                if (remainingSeconds == 0L) {
                    qrDialog.dismiss();
                    return;
                }
                // Shows minutes and seconds: 125 seconds are shown as 2 and 5.
                countdownView.setText(
                        getString(
                                R.string.qr_countdown,
                                remainingSeconds / 60L,
                                remainingSeconds % 60L
                        )
                );
                if (remainingMs > 0L) {
                    // Within the last 30 seconds, one automatic startPurchase asks for a fresh QR
                    // link with autoOpen set. handlePurchaseOutcome shows it only if this dialog
                    // is still open.
                    if (remainingMs <= 30_000L && !autoNotified) {
                        autoNotified = true;
                        startPurchase(PurchasePreparation.PurchaseMethod.qr, 0, true, true);
                    }
                    // The next tick comes after one second, or sooner when less than a second
                    // remains.
                    countdownView.postDelayed(this, Math.min(1_000L, remainingMs));
                }
            }
        };
        // The dismiss listener resets the shared QR state only when this dialog is still the
        // current one.
        qrDialog.setOnDismissListener(completedDialog -> onQrDialogDismissed(qrDialog, completedDialog));
        view.findViewById(R.id.qr_cancel).setOnClickListener(v -> qrDialog.cancel());
        dialog = qrDialog;
        DialogPresenter.showWithImage(this, qrDialog, imageView);
        countdownRunnable.run();
    }

    /**
     * Shows a short time for a date on today's calendar day, and day plus abbreviated month
     * otherwise, for example "5 Mar". Era, year and day of year must all match.
     */
    private String formatBorrowTime(long value) {
        final Date date = new Date(value);
        final Calendar target = Calendar.getInstance();
        target.setTime(date);
        final Calendar now = Calendar.getInstance();
        final boolean sameDay = target.get(Calendar.ERA) == now.get(Calendar.ERA)
                && target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return sameDay
                ? DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
                : new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
    }

    private void onBrowserMethodClicked(
            AlertDialog methodDialog,
            PurchasePreparation.PurchaseLinks links,
            String operationId,
            View ignored
    ) {
        methodDialog.dismiss();
        openPurchaseMethod(PurchasePreparation.PurchaseMethod.browser, links, operationId);
    }

    /**
     * Switches the QR dialog to the checkout-opened state. It stops the countdown and turns off
     * any automatic refresh, hides the QR views, shows the opened notice and changes Cancel to OK.
     * Views are checked for null before use.
     */
    private void markQrOpened() {
        final AppCompatDialog current = dialog;
        if (current == null || qrDismissed) {
            return;
        }
        qrDismissed = true;
        autoNotified = true;
        if (countdownView != null && countdownRunnable != null) {
            countdownView.removeCallbacks(countdownRunnable);
        }
        for (final int id : new int[] {R.id.qr_hint, R.id.qr_image, R.id.qr_countdown}) {
            final View view = current.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        final View doneView = current.findViewById(R.id.qr_opened);
        if (doneView != null) {
            doneView.setVisibility(View.VISIBLE);
        }
        final TextView cancel = current.findViewById(R.id.qr_cancel);
        if (cancel != null) {
            cancel.setText(R.string.ok);
        }
    }

    /**
     * Called when the poller reports that authentication is ready for an anonymous purchase. It
     * closes any QR dialog, then hands the operation and continuation to the library without the
     * sign-in flag. A null continuation URI is passed on as null.
     */
    private void openLibraryForAnonymous(String operationId, String continuationLink) {
        if (dialog != null) {
            dialog.dismiss();
        }
        final Uri continuation = CatalogueLink.build2(this, continuationLink);
        openLibraryForPurchase(
                operationId,
                continuation != null ? continuation.toString() : null,
                false
        );
    }

    private void onQrMethodClicked(
            AlertDialog methodDialog,
            PurchasePreparation.PurchaseLinks links,
            String operationId,
            View ignored
    ) {
        methodDialog.dismiss();
        openPurchaseMethod(PurchasePreparation.PurchaseMethod.qr, links, operationId);
    }

    /**
     * Records the URL before starting, so updateDownloadState will not attach a second listener.
     * When startDownload returns false, the button is synced with the state DownloadManager
     * reports.
     */
    private void startDownload(MaterialButton downloadButton, Intent intent, boolean openAfterDownload) {
        final DownloadManager.DownloadRequest request = buildDownloadRequest(intent);
        downloadUrl = request.href;
        if (!DownloadManager.startDownload(
                getApplicationContext(),
                request,
                buildDownloadListener(downloadButton, intent, openAfterDownload)
        )) {
            updateDownloadState(downloadButton, intent);
        }
    }

    /**
     * Turns a purchase preparation response into UI. Non-anonymous results are dropped with an
     * error when the signed-in account changed while the request ran. Links missing means owned or
     * unavailable. Otherwise the operation is stored and polled and a checkout method is chosen.
     */
    private void handlePurchaseOutcome(
            PurchasePreparation.PurchaseMethod preferredMethod,
            StringPair requestDocument,
            boolean anonymous,
            PurchasePreparation.PurchaseResult result,
            boolean autoOpen
    ) {
        if (destroyed) {
            return;
        }
        final StringPair installDocument = currentAuthDocument();
        if (!anonymous
                && (installDocument == null
                || !requestDocument.first.equals(installDocument.first)
                || !requestDocument.second.equals(installDocument.second))) {
            showPurchaseError(R.string.purchase_account_mismatch);
            return;
        }
        if (result.links == null) {
            // For an owned book, the stored operation is removed and the handoff extra emptied.
            // The full entry is then reloaded so the screen shows the book's acquisition instead
            // of Buy.
            if (!anonymous && result.alreadyOwned) {
                PurchaseStore.getInstance(this)
                        .removeForAccount(PurchaseStore.accountKeyOf(installDocument), currentPurchaseKey());
                getIntent().putExtra("readino.book.purchaseHandoff", "");
                openEntryUrl(getIntent().getStringExtra("readino.book.fullEntryUrl"));
                resetPurchaseUi();
                return;
            }
            resetPurchaseUi();
            if (dialog != null) {
                dialog.dismiss();
            }
            showNoPurchaseDialog();
            return;
        }

        final Intent intent = getIntent();
        // Anonymous operations are keyed by catalog root, account operations by the account key.
        // Both record ISBN, entry URL, status URL and credential.
        final PurchaseStore.PurchaseOperation operation = anonymous
                ? PurchaseStore.PurchaseOperation.createAnonymous(
                intent.getStringExtra("readino.book.isbn"),
                intent.getStringExtra("readino.book.fullEntryUrl"),
                rootUrl,
                result.links.statusUrl,
                result.links.credential
        )
                : new PurchaseStore.PurchaseOperation(
                        PurchaseStore.accountKeyOf(installDocument),
                        intent.getStringExtra("readino.book.isbn"),
                        intent.getStringExtra("readino.book.fullEntryUrl"),
                        rootUrl,
                        result.links.statusUrl,
                        result.links.credential
                );
        final PurchaseStore.PurchaseOperation storedOperation =
                PurchaseStore.getInstance(this).upsert(operation);
        // A failed store write ends the attempt; automatic refreshes end quietly and user-started
        // ones show the failure toast.
        if (storedOperation == null) {
            resetPurchaseUiFlag(autoOpen);
            return;
        }

        PurchaseStatusPoller.getInstance(this).scheduleImmediate();
        resetPurchaseUi();
        // If an operation is already live for this account and book, no new checkout UI is opened.
        if (PurchaseStore.getInstance(this).hasLiveOperation(
                PurchaseStore.accountKeyOf(installDocument),
                rootUrl,
                currentPurchaseKey()
        )) {
            return;
        }
        // When the preferred method has no URL, any QR dialog is closed and the user chooses from
        // what is offered. Example: an automatic QR refresh whose response has only a browser
        // link.
        if (preferredMethod != null && !result.links.hasUrl(preferredMethod)) {
            if (dialog != null) {
                dialog.dismiss();
            }
            showPurchaseMethods(result.links, storedOperation.id);
            return;
        }
        if (preferredMethod == null) {
            showPurchaseMethods(result.links, storedOperation.id);
            return;
        }
        if (preferredMethod == PurchasePreparation.PurchaseMethod.browser) {
            openPurchaseMethod(preferredMethod, result.links, storedOperation.id);
            return;
        }
        // A QR link from an automatic refresh is shown only while the dialog is still open;
        // user-started QR requests always show it.
        if (!autoOpen || dialog != null) {
            showQrDialog(result.links.qrUrl, result.links.qrExpiry, storedOperation.id);
        }
    }

    /**
     * Clears the shared QR state only when the dismissed dialog is still current, and stops its
     * pending countdown ticks first.
     */
    private void onQrDialogDismissed(AlertDialog qrDialog, DialogInterface completedDialog) {
        if (dialog == qrDialog) {
            if (countdownView != null && countdownRunnable != null) {
                countdownView.removeCallbacks(countdownRunnable);
            }
            dialog = null;
            coverView = null;
            countdownView = null;
            countdownRunnable = null;
            deadlineMillis = 0L;
            autoNotified = false;
            qrDismissed = false;
            purchaseKeyPending = "";
        }
    }

    /**
     * Picks the OPDS relation: an UNAVAILABLE book is reserved if the entry offers reserve and
     * borrowed otherwise, and every other state borrows. Only borrowing an AVAILABLE book is
     * followed by a download. Example: UNAVAILABLE with reserve offered runs reserve and then
     * reloads the entry.
     */
    private void startBorrow(BookEntry target, BookEntry.BorrowState fromState) {
        setBusy(true);
        String actionRel;
        if (fromState == BookEntry.BorrowState.UNAVAILABLE) {
            actionRel = "http://opds-spec.org/acquisition/reserve";
            if (!target.hasAction("http://opds-spec.org/acquisition/reserve")) {
                actionRel = "http://opds-spec.org/acquisition/borrow";
            }
        } else {
            actionRel = "http://opds-spec.org/acquisition/borrow";
        }
        final boolean downloadAfterOpen = "http://opds-spec.org/acquisition/borrow".equals(actionRel)
                && fromState == BookEntry.BorrowState.AVAILABLE;
        // The history entry is captured before the request, so the result can tell whether the
        // user is still on this book's history entry.
        final NavigationHistory.Entry historyBookmark = entryFromIntent(getIntent());
        // The action runs on a duplicate, so the callbacks own and close their own copy whatever
        // happens to the original.
        final BookEntry initiatingEntry = target.duplicate();
        initiatingEntry.runAction(actionRel, new Catalog.Callback() {
            private void onBorrowFailure(BookEntry.BorrowState state, ErrorResponse errorResponse) {
                showBorrowMessage(false, state, NetworkErrorMessages.describeError(NetworkBookInfoActivity.this, errorResponse));
            }

            private void onBorrowResult(
                    boolean download,
                    BookEntry borrowedEntry,
                    NavigationHistory.Entry bookmark,
                    BookEntry.BorrowState state
            ) {
                // Without a download, the entry is just reloaded so the new borrow or reservation
                // state appears.
                if (!download) {
                    borrowedEntry.close();
                    if (!destroyed) {
                        setBusy(false);
                        openEntryUrl(getIntent().getStringExtra("readino.book.fullEntryUrl"));
                    }
                    return;
                }
                final DownloadManager.DownloadRequest request = DownloadManager.DownloadRequest.fromEntry(borrowedEntry);
                if (!destroyed) {
                    // Refreshes extras, the current entry and the matching history entry from the
                    // borrowed entry before closing it, so the screen and history reflect the
                    // loan.
                    putEntryExtras(getIntent(), borrowedEntry);
                    setCurrentEntry(borrowedEntry.duplicate());
                    final NavigationHistory navigationHistory = NavigationHistory.getInstance(NetworkBookInfoActivity.this);
                    if (bookmark.equals(navigationHistory.current())) {
                        navigationHistory.replaceCurrent(entryFromIntent(getIntent()));
                    }
                    updateBorrowButton(getIntent());
                    updateBuyButton(getIntent());
                }
                borrowedEntry.close();
                // An unusable download request ends as a borrow failure. Otherwise busy stays set
                // until the download listener reports success or failure.
                if (!request.isValid()) {
                    showBorrowResult(false, state);
                    return;
                }
                final MaterialButton downloadButton = findViewById(R.id.download_button);
                downloadUrl = request.href;
                if (!destroyed) {
                    downloadButton.setVisibility(View.VISIBLE);
                }
                DownloadManager.startDownload(
                        getApplicationContext(),
                        request,
                        downloadListenerFor(downloadButton, getIntent())
                );
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> onBorrowResult(downloadAfterOpen, initiatingEntry, historyBookmark, fromState));
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                // The duplicate is closed on the callback's thread before the failure message is
                // posted.
                initiatingEntry.close();
                runOnUiThread(() -> onBorrowFailure(fromState, errorResponse));
            }
        });
    }

    /**
     * Follows the continuation URL the poller reports once an entry changed. Any dialog is closed.
     * The fetch happens only while visible and not already opening a book. When the same-device
     * purchase matches and the continuation is this entry, openAfterPurchase is set so
     * onPurchaseEntryFetched can open the book once it is acquirable.
     */
    private void onPurchaseDone(String continuationUrl) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (!destroyed && resumed && !isOpenWhenReady()) {
            if (currentPurchase() != null
                    && continuationUrl.equals(getIntent().getStringExtra("readino.book.fullEntryUrl"))) {
                getIntent().putExtra("readino.book.openAfterPurchase", true);
            }
            getIntent().putExtra("readino.book.purchaseHandoff", "");
            openEntryUrl(continuationUrl);
        }
    }

    /**
     * Handles an ACTION_VIEW deep link and returns false when the caller should finish. A
     * purchased link with a stored operation goes to the library. Otherwise openWhenReady is set.
     * A local copy opens the reader at once; otherwise the entry is fetched and
     * onLinkedEntryFetched rebuilds the screen.
     */
    private boolean handleViewIntent(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        final Uri data = intent.getData();
        final CatalogueLink link = CatalogueLink.parse(this, data);
        if (link == null) {
            return false;
        }
        if (link.source == CatalogueLink.LinkSource.purchased) {
            final PurchaseStore.PurchaseOperation operation =
                    PurchaseStore.getInstance(this).findByProduct(rootUrl, link.bookId);
            if (operation != null) {
                openLibraryForPurchase(operation.id, data.toString(), true);
                return true;
            }
        }
        intent.putExtra("readino.book.openWhenReady", true);
        // The entry URL is the server URL plus "/book/" and the encoded id, so an id of "a b"
        // becomes "a%20b".
        final String entryUrl = CatalogSelection.getServerUrl(this) + "/book/" + Uri.encode(link.bookId);
        final Book presentBook = findLocalBook(LibraryClient.getInstance(this), entryUrl);
        if (presentBook != null) {
            openBookInReader(presentBook);
            finish();
            return true;
        }
        final BookEntry linkedEntry = rootCatalog.findBookByUrl(entryUrl);
        if (linkedEntry == null) {
            return false;
        }
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        linkedEntry.update(error ->
                onLinkedEntryFetchedAsync(linkedEntry, link, data, intent, error));
        return true;
    }

    /**
     * Runs the save or remove action and reports the result. On success, extras and the matching
     * history entry are refreshed. The entry is not closed here: both callers pass the activity's
     * current entry, owned by the entry field.
     */
    private void saveForLater(BookEntry loadedEntry, String actionRel, boolean removeAction) {
        setSavingState(true);
        loadedEntry.runAction(actionRel, new Catalog.Callback() {
            private void onSaveFailure(boolean remove, ErrorResponse errorResponse) {
                showBorrowOutcome(false, remove, errorResponse);
            }

            private void onSaveSuccess(BookEntry savedEntry, boolean remove) {
                if (destroyed) {
                    return;
                }
                putEntryExtras(getIntent(), savedEntry);
                showSaveResult(true, remove);
                replaceHistoryEntry();
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> onSaveSuccess(loadedEntry, removeAction));
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                runOnUiThread(() -> onSaveFailure(removeAction, errorResponse));
            }
        });
    }

    /**
     * Reacts only to the operation shown in the QR dialog. A final status closes the dialog and
     * refreshes the buy button. A QR checkout that was opened or whose payment started switches
     * the dialog to its opened notice.
     */
    private void onPurchaseStatusChanged(
            String operationId,
            PurchaseStore.OperationStatus status,
            PurchaseStore.CheckoutMode checkoutMode,
            PurchaseStore.CheckoutState checkoutState
    ) {
        if (!operationId.equals(purchaseKeyPending)) {
            return;
        }
        if (status.isFinal()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            updateBuyButton(getIntent());
            return;
        }
        if (checkoutMode == PurchaseStore.CheckoutMode.qr
                && (checkoutState == PurchaseStore.CheckoutState.opened
                || checkoutState == PurchaseStore.CheckoutState.payment_started)) {
            markQrOpened();
        }
    }

    /**
     * Starts this activity for a book with no source catalog.
     */
    static void startForEntry(Context context, BookEntry bookEntry) {
        launchFor(context, bookEntry, null);
    }

    /**
     * Rewrites the current history entry from the extras only when it equals an entry built from
     * them, so another destination is never overwritten.
     */
    private void replaceHistoryEntry() {
        final NavigationHistory navigationHistory = NavigationHistory.getInstance(this);
        final NavigationHistory.Entry active = navigationHistory.current();
        final NavigationHistory.Entry incoming = entryFromIntent(getIntent());
        if (incoming.equals(active)) {
            navigationHistory.replaceCurrent(incoming);
        }
    }

    /**
     * Both outcomes refresh the buy button; a succeeded operation also closes any open dialog.
     */
    private void onOperationStatus(PurchaseStore.OperationStatus status) {
        if (status == PurchaseStore.OperationStatus.succeeded) {
            if (dialog != null) {
                dialog.dismiss();
            }
            updateBuyButton(getIntent());
            return;
        }
        updateBuyButton(getIntent());
    }

    /**
     * Opens this activity for a book entry. It copies the external-entry marker from a launching
     * activity and writes the entry's extras, and it parks a duplicate in pendingEntries for
     * onCreate. Non-activity contexts need FLAG_ACTIVITY_NEW_TASK. If startActivity throws a
     * RuntimeException, the parked duplicate is removed and closed before the exception is
     * rethrown.
     */
    static void launchFor(
            Context context,
            BookEntry bookEntry,
            String sourceCatalogId
    ) {
        final Intent intent = new Intent(context, NetworkBookInfoActivity.class);
        NavigationIntents.markInternalEntry(intent);
        final boolean launchedFromActivity = context instanceof Activity;
        if (launchedFromActivity) {
            NavigationIntents.copyExternalEntry(((Activity) context).getIntent(), intent);
        }
        putEntryExtras(intent, bookEntry);
        intent.putExtra("readino.book.sourceCatalog", sourceCatalogId);
        final String pendingKey = UUID.randomUUID().toString();
        pendingEntries.put(pendingKey, bookEntry.duplicate());
        intent.putExtra("readino.book.entryKey", pendingKey);
        if (!launchedFromActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            final Entry removed = pendingEntries.remove(pendingKey);
            if (removed != null) {
                removed.close();
            }
            throw e;
        }
    }

    /**
     * Syncs back and forward availability and the bookmark icon with the current navigation
     * history entry.
     */
    private void updateNavigationButtons() {
        NavigationIntents.updateNavigationButtons(
                this,
                findViewById(R.id.navigation_back),
                findViewById(R.id.navigation_forward)
        );
        NavigationIntents.updateBookmarkIcon(
                this,
                (ImageView) findViewById(R.id.bookmark),
                NavigationHistory.getInstance(this).current()
        );
    }

    /**
     * True when a local copy was found or the extras describe a usable download; buy and borrow
     * buttons hide in that case.
     */
    private boolean hasLocalBookOrDownload(Intent intent) {
        return book != null
                || buildDownloadRequest(intent).isValid();
    }

    /**
     * Sends the user to the library to finish a stored operation, with the continuation built from
     * the operation's canonical URL and the sign-in flag set.
     */
    private void openPurchaseResult(PurchaseStore.PurchaseOperation operation) {
        final Uri continuation = CatalogueLink.build2(this, operation.canonicalUrl);
        openLibraryForPurchase(operation.id, continuation != null ? continuation.toString() : null, true);
    }

    /**
     * Passes the root catalog to the shelf. The last argument is true only when the catalog is
     * open, the root URL is set and it is not the catalog currently selected.
     */
    private void updateShelf() {
        final ShelfPresenter shelfPresenter = presenter;
        if (shelfPresenter == null) {
            return;
        }
        final Catalog catalog = rootCatalog;
        final String root = rootUrl;
        shelfPresenter.update(catalog, root, null,
                catalog != null && !TextUtils.isEmpty(root) && !CatalogSelection.isCurrentUrl(this, rootUrl));
    }

    /**
     * The extra stores ordinal plus one, so valid values run from 1 to the number of states; 0 or
     * a missing extra means no borrow info.
     */
    private static boolean isBorrowStateValid(Intent intent) {
        final int state = intent.getIntExtra("readino.book.borrowState", 0);
        return state >= 1 && state <= BookEntry.BorrowState.values().length;
    }

    /**
     * Hands a purchase operation to LibraryActivity, reusing an existing instance through
     * CLEAR_TOP and SINGLE_TOP, and finishes this screen.
     */
    private void openLibraryForPurchase(String operationId, String fullEntryUrl, boolean signIn) {
        final Intent intent = new Intent(this, LibraryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("readino.anonymous.purchase.operation", operationId);
        if (!TextUtils.isEmpty(fullEntryUrl)) {
            intent.putExtra("readino.anonymous.purchase.continuation", fullEntryUrl);
        }
        if (signIn) {
            intent.putExtra("readino.anonymous.purchase.authenticate", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Continues a chosen checkout method. A live operation only resets the UI. A missing browser
     * app returns to the chooser, and a missing URL shows the unavailable dialog. When
     * links.isValidFor(method, 60 s) holds, new links are requested. Otherwise browser checkout
     * opens externally and QR checkout shows the dialog.
     */
    private void openPurchaseMethod(
            PurchasePreparation.PurchaseMethod method,
            PurchasePreparation.PurchaseLinks links,
            String operationId
    ) {
        final PurchaseStore store = PurchaseStore.getInstance(this);
        if (store.hasLiveOperation(PurchaseStore.accountKeyOf(currentAuthDocument()), rootUrl, currentPurchaseKey())) {
            resetPurchaseUi();
            return;
        }
        if (method == PurchasePreparation.PurchaseMethod.browser
                && !PackageInfoUtil.hasWebBrowser(this)) {
            showPurchaseMethods(links, operationId);
            return;
        }
        if (!links.hasUrl(method)) {
            showNoPurchaseDialog();
            return;
        }
        if (links.isValidFor(method, 60_000L)) {
            startPurchase(method, 0, true, false);
            return;
        }
        if (method == PurchasePreparation.PurchaseMethod.browser) {
            // Marking the operation as same-device and setting resumePurchase makes onResume poll
            // and reload the entry when the user returns from the browser.
            store.selectSameDevicePurchase(operationId);
            getIntent().putExtra("readino.book.resumePurchase", true);
            openBrowserPurchase(links.browserUrl, operationId);
            return;
        }
        showQrDialog(links.qrUrl, links.qrExpiry, operationId);
    }

    private void hideDrmPanel() {
        findViewById(R.id.drm_section).setVisibility(View.GONE);
    }

    /**
     * Consumes the openWhenReady flag whether or not it opens. The reader starts only while the
     * activity is resumed and not finishing; otherwise the request is dropped.
     */
    private boolean tryOpenBook(Book localBook) {
        if (!isOpenWhenReady()) {
            return false;
        }
        if (resumed && !destroyed && !isFinishing()) {
            clearOpenWhenReady();
            openBookInReader(localBook);
            return true;
        }
        clearOpenWhenReady();
        return false;
    }

    /**
     * Serializes the extras into a history payload that intentForEntry can turn back into an
     * Intent. The entry key is the full entry URL, then the alternate URL, then the download URL.
     * A JSONException leaves a partial payload.
     */
    private static NavigationHistory.Entry entryFromIntent(Intent intent) {
        final JSONObject payload = new JSONObject();
        try {
            for (String field : new String[] {
                    "readino.book.title",
                    "readino.book.cover",
                    "readino.book.price",
                    "readino.book.oldPrice",
                    "readino.book.isbn",
                    "readino.book.format",
                    "readino.book.summary",
                    "readino.book.description",
                    "readino.book.similarCatalog",
                    "readino.book.rootCatalog",
                    "readino.book.downloadUrl",
                    "readino.book.downloadOrigin",
                    "readino.book.downloadMime",
                    "readino.book.fullEntryUrl",
                    "readino.book.alternateUrl",
                    "readino.book.purchaseHandoff",
                    "readino.book.authenticationDocumentId",
                    "readino.book.publicationUserId",
                    "readino.book.borrowTitle",
                    "readino.book.savedBooksUrl",
                    "readino.book.savedBooksTitle",
                    "readino.book.sourceCatalog"
            }) {
                final String value = intent.getStringExtra(field);
                if (value != null) {
                    payload.put(field, value);
                }
            }
            payload.put("readino.book.canBuy", intent.getBooleanExtra("readino.book.canBuy", false));
            payload.put("readino.book.hasGenericAcquisition",
                    intent.getBooleanExtra("readino.book.hasGenericAcquisition", false));
            payload.put("readino.book.hasSupportedGenericAcquisition",
                    intent.getBooleanExtra("readino.book.hasSupportedGenericAcquisition", false));
            payload.put("readino.book.canSaveForLater",
                    intent.getBooleanExtra("readino.book.canSaveForLater", false));
            payload.put("readino.book.canRemoveFromSaved",
                    intent.getBooleanExtra("readino.book.canRemoveFromSaved", false));
            payload.put("readino.book.borrowState",
                    intent.getIntExtra("readino.book.borrowState", 0));
            payload.put("readino.book.borrowUntil",
                    intent.getLongExtra("readino.book.borrowUntil", 0L));
            payload.put("readino.book.sourceTimestamp",
                    intent.getLongExtra("readino.book.sourceTimestamp", 0L));
            for (String field : new String[] {
                    "readino.book.authors",
                    "readino.book.tags",
                    "readino.book.imprints",
                    "readino.book.publishers",
                    "readino.book.relatedLinks",
                    "readino.book.identityUrls"
            }) {
                final String[] values = intent.getStringArrayExtra(field);
                if (values != null) {
                    payload.put(field, new JSONArray(values));
                }
            }
        } catch (JSONException ignored) {
        }

        String reference = intent.getStringExtra("readino.book.fullEntryUrl");
        if (TextUtils.isEmpty(reference)) {
            reference = intent.getStringExtra("readino.book.alternateUrl");
        }
        if (TextUtils.isEmpty(reference)) {
            reference = intent.getStringExtra("readino.book.downloadUrl");
        }
        if (!TextUtils.isEmpty(reference)) {
            return new NavigationHistory.Entry(NavigationHistory.EntryType.NETWORK_BOOK, reference, payload);
        }

        // Without any URL the key is title, newline and comma-joined authors, for example
        // "X\nA,B". A missing title is appended as the text "null".
        final StringBuilder identity = new StringBuilder()
                .append(intent.getStringExtra("readino.book.title"))
                .append("\n")
                .append(TextUtils.join(",",
                        intent.getStringArrayExtra("readino.book.authors") != null
                                ? intent.getStringArrayExtra("readino.book.authors")
                                : new String[0]));
        return new NavigationHistory.Entry(
                NavigationHistory.EntryType.NETWORK_BOOK,
                identity.toString(),
                payload
        );
    }

    /**
     * When no app can view the checkout URL, the stored operation is removed and resumePurchase
     * cleared, so onResume does not treat it as a purchase in progress.
     */
    private void openBrowserPurchase(String checkoutUrl, String operationId) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)));
        } catch (ActivityNotFoundException e) {
            PurchaseStore.getInstance(this).removeById(operationId);
            getIntent().removeExtra("readino.book.resumePurchase");
            MediaControls.makeTextFromResource(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private CharSequence htmlOf(String summary) {
        if (TextUtils.isEmpty(summary)) {
            return null;
        }
        return HtmlText.toHtmlText(summary);
    }

    /**
     * Moves the cached string from the download URL key onto the book before opening it, then
     * opens the reader with CLEAR_TOP. Once the reader starts, the same-device purchase operation
     * for this entry is deleted. If no activity handles the intent, nothing is changed.
     */
    private void openBookInReader(Book localBook) {
        final String updateUrl = BookStringCache.getByKey(
                getIntent().getStringExtra("readino.book.downloadUrl")
        );
        if (!TextUtils.isEmpty(updateUrl)) {
            BookStringCache.putForBook(localBook, updateUrl);
        }
        final Intent intent = ActivityRoute.VIEW.createIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BookIntents.putBookInIntent(intent, localBook);
        try {
            startActivity(intent);
            final PurchaseStore.PurchaseOperation operation = currentPurchase();
            if (operation != null) {
                PurchaseStore.getInstance(this).removeById(operation.id);
            }
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Rebuilds an Intent from a history entry's payload. Only keys present in the payload are
     * copied, so missing flags keep their Intent defaults.
     */
    static Intent intentForEntry(Context context, NavigationHistory.Entry entry) {
        final Intent intent = new Intent(context, NetworkBookInfoActivity.class);
        NavigationIntents.putEntryExtras(intent, entry);
        final JSONObject payload = entry.getData();
        copyJsonFields(
                intent,
                payload,
                "readino.book.title",
                "readino.book.cover",
                "readino.book.price",
                "readino.book.oldPrice",
                "readino.book.isbn",
                "readino.book.format",
                "readino.book.summary",
                "readino.book.description",
                "readino.book.similarCatalog",
                "readino.book.rootCatalog",
                "readino.book.downloadUrl",
                "readino.book.downloadOrigin",
                "readino.book.downloadMime",
                "readino.book.fullEntryUrl",
                "readino.book.alternateUrl",
                "readino.book.purchaseHandoff",
                "readino.book.authenticationDocumentId",
                "readino.book.publicationUserId",
                "readino.book.borrowTitle",
                "readino.book.savedBooksUrl",
                "readino.book.savedBooksTitle",
                "readino.book.sourceCatalog"
        );
        if (payload.has("readino.book.sourceTimestamp")) {
            intent.putExtra(
                    "readino.book.sourceTimestamp",
                    payload.optLong("readino.book.sourceTimestamp", 0L)
            );
        }
        putStringArray(intent, payload, "readino.book.authors");
        putStringArray(intent, payload, "readino.book.tags");
        putStringArray(intent, payload, "readino.book.imprints");
        putStringArray(intent, payload, "readino.book.publishers");
        putStringArray(intent, payload, "readino.book.relatedLinks");
        putStringArray(intent, payload, "readino.book.identityUrls");
        if (payload.has("readino.book.canBuy")) {
            intent.putExtra("readino.book.canBuy",
                    payload.optBoolean("readino.book.canBuy", false));
        }
        if (payload.has("readino.book.hasGenericAcquisition")) {
            intent.putExtra("readino.book.hasGenericAcquisition",
                    payload.optBoolean("readino.book.hasGenericAcquisition", false));
        }
        if (payload.has("readino.book.hasSupportedGenericAcquisition")) {
            intent.putExtra("readino.book.hasSupportedGenericAcquisition",
                    payload.optBoolean("readino.book.hasSupportedGenericAcquisition", false));
        }
        if (payload.has("readino.book.canSaveForLater")) {
            intent.putExtra("readino.book.canSaveForLater",
                    payload.optBoolean("readino.book.canSaveForLater", false));
        }
        if (payload.has("readino.book.canRemoveFromSaved")) {
            intent.putExtra("readino.book.canRemoveFromSaved",
                    payload.optBoolean("readino.book.canRemoveFromSaved", false));
        }
        if (payload.has("readino.book.borrowState")) {
            intent.putExtra("readino.book.borrowState",
                    payload.optInt("readino.book.borrowState", 0));
        }
        if (payload.has("readino.book.borrowUntil")) {
            intent.putExtra("readino.book.borrowUntil",
                    payload.optLong("readino.book.borrowUntil", 0L));
        }
        return intent;
    }

    /**
     * Pushes a CATALOG history entry keyed by root, newline and identifier, then navigates to it.
     */
    private void openCatalog(String root, String identifier, String title) {
        final JSONObject data = new JSONObject();
        try {
            data.put("root", root);
            data.put("identifier", identifier);
            data.put("title", title);
        } catch (JSONException ignored) {
        }
        final NavigationHistory.Entry historyEntry = new NavigationHistory.Entry(
                NavigationHistory.EntryType.CATALOG,
                root + "\n" + identifier,
                data
        );
        NavigationHistory.getInstance(this).push(historyEntry);
        NavigationIntents.openEntry(this, historyEntry);
    }

    /**
     * True when the extras record no account for the book, one of the two tests for an anonymous
     * purchase.
     */
    private boolean hasNoAuthDocument() {
        final Intent intent = getIntent();
        return TextUtils.isEmpty(intent.getStringExtra("readino.book.authenticationDocumentId"))
                && TextUtils.isEmpty(intent.getStringExtra("readino.book.publicationUserId"));
    }

    /**
     * Shared wrapper for navigation taps: closes the controller's panels, runs the action, then
     * refreshes the navigation buttons.
     */
    private void runWithPurchaseRefresh(Runnable action) {
        controller.hideAllPanels();
        action.run();
        updateNavigationButtons();
    }

    private boolean isOpenWhenReady() {
        return getIntent().getBooleanExtra("readino.book.openWhenReady", false);
    }

    /**
     * Purchases for this screen are identified by ISBN together with full entry URL; the poller,
     * the store queries and the dialogs all compare against this key.
     */
    private String currentPurchaseKey() {
        final Intent intent = getIntent();
        return PurchaseStore.purchaseKey(
                intent.getStringExtra("readino.book.isbn"),
                intent.getStringExtra("readino.book.fullEntryUrl")
        );
    }

    /**
     * True only when the catalog's account matches both ids stored in the extras; a null pair is
     * never a match.
     */
    private boolean matchesAuthDocument(StringPair installDocument) {
        final Intent intent = getIntent();
        return installDocument != null
                && installDocument.first.equals(intent.getStringExtra("readino.book.authenticationDocumentId"))
                && installDocument.second.equals(intent.getStringExtra("readino.book.publicationUserId"));
    }

    /**
     * The layout params come from inflating into the container, so the cast requires the container
     * to be a LinearLayout.
     */
    private View buildPurchaseOption(ViewGroup container, int iconId, int titleId, boolean showMargin) {
        final View row = getLayoutInflater().inflate(R.layout.purchase_option, container, false);
        ((ImageView) row.findViewById(R.id.option_icon)).setImageResource(iconId);
        ((TextView) row.findViewById(R.id.option_text)).setText(titleId);
        if (!showMargin) {
            ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = 0;
        }
        return row;
    }

    /**
     * Finishes updateSavedState's refetch. The loaded entry is closed after destroy or on error.
     * Otherwise it becomes the current entry and the extras are refreshed. If it still lacks the
     * action, a failure is reported and history is refreshed; if it has the action, the action is
     * run.
     */
    private void onSavedEntryFetched(
            ErrorResponse error,
            BookEntry loadedEntry,
            boolean removeAction,
            String actionRel
    ) {
        if (destroyed) {
            loadedEntry.close();
            return;
        }
        if (error != null) {
            loadedEntry.close();
            showBorrowOutcome(false, removeAction, error);
            return;
        }
        putEntryExtras(getIntent(), loadedEntry);
        setCurrentEntry(loadedEntry);
        if (!loadedEntry.hasAction(actionRel)) {
            showBorrowOutcome(false, removeAction, error);
            replaceHistoryEntry();
            return;
        }
        saveForLater(loadedEntry, actionRel, removeAction);
    }

    /**
     * Builds a minimal Intent for a stored purchase, for use outside an activity. The title falls
     * back to the canonical URL when the ISBN is empty. resumePurchase makes onResume reload the
     * full entry.
     */
    static Intent intentForPurchase(Context context, PurchaseStore.PurchaseOperation operation) {
        return new Intent(context, NetworkBookInfoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(
                        "readino.book.title",
                        !TextUtils.isEmpty(operation.isbn) ? operation.isbn : operation.canonicalUrl
                )
                .putExtra("readino.book.isbn", operation.isbn)
                .putExtra("readino.book.rootCatalog", operation.catalogRootUrl)
                .putExtra("readino.book.fullEntryUrl", operation.canonicalUrl)
                .putExtra("readino.book.resumePurchase", true);
    }

    private void onSavedEntryFetchedAsync(
            BookEntry loadedEntry,
            boolean removeAction,
            String actionRel,
            ErrorResponse error
    ) {
        runOnUiThread(() -> onSavedEntryFetched(error, loadedEntry, removeAction, actionRel));
    }

    /**
     * Converts a JSON array back to a String[]; non-string items are converted by optString and
     * missing ones become "".
     */
    private static void putStringArray(Intent intent, JSONObject payload, String key) {
        final JSONArray array = payload.optJSONArray(key);
        if (array == null) {
            return;
        }
        final int len = array.length();
        final String[] values = new String[len];
        for (int i = 0; i < len; ++i) {
            values[i] = array.optString(i, "");
        }
        intent.putExtra(key, values);
    }

    /**
     * Finishes a deep link load. A successful load needs a non-empty title. A purchased link to a
     * book without generic acquisition, opened while signed out, goes to sign-in with the link as
     * continuation. Otherwise the extras are filled and recreate() starts onCreate again, now with
     * a title. Failures show a toast and finish.
     */
    private void onLinkedEntryFetched(
            ErrorResponse error,
            BookEntry loadedEntry,
            CatalogueLink link,
            Uri data,
            Intent intent
    ) {
        if (destroyed) {
            loadedEntry.close();
            return;
        }
        if (error == null && !TextUtils.isEmpty(loadedEntry.getTitle())) {
            if (link.source == CatalogueLink.LinkSource.purchased
                    && !loadedEntry.hasGenericAcquisition()
                    && !rootCatalog.isSignedIn()) {
                loadedEntry.close();
                startActivity(
                        new Intent(this, LibraryActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("readino.sign.in", true)
                                .putExtra("readino.sign.in.continuation", data.toString())
                );
                finish();
                return;
            }
            putEntryExtras(intent, loadedEntry);
            setCurrentEntry(loadedEntry.duplicate());
            loadedEntry.close();
            recreate();
            return;
        }
        loadedEntry.close();
        findViewById(R.id.progress).setVisibility(View.GONE);
        MediaControls.makeText(
                this,
                error != null ? NetworkErrorMessages.describeError(this, error) : getString(R.string.entry_load_failed),
                Toast.LENGTH_LONG
        ).show();
        finish();
    }

    /**
     * Writes every field the screen reads into the extras. Values the entry lacks overwrite older
     * ones. Borrow extras are removed when there is no borrow info, so a stale state cannot
     * linger.
     */
    private static void putEntryExtras(Intent intent, BookEntry bookEntry) {
        intent.putExtra("readino.book.title", bookEntry.getTitle());
        intent.putExtra("readino.book.authors", bookEntry.getAuthors());
        intent.putExtra("readino.book.cover", bookEntry.getCoverUrl());
        intent.putExtra("readino.book.price", bookEntry.getPrice());
        intent.putExtra("readino.book.oldPrice", bookEntry.getOldPrice());
        intent.putExtra("readino.book.isbn", bookEntry.getIsbn());
        intent.putExtra("readino.book.format", bookEntry.getFormat());
        intent.putExtra("readino.book.summary", bookEntry.getSummary());
        intent.putExtra("readino.book.description", bookEntry.getDescription());
        intent.putExtra("readino.book.tags", bookEntry.getTags());
        intent.putExtra("readino.book.imprints", bookEntry.getImprints());
        intent.putExtra("readino.book.publishers", bookEntry.getPublishers());
        intent.putExtra("readino.book.similarCatalog", bookEntry.getSimilarCatalogUrl());
        intent.putExtra("readino.book.rootCatalog", bookEntry.getRootCatalogUrl());
        putAuthExtras(intent, bookEntry.getRootCatalogUrl());
        final BookEntry.Link[] relatedLinks = bookEntry.getRelatedLinks();
        // Related links are flattened to alternating title and URL, the pair layout
        // updateRelatedLinks reads.
        final String[] relatedLinkPairs = new String[relatedLinks.length * 2];
        for (int i = 0; i < relatedLinks.length; ++i) {
            relatedLinkPairs[i * 2] = relatedLinks[i].title;
            relatedLinkPairs[i * 2 + 1] = relatedLinks[i].url;
        }
        intent.putExtra("readino.book.relatedLinks", relatedLinkPairs);
        final BookEntry.Link savedBooksLink = bookEntry.getSavedBooksLink();
        intent.putExtra(
                "readino.book.savedBooksUrl",
                savedBooksLink != null ? savedBooksLink.url : null
        );
        intent.putExtra(
                "readino.book.savedBooksTitle",
                savedBooksLink != null ? savedBooksLink.title : null
        );
        intent.putExtra("readino.book.downloadUrl", bookEntry.getDownloadUrl());
        intent.putExtra("readino.book.downloadOrigin", bookEntry.getDownloadOriginUrl());
        intent.putExtra("readino.book.downloadMime", bookEntry.getDownloadMime());
        intent.putExtra("readino.book.fullEntryUrl", bookEntry.getFullEntryUrl());
        intent.putExtra("readino.book.identityUrls", bookEntry.getIdentityUrls());
        intent.putExtra("readino.book.sourceTimestamp", bookEntry.getSourceTimestamp());
        intent.putExtra("readino.book.alternateUrl", bookEntry.getAlternateUrl());
        intent.putExtra("readino.book.canBuy", bookEntry.hasBuyOffer());
        intent.putExtra("readino.book.purchaseHandoff", bookEntry.getPurchaseHandoffUrl());
        intent.putExtra(
                "readino.book.hasGenericAcquisition",
                bookEntry.hasGenericAcquisition()
        );
        intent.putExtra(
                "readino.book.hasSupportedGenericAcquisition",
                bookEntry.hasSupportedGenericAcquisition()
        );
        intent.putExtra(
                "readino.book.canSaveForLater",
                bookEntry.hasAction("https://readino.com/opds/rel/action/save-for-later")
        );
        intent.putExtra(
                "readino.book.canRemoveFromSaved",
                bookEntry.hasAction("https://readino.com/opds/rel/action/remove-from-saved")
        );
        final BookEntry.BorrowInfo borrowInfo = bookEntry.getBorrowInfo();
        if (borrowInfo != null) {
            // Ordinal plus one keeps 0 free for "no borrow info"; the first state is stored as 1.
            intent.putExtra("readino.book.borrowState", borrowInfo.state.ordinal() + 1);
            intent.putExtra("readino.book.borrowTitle", borrowInfo.title);
            intent.putExtra("readino.book.borrowUntil", borrowInfo.until);
        } else {
            intent.removeExtra("readino.book.borrowState");
            intent.removeExtra("readino.book.borrowTitle");
            intent.removeExtra("readino.book.borrowUntil");
        }
        // The entry's LCP hashed passphrase is cached under the download URL, where
        // buildDownloadRequest and openBookInReader look it up.
        BookStringCache.putByKey(bookEntry.getDownloadUrl(), bookEntry.getLcpHashedPassphrase());
    }

    private void onLinkedEntryFetchedAsync(
            BookEntry loadedEntry,
            CatalogueLink link,
            Uri data,
            Intent intent,
            ErrorResponse error
    ) {
        runOnUiThread(() -> onLinkedEntryFetched(error, loadedEntry, link, data, intent));
    }

    /**
     * Opens a temporary catalog in try-with-resources just to read its account identity. When
     * there is no root or the lookup throws, both account extras are removed.
     */
    private static void putAuthExtras(Intent intent, String rootCatalogId) {
        StringPair document = null;
        if (!TextUtils.isEmpty(rootCatalogId)) {
            try (Catalog catalog = Catalog.create(rootCatalogId)) {
                document = StringPair.fromPair(catalog.getAuthenticationIdentity());
            } catch (RuntimeException ignored) {
            }
        }
        if (document != null) {
            intent.putExtra("readino.book.authenticationDocumentId", document.first);
            intent.putExtra("readino.book.publicationUserId", document.second);
        } else {
            intent.removeExtra("readino.book.authenticationDocumentId");
            intent.removeExtra("readino.book.publicationUserId");
        }
    }

    private void onReadClicked(Book localBook, View button) {
        openBookInReader(localBook);
    }

    /**
     * Copies only keys present in the payload as strings, converting non-string values with
     * optString.
     */
    private static void copyJsonFields(Intent intent, JSONObject payload, String... fields) {
        for (String field : fields) {
            if (payload.has(field)) {
                intent.putExtra(field, payload.optString(field, ""));
            }
        }
    }

    /**
     * Applies a local lookup result unless the activity is gone or a newer lookup started. A local
     * copy turns the button into Open, then either opens at once for openWhenReady or shows the
     * DRM panel. Without a copy, a URL and origin allow a download, which starts and opens on its
     * own when openWhenReady is set.
     */
    private void onBookLookupDone(
            int currentLoadId,
            Book localBook,
            Intent intent,
            MaterialButton downloadButton
    ) {
        if (destroyed || currentLoadId != loadId) {
            return;
        }
        book = localBook;
        updateBorrowButton(intent);
        updateBuyButton(intent);
        updateFileList(localBook);
        if (localBook != null) {
            downloadButton.setText(R.string.open);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(true);
            downloadButton.setOnClickListener(v -> onReadClicked(localBook, v));
            if (tryOpenBook(localBook)) {
                return;
            }
            showDrmFor(localBook);
            return;
        }

        hideDrmPanel();
        if (!TextUtils.isEmpty(intent.getStringExtra("readino.book.downloadUrl"))
                && !TextUtils.isEmpty(intent.getStringExtra("readino.book.downloadOrigin"))) {
            downloadButton.setVisibility(View.VISIBLE);
            if (isOpenWhenReady()) {
                startDownload(downloadButton, intent, true);
                return;
            }
            updateDownloadState(downloadButton, intent);
            return;
        }
        // Nothing can be opened or downloaded, so a pending open request is dropped.
        clearOpenWhenReady();
        downloadButton.setVisibility(View.GONE);
    }

    /**
     * An active download bumps loadId, so any pending lookup result is ignored, and the button
     * shows progress. Otherwise, unless borrowing is busy, a background lookup with a new id
     * decides between Open and Download.
     */
    private void resumeDownload() {
        final Intent intent = pendingIntent;
        if (intent == null) {
            return;
        }
        final MaterialButton downloadButton = findViewById(R.id.download_button);
        downloadButton.setEnabled(false);
        if (DownloadManager.getState(buildDownloadRequest(intent)) != DownloadManager.DownloadState.IDLE) {
            loadId++;
            updateDownloadState(downloadButton, intent);
            return;
        }
        if (busy) {
            return;
        }
        final int currentLoadId = ++loadId;
        BookCovers2.executor.execute(() -> lookupLocalBook(intent, currentLoadId, downloadButton));
    }

    /**
     * Runs on the executor; it looks the book up by download URL first and by full entry URL
     * second.
     */
    private void lookupLocalBook(Intent intent, int currentLoadId, MaterialButton downloadButton) {
        final LibraryClient libraryClient = LibraryClient.getInstance(this);
        Book localBook = findLocalBook(
                libraryClient,
                intent.getStringExtra("readino.book.downloadUrl")
        );
        if (localBook == null) {
            localBook = findLocalBook(
                    libraryClient,
                    intent.getStringExtra("readino.book.fullEntryUrl")
            );
        }
        final Book resolved = localBook;
        runOnUiThread(() -> onBookLookupDone(currentLoadId, resolved, intent, downloadButton));
    }

    private void openFullEntry() {
        openEntryUrl(getIntent().getStringExtra("readino.book.fullEntryUrl"));
    }

    /**
     * Handles every fetchEntry result. On error, the entry is closed, loading is cleared and a
     * toast is shown. On success, the extras, history and current entry are refreshed. An
     * anonymous fetch also starts a usable download. recreate() then rebuilds the screen from the
     * new extras.
     */
    private void onPurchaseEntryFetched(ErrorResponse error, BookEntry target, boolean anonymous) {
        if (destroyed) {
            target.close();
            return;
        }
        if (error != null) {
            target.close();
            loadingEntry = false;
            findViewById(R.id.progress).setVisibility(View.GONE);
            updateAddBookmarkButton(getIntent());
            updateBorrowButton(getIntent());
            MediaControls.makeText(
                    this,
                    error != null ? NetworkErrorMessages.describeError(this, error) : getString(R.string.entry_load_failed),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        putEntryExtras(getIntent(), target);
        // A same-device purchase for this account that is now acquirable turns openAfterPurchase
        // into openWhenReady, so the rebuilt screen opens the book as soon as it is local.
        if (getIntent().getBooleanExtra("readino.book.openAfterPurchase", false)
                && currentPurchase() != null
                && matchesAuthDocument(currentAuthDocument())
                && target.hasGenericAcquisition()) {
            getIntent().removeExtra("readino.book.openAfterPurchase");
            getIntent().putExtra("readino.book.openWhenReady", true);
        }
        replaceHistoryEntry();
        setCurrentEntry(target.duplicate());
        target.close();
        loadingEntry = false;
        findViewById(R.id.progress).setVisibility(View.GONE);
        if (anonymous) {
            final Intent intent = getIntent();
            if (buildDownloadRequest(intent).isValid()) {
                startDownload((MaterialButton) findViewById(R.id.download_button), intent, false);
            }
        }
        recreate();
    }

    private void openEntryUrl(String fullEntryUrl) {
        fetchEntry(fullEntryUrl, false);
    }

    private void onEntryFetchResult(BookEntry target, boolean anonymous, ErrorResponse error) {
        runOnUiThread(() -> onPurchaseEntryFetched(error, target, anonymous));
    }

    /**
     * Loads the full entry only when nothing else is loading or borrowing, the catalog is open,
     * the URL is set and the catalog knows the entry; otherwise it does nothing.
     */
    private void fetchEntry(String fullEntryUrl, boolean anonymous) {
        if (!busy && !loadingEntry && rootCatalog != null && !TextUtils.isEmpty(fullEntryUrl)) {
            final BookEntry target = rootCatalog.findBookByUrl(fullEntryUrl);
            if (target != null) {
                loadingEntry = true;
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                updateAddBookmarkButton(getIntent());
                updateBorrowButton(getIntent());
                target.update(error -> onEntryFetchResult(target, anonymous, error));
            }
        }
    }

    /**
     * Finishes the refetch done by onBorrowAction. A known, non-reserved state starts the borrow
     * with the fresh state. A reserved or missing state clears busy and rebuilds the screen to
     * show it.
     */
    private void onBorrowEntryFetched(ErrorResponse error, BookEntry target, BookEntry.BorrowState state) {
        if (destroyed) {
            target.close();
            return;
        }
        if (error != null) {
            target.close();
            showBorrowMessage(false, state, NetworkErrorMessages.describeError(this, error));
            return;
        }
        putEntryExtras(getIntent(), target);
        setCurrentEntry(target);
        final BookEntry.BorrowInfo refreshedInfo = target.getBorrowInfo();
        if (refreshedInfo != null && refreshedInfo.state != BookEntry.BorrowState.RESERVED) {
            startBorrow(target, refreshedInfo.state);
            return;
        }
        setBusy(false);
        recreate();
    }

    /**
     * Forgets cached DRM info for the local book and redraws the panel; without a local book it
     * does nothing.
     */
    private void refreshDrm() {
        final Book drmBook = book;
        if (drmBook != null) {
            DRMInfo.reset(drmBook);
            showDrmFor(drmBook);
        }
    }

    private void onBorrowEntryFetchedAsync(
            BookEntry target,
            BookEntry.BorrowState state,
            ErrorResponse error
    ) {
        runOnUiThread(() -> onBorrowEntryFetched(error, target, state));
    }

    /**
     * Reloads the entry when the catalog reports that the URL's content is newer than the
     * sourceTimestamp the extras were built from.
     */
    private void autoOpenFullEntry() {
        final Intent intent = getIntent();
        final String fullEntryUrl = intent.getStringExtra("readino.book.fullEntryUrl");
        if (!busy
                && !loadingEntry
                && rootCatalog != null
                && !TextUtils.isEmpty(fullEntryUrl)
                && rootCatalog.isUrlContentObsolete(
                fullEntryUrl,
                intent.getLongExtra("readino.book.sourceTimestamp", 0L)
        )) {
            openEntryUrl(fullEntryUrl);
        }
    }

    private void onBorrowClicked(BookEntry.BorrowState state, View ignored) {
        onBorrowAction(state);
    }

    /**
     * Takes ownership of value. The previous entry is closed unless it is the same object, so
     * passing the current entry again does not close it.
     */
    private void setCurrentEntry(BookEntry value) {
        final Entry current = entry;
        if (current != null && current != value) {
            current.close();
        }
        entry = value;
    }

    private void showDrmAfterReset(Book drmBook) {
        showDrmFor(drmBook);
    }

    /**
     * Asks the handoff URL for purchase links. Checks for account mismatch, missing data and
     * operations already preparing or live come first. With finishOnFailure false, an operation
     * that already succeeded also stops it. Anonymous requests use plain NetworkRequests; others
     * go through the root catalog. Responses are capped at 512 KiB.
     */
    private void startPurchase(
            PurchasePreparation.PurchaseMethod preferredMethod,
            int attempt,
            boolean finishOnFailure,
            boolean autoOpen
    ) {
        final StringPair installDocument = currentAuthDocument();
        final boolean anonymous = installDocument == null && hasNoAuthDocument();
        final String purchaseUrl = getIntent().getStringExtra("readino.book.purchaseHandoff");
        final String fullEntryUrl = getIntent().getStringExtra("readino.book.fullEntryUrl");
        if (!anonymous && !matchesAuthDocument(installDocument)) {
            showPurchaseError(R.string.purchase_account_mismatch);
            return;
        }
        if (rootCatalog == null || TextUtils.isEmpty(purchaseUrl) || TextUtils.isEmpty(fullEntryUrl)) {
            resetPurchaseUiFlag(autoOpen);
            return;
        }
        final PurchaseStore store = PurchaseStore.getInstance(this);
        final boolean preparing = anonymous
                ? store.hasActiveProduct(rootUrl, currentPurchaseKey())
                : store.hasActivePurchaseForAccount(PurchaseStore.accountKeyOf(installDocument), currentPurchaseKey());
        final boolean prepared = anonymous
                ? store.hasSucceeded(rootUrl, currentPurchaseKey())
                : store.hasSucceededForAccount(PurchaseStore.accountKeyOf(installDocument), currentPurchaseKey());
        if (preparing
                || (!finishOnFailure && prepared)
                || store.hasLiveOperation(PurchaseStore.accountKeyOf(installDocument), rootUrl, currentPurchaseKey())) {
            resetPurchaseUi();
            return;
        }

        setPurchasing(true);
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/opds-publication+json");
        // The app's label and scheme are added as app_name and app_scheme query parameters after
        // any existing ones.
        final String requestUrl = Uri.parse(purchaseUrl).buildUpon()
                .appendQueryParameter(
                        "app_name",
                        getApplicationInfo().loadLabel(getPackageManager()).toString()
                )
                .appendQueryParameter("app_scheme", getString(R.string.app_scheme))
                .build()
                .toString();
        final NetworkRequests.ResponseCallback callback = new NetworkRequests.ResponseCallback() {
            @Override
            public void onResponse(NetworkRequests.NetworkResponse response) {
                try {
                    final PurchasePreparation.PurchaseResult result =
                            PurchasePreparation.parsePurchasePreparation(requestUrl, response);
                    // links that are about to expire are requested again, once
                    if (preferredMethod != null
                            && result.links != null
                            && result.links.hasUrl(preferredMethod)
                            && result.links.isValidFor(preferredMethod, 60_000L)) {
                        // Attempts start at 0, so at most one extra request is made; after that
                        // the UI is reset.
                        if (attempt < 1) {
                            runOnUiThread(() -> startPurchase(preferredMethod, attempt + 1, finishOnFailure, autoOpen));
                        } else {
                            runOnUiThread(() -> resetPurchaseUiFlag(autoOpen));
                        }
                        return;
                    }
                    runOnUiThread(() -> handlePurchaseOutcome(
                            preferredMethod,
                            installDocument,
                            anonymous,
                            result,
                            autoOpen
                    ));
                    return;
                } catch (Exception ignored) {
                }
                runOnUiThread(() -> resetPurchaseUiFlag(autoOpen));
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                // autoOpen is passed as the success flag, so failed automatic refreshes reset
                // quietly and user-started ones show the error.
                runOnUiThread(() -> showPurchaseResult(autoOpen, errorResponse));
            }
        };
        if (anonymous) {
            NetworkRequests.request(requestUrl, headers, 512 * 1024, callback);
            return;
        }
        rootCatalog.request(requestUrl, headers, 512 * 1024, callback);
    }

    /**
     * Used as the DRM renew and return callback. It clears cached DRM info, redraws on the UI
     * thread and saves the book to the library.
     */
    private void resetDrmAndRefresh() {
        final Book drmBook = book;
        if (drmBook == null) {
            return;
        }
        DRMInfo.reset(drmBook);
        runOnUiThread(() -> showDrmAfterReset(drmBook));
        LibraryClient.getInstance(this).saveBook(drmBook);
    }

    private String downloadUrlOf(Intent intent) {
        return intent.getStringExtra("readino.book.downloadUrl");
    }

    private void openRenewLink(DRMInfo drm, View button) {
        ExternalLinkOpener.openUrl(this, drm.renewWebLink);
    }

    /**
     * Reserved books do nothing. When the current entry has borrow info, its state wins over the
     * button's. Otherwise the entry is refetched and onBorrowEntryFetched continues; without a
     * catalog, URL or known entry, a failure message is shown.
     */
    private void onBorrowAction(BookEntry.BorrowState state) {
        if (busy || state == BookEntry.BorrowState.RESERVED) {
            return;
        }
        final BookEntry currentEntry = entry;
        final BookEntry.BorrowInfo info = currentEntry != null ? currentEntry.getBorrowInfo() : null;
        if (info != null && info.state != BookEntry.BorrowState.RESERVED) {
            startBorrow(currentEntry, info.state);
            return;
        }
        final String fullEntryUrl = getIntent().getStringExtra("readino.book.fullEntryUrl");
        if (rootCatalog != null && !TextUtils.isEmpty(fullEntryUrl)) {
            final BookEntry target = rootCatalog.findBookByUrl(fullEntryUrl);
            if (target == null) {
                showBorrowResult(false, state);
                return;
            }
            setBusy(true);
            target.update(error -> onBorrowEntryFetchedAsync(target, state, error));
            return;
        }
        showBorrowResult(false, state);
    }

    /**
     * Inflates one DRM action row with its text, leading icon and click listener and returns it,
     * so showDrmInfo can hide the last row's divider.
     */
    private View addRowButton(LinearLayout container, int textId, int iconId, View.OnClickListener listener) {
        final View row = getLayoutInflater().inflate(R.layout.drm_action, container, false);
        final TextView view = row.findViewById(R.id.action_text);
        view.setText(textId);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
        view.setOnClickListener(listener);
        container.addView(row);
        return row;
    }

    private void refreshHomeAction() {
        NavigationIntents.refreshHome(this);
    }

    /**
     * Returns the same-device purchase only when it belongs to the current account and this
     * entry's URL; otherwise null.
     */
    private PurchaseStore.PurchaseOperation currentPurchase() {
        final PurchaseStore.PurchaseOperation operation = PurchaseStore.getInstance(this).getSameDevicePurchase();
        if (PurchaseStore.matchesAccountAndUrl(
                operation,
                PurchaseStore.accountKeyOf(currentAuthDocument()),
                getIntent().getStringExtra("readino.book.fullEntryUrl")
        )) {
            return operation;
        }
        return null;
    }

    /**
     * Empty or null values add no row; labels get a colon appended.
     */
    private void addInfoRow(LinearLayout infoContainer, int labelId, CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        final View row = LayoutInflater.from(this).inflate(R.layout.info_row, infoContainer, false);
        ((TextView) row.findViewById(R.id.info_label))
                .setText(getString(labelId) + ":");
        ((TextView) row.findViewById(R.id.info_value)).setText(value);
        infoContainer.addView(row);
    }

    private void onReturnClicked(DRMInfo drm, Runnable refresh, View button) {
        ReturnBookDialog.show(
                this,
                drm,
                this::refreshHomeAction,
                refresh
        );
    }

    /**
     * Toggles the borrow busy state and spinner, then redraws the two buttons that depend on it.
     */
    private void setBusy(boolean value) {
        busy = value;
        findViewById(R.id.progress).setVisibility(value ? View.VISIBLE : View.GONE);
        updateBorrowButton(getIntent());
        updateAddBookmarkButton(getIntent());
    }

    /**
     * A server-provided title wins. Otherwise the label follows the state, with the date from
     * borrowUntil added when it is positive. Example: RESERVED until later today shows
     * reserved_with_date with a short time.
     */
    private CharSequence borrowLabel(Intent intent, BookEntry.BorrowState state) {
        final String title = intent.getStringExtra("readino.book.borrowTitle");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        final long borrowUntil = intent.getLongExtra("readino.book.borrowUntil", 0L);
        switch (state) {
            case AVAILABLE:
                return getText(R.string.borrow);
            case UNAVAILABLE:
                return borrowUntil > 0L
                        ? getString(R.string.reserve_with_date, formatBorrowTime(borrowUntil))
                        : getText(R.string.reserve);
            case RESERVED:
                return borrowUntil > 0L
                        ? getString(R.string.reserved_with_date, formatBorrowTime(borrowUntil))
                        : getText(R.string.reserved);
            default:
                return "";
        }
    }

    private void refreshDrmSilently(Book drmReadyBook) {
        showDrm(drmReadyBook, false);
    }

    /**
     * Toggles the saving state and spinner, then redraws the saved-books controls.
     */
    private void setSavingState(boolean value) {
        savedBooksBusy = value;
        findViewById(R.id.progress).setVisibility(value ? View.VISIBLE : View.GONE);
        updateSavedButton(getIntent());
    }

    private void clearOpenWhenReady() {
        getIntent().removeExtra("readino.book.openWhenReady");
    }

    /**
     * Called back by DRMInfo after the download-after-open step; it redraws the DRM panel on the
     * UI thread without passing the callback again.
     */
    private void setCurrentEntryBook(Book drmReadyBook) {
        runOnUiThread(() -> refreshDrmSilently(drmReadyBook));
    }

    /**
     * Toggles the purchase flag and spinner, then recomputes the buy button, which is disabled
     * while a purchase runs.
     */
    private void setPurchasing(boolean value) {
        purchaseInProgress = value;
        findViewById(R.id.progress).setVisibility(value ? View.VISIBLE : View.GONE);
        updateBuyButton(getIntent());
    }

    /**
     * The controller handles back first. Then, for screens opened inside the app, the navigation
     * history goes back when it has a previous entry. Otherwise the default behaviour applies.
     */
    @Override
    protected boolean handleBackPressed() {
        if (controller.handleBack()) {
            return true;
        }
        if (!externalEntry && NavigationHistory.getInstance(this).hasPrevious()) {
            return NavigationIntents.goBack(this);
        }
        return super.handleBackPressed();
    }

    @Override
    protected int layoutId() {
        return R.layout.network_book_info;
    }

    /**
     * Builds the screen from the extras in a fixed order. Once a title is known, the button
     * updates run last, so pendingIntent is set before onResume calls resumeDownload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeFormats.initialize(this);

        final Intent intent = getIntent();
        // After a configuration change the retained entry is reused. Otherwise the entry parked by
        // launchFor is claimed and removed from the map.
        final Object restoredEntry = getLastCustomNonConfigurationInstance();
        if (restoredEntry instanceof BookEntry) {
            entry = (BookEntry) restoredEntry;
        } else {
            final String pendingKey = intent.getStringExtra("readino.book.entryKey");
            if (!TextUtils.isEmpty(pendingKey)) {
                entry = pendingEntries.remove(pendingKey);
            }
        }

        final String root = intent.getStringExtra("readino.book.rootCatalog");
        rootUrl = TextUtils.isEmpty(root)
                ? CatalogSelection.getServerUrl(this)
                : root;
        rootCatalog = Catalog.create(rootUrl);
        // Restored state keeps the original answer; a fresh start derives it from the
        // internal-entry marker that launchFor sets.
        externalEntry = savedInstanceState != null
                ? savedInstanceState.getBoolean("readino.book.externalEntry", false)
                : !NavigationIntents.isInternalEntry(intent);
        entryTitle = intent.getStringExtra("readino.book.title");
        // The controller is created before the title check, so handleBackPressed and onDestroy can
        // use it on the deep-link path too.
        setupSearch(entryTitle != null ? entryTitle : "");

        // No title means a deep link. handleViewIntent either handles it or the screen finishes.
        if (TextUtils.isEmpty(entryTitle)) {
            if (handleViewIntent(intent)) {
                return;
            }
            finish();
            return;
        }

        setupButtons();
        // A new history entry is pushed only when the Intent does not come from restoring an
        // existing history entry.
        if (NavigationIntents.restoreEntry(intent) == null) {
            NavigationHistory.getInstance(this).push(entryFromIntent(intent));
            updateNavigationButtons();
        }

        coverImage = findViewById(R.id.cover);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cover height is the smaller of two thirds of the screen height and one and a half
        // times its width. Example: 1080 x 2400 px gives min(1600, 1620) = 1600.
        coverImage.getLayoutParams().height = Math.min(
                metrics.heightPixels * 2 / 3,
                metrics.widthPixels * 3 / 2
        );
        CoverLoader.loadCover(
                getApplicationContext(),
                rootCatalog,
                intent.getStringExtra("readino.book.cover"),
                R$drawable.bks_readino_cover_placeholder,
                coverImage
        );

        final LinearLayout infoList = findViewById(R.id.info_list);
        addInfoRow(infoList, R.string.title, entryTitle);
        final String[] authors = intent.getStringArrayExtra("readino.book.authors");
        addInfoRow(
                infoList,
                authors != null && authors.length == 1
                        ? R.string.author : R.string.authors,
                authors != null ? TextUtils.join(", ", authors) : null
        );
        addInfoRow(infoList, R.string.price, PriceFormatter.formatPrices(
                intent.getStringExtra("readino.book.price"),
                intent.getStringExtra("readino.book.oldPrice")
        ));
        addInfoRow(infoList, R.string.isbn, intent.getStringExtra("readino.book.isbn"));
        addInfoRow(infoList, R.string.format, intent.getStringExtra("readino.book.format"));
        final String[] tags = intent.getStringArrayExtra("readino.book.tags");
        addInfoRow(infoList, R.string.tags, tags != null ? TextUtils.join(", ", tags) : null);
        final String[] imprints = intent.getStringArrayExtra("readino.book.imprints");
        // Imprints take priority; publishers are listed only when no imprint is given.
        if (imprints != null && imprints.length != 0) {
            addInfoRow(infoList, imprints.length == 1 ? R.string.imprint : R.string.imprints, TextUtils.join(", ", imprints));
        } else {
            final String[] publishers = intent.getStringArrayExtra("readino.book.publishers");
            addInfoRow(
                    infoList,
                    publishers != null && publishers.length == 1 ? R.string.publisher : R.string.publishers,
                    publishers != null ? TextUtils.join(", ", publishers) : null
            );
        }

        final String description = intent.getStringExtra("readino.book.description");
        final String summary = intent.getStringExtra("readino.book.summary");
        final TextView summaryView = findViewById(R.id.description);
        // The description is preferred over the summary, and HTML links in it can be tapped; the
        // section is hidden when both are empty.
        final CharSequence summaryHtml = htmlOf(
                TextUtils.isEmpty(description) ? summary : description
        );
        if (TextUtils.isEmpty(summaryHtml)) {
            findViewById(R.id.description_section).setVisibility(View.GONE);
        } else {
            summaryView.setText(summaryHtml);
            summaryView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        setupSimilarBooks(intent.getStringExtra("readino.book.similarCatalog"));
        updateRelatedLinks(intent);
        updateBuyButton(intent);
        updateBorrowButton(intent);
        updateSavedButton(intent);
        updateDownloadButton(intent, entryTitle);
        updateAddBookmarkButton(intent);
    }

    /**
     * Sets destroyed first, so callbacks that arrive later stop before touching views, then
     * releases the dialog, controller, adapter entries, catalogs and cover request. The current
     * entry survives only a configuration change, where it is retained.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        PurchaseStatusPoller.getInstance(this).stop(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (controller != null) {
            controller.destroy();
        }
        book = null;
        adapter.clear();
        if (similarCatalog != null) {
            similarCatalog.close();
            similarCatalog = null;
        }
        if (coverImage != null) {
            Glide.with(getApplicationContext()).clear(coverImage);
        }
        if (rootCatalog != null) {
            rootCatalog.close();
            rootCatalog = null;
        }
        if (!isChangingConfigurations() && entry != null) {
            entry.close();
            entry = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Polling stops while the screen is not in the foreground; onResume starts it again.
        resumed = false;
        PurchaseStatusPoller.getInstance(this).stop(this);
        super.onPause();
    }

    /**
     * Refreshes navigation and the shelf, then handles any same-device purchase, stale entry or
     * account change, recomputes the buy button, starts polling and finally runs the local lookup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateNavigationButtons();
        updateShelf();
        if (!externalEntry) {
            LastDestination.saveLibraryDestination(this);
        }

        final PurchaseStore store = PurchaseStore.getInstance(this);
        final PurchaseStore.PurchaseOperation operation = currentPurchase();
        // A succeeded same-device purchase that is still stored and not already opening is treated
        // as a purchase to resume.
        if (operation != null
                && operation.status == PurchaseStore.OperationStatus.succeeded
                && store.findById(operation.id) != null
                && !isOpenWhenReady()) {
            getIntent().putExtra("readino.book.resumePurchase", true);
        }
        // The flag is removed before acting, so the reload happens once per resume request.
        if (getIntent().getBooleanExtra("readino.book.resumePurchase", false)) {
            getIntent().removeExtra("readino.book.resumePurchase");
            if (currentPurchase() != null) {
                PurchaseStatusPoller.getInstance(this).refreshNow();
                openEntryUrl(getIntent().getStringExtra("readino.book.fullEntryUrl"));
            }
        }
        autoOpenFullEntry();
        maybeReopenPurchase();
        updateBuyButton(getIntent());
        PurchaseStatusPoller.getInstance(this).start(this, rootUrl, purchaseListener);
        resumeDownload();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps the live entry across configuration changes; onCreate picks it up with
        // getLastCustomNonConfigurationInstance.
        return entry;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Preserves the external-entry decision, since a restored Intent alone cannot tell it
        // again.
        outState.putBoolean("readino.book.externalEntry", externalEntry);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu for this screen.
        return false;
    }

    /**
     * Adapter for the similar-books strip. It owns its entries and closes them whenever they are
     * cleared or replaced.
     */
    private final class EntryAdapter extends RecyclerView.Adapter<BookEntryViewHolder>
            implements CoverCardLayout.CoverAdapter {
        private final List<BookEntry> entries = new ArrayList<>();

        /**
         * Closes every held entry before dropping the list; onDestroy calls this to release the
         * strip's entries.
         */
        void clear() {
            for (BookEntry bookEntry : entries) {
                bookEntry.close();
            }
            entries.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BookEntryViewHolder holder, int position) {
            // Each card's width is recomputed on bind from
            // BookEntryViewHolder.calculateCoverWidth, the same value used when the holder is
            // created.
            holder.itemView.getLayoutParams().width = BookEntryViewHolder.calculateCoverWidth(NetworkBookInfoActivity.this);
            holder.bind(entries.get(position));
        }

        @Override
        public BookEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BookEntryViewHolder.create(
                    parent,
                    0,
                    BookEntryViewHolder.calculateCoverWidth(NetworkBookInfoActivity.this),
                    bookEntryActions
            );
        }

        @Override
        public void onViewRecycled(BookEntryViewHolder holder) {
            // Lets the holder release its bound state before the view is reused.
            holder.recycle();
            super.onViewRecycled(holder);
        }

        /**
         * Closes the previous entries through clear before taking ownership of the new ones.
         */
        void setEntries(List<BookEntry> newEntries) {
            clear();
            entries.addAll(newEntries);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
