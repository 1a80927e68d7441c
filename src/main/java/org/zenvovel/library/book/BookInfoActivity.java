/*
 * Shows one library book's details and actions: metadata rows, cover, annotation, file list, DRM
 * status with renew and return actions, and read, download and edit buttons. onCreate takes the
 * book from saved state or the launching intent, prefers the stored library copy, and finishes
 * when there is no book. onStart and refreshContent then rebuild every section from the current
 * book field. Annotation reading and book reloading run on one shared background thread on a copy
 * of the book and post their results back with runOnUiThread. While the screen is started, a
 * download broadcast receiver, the library listener and book update events keep it current.
 */
package org.zenvovel.library.book;

import layoututil.ViewUtils;

import util.ViewFinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.sync.ImageSynchronizer;

import resources.BoolIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.download.DownloadManager;
import app.download.EinkCoverConverter;
import app.download.GlideCoverLoader;

import app.data.LibraryUtils;
import files.UriNames;
import routes.ActivityRoute;
import language.Language;
import language.LanguageRegistry;
import app.dialogs.ErrorMessages;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookInfoReader;
import org.zenvovel.book.BookUtils;
import org.zenvovel.book.SeriesEntry;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.HtmlText;
import org.zenvovel.common.LastDestination;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.common.UrlHelper;
import org.zenvovel.eink.EinkSettings;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.bookshelf.BookshelfController;
import org.zenvovel.library.bookshelf.CoverResolver;
import org.zenvovel.library.bookshelf.LinkStorage;
import org.zenvovel.library.bookshelf.ReturnBookDialog;
import org.zenvovel.library.bookshelf.ShelfIds;
import org.zenvovel.library.bookshelf.NavigationIntents;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.theme.ThemeButtons;
import org.json.JSONException;
import org.json.JSONObject;

import app.zalnemex.R;

public class BookInfoActivity extends BaseActivity implements LibraryEventSource.Listener {
    /**
     * One static single-thread executor shared by every instance, so annotation loads and book
     * reloads run one at a time in the order they were submitted.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onBuildEvent(LibraryEventSource.BuildStatus event) {}
    /**
     * Forwards library build progress to the library helper; build events themselves are ignored
     * here.
     */
    @Override
    public void onBuildProgress(int percent, int total) {
        LibraryUtils.notifyProgress(this, percent, total);
    }

    /**
     * Replaced as a whole by onCreate, onStart, the receiver and onBookLoaded; background tasks
     * get a copy of it rather than reading this field.
     */
    private volatile Book book;
    private volatile boolean fromReadingMode;
    /**
     * Set only by applyDrmInfo, either from the DRM verdict or, without DRM info, from whether any
     * file exists; updateActions uses it to enable the read button.
     */
    private volatile boolean bookReadable;

    /**
     * True from startBookReload until onBookLoaded; it blocks a second reload, disables the edit
     * button and suppresses annotation loads meanwhile.
     */
    private boolean loadingBook;
    /**
     * Tracks whether downloadReceiver is registered, so onStart and onStop never register or
     * unregister it twice.
     */
    private boolean receiverRegistered;
    private boolean externalMode;
    private boolean externalEntry;
    /**
     * Tablet resource flag captured in onCreate; onConfigurationChanged compares the new value
     * against it to decide on recreate.
     */
    private boolean tabletLayout;
    /**
     * Handed to GlideCoverLoader.loadCover on every local cover load of this instance.
     */
    private final ImageSynchronizer coverCache = new ImageSynchronizer();

    /**
     * Toolbar and panel controller built in initActionHelper; onDestroy and dismissActions
     * tolerate it being null, as it is when onCreate finishes early.
     */
    private BookshelfController controller;

    @Override
    protected int layoutId() {
        return LayoutIds.activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the tablet flag flips, the activity is rebuilt so the other layout is inflated.
        // Otherwise only the controller layout is updated and the cover is resized, because screen
        // dimensions feed its size and cache key.
        boolean targetTablet = getResources().getBoolean(BoolIds.tablet);
        if (targetTablet != tabletLayout) {
            recreate();
            return;
        }
        controller.updateLayout();
        if (book != null) {
            loadCover(book);
        }
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other books, or without a matching book id extra, are dropped.
            if (book == null || intent.getLongExtra("fbreader.downloader.book.id", -1L) != book.getId()) {
                return;
            }
            // Progress broadcasts only repaint the download button text; any other action re-reads
            // the book from the library.
            if ("org.zenvovel.library.DOWNLOAD_PROGRESS_CHANGED".equals(intent.getAction())) {
                updateProgressButton();
                return;
            }
            Book refreshed = LibraryClient.get(BookInfoActivity.this).getBookById(book.getId());
            // If the book is no longer in the library, only the buttons are refreshed; otherwise
            // the whole screen is rebuilt from the new copy.
            if (refreshed != null) {
                book = refreshed;
                refreshContent();
            } else {
                updateActions();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        updateToolbarButtons();

        // Pulls the latest stored copy, if any, so changes stored while this screen was stopped
        // appear when it returns.
        if (book != null) {
            Book latest = LibraryClient.get(this).getBookById(book.getId());
            if (latest != null) {
                book = latest;
            }
            loadCover(book);
            fillBookFields(book);
            loadAnnotationAsync(book);
            refreshDrmInfo();
            fillFileList(book);
            updateActions();
        }

        // Forces the scroll container to re-measure after its contents were rebuilt.
        View scrollView = ViewFinder.find(this, ViewIds.scroll);
        scrollView.invalidate();
        scrollView.requestLayout();

        // Paired with the removals in onStop, so library events and download broadcasts are
        // handled only while the screen is started.
        LibraryClient.get(this).addListener(this);
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("org.zenvovel.library.DOWNLOAD_STATE_CHANGED");
            filter.addAction("org.zenvovel.library.DOWNLOAD_PROGRESS_CHANGED");
            this.registerReceiver(downloadReceiver, filter, 4);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        LibraryClient.get(this).removeListener(this);
        if (receiverRegistered) {
            unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded first so onConfigurationChanged can compare against the layout actually
        // inflated.
        tabletLayout = getResources().getBoolean(BoolIds.tablet);
        NativeFormats.initialize(this);

        // Saved state wins over the intent, so a recreated screen keeps the book and flag it had
        // when it was saved.
        if (savedInstanceState != null) {
            book = BookIntents.bookFromBundle(savedInstanceState);
            fromReadingMode = savedInstanceState.getBoolean("fbreader.from.reading.mode", false);
        } else {
            Intent intent = getIntent();
            book = BookIntents.bookFromIntent(intent);
            fromReadingMode = intent.getBooleanExtra("fbreader.from.reading.mode", false);
        }
        // The stored library copy replaces the passed book when one exists; otherwise the passed
        // book is kept.
        if (book != null) {
            Book stored = LibraryClient.get(this).getBookById(book.getId());
            if (stored != null) {
                book = stored;
            }
        }
        // Without a book nothing can be shown, so the activity closes before any controller or
        // view setup.
        if (book == null) {
            finish();
            return;
        }

        // externalEntry is true only in external mode. It is restored from saved state or, on
        // first creation, set when the intent is not an internal entry; handleBackPressed reads
        // it.
        externalMode = isExternalSupported();
        externalEntry = externalMode && (savedInstanceState != null
            ? savedInstanceState.getBoolean("bookInfo.externalEntry", false)
            : !NavigationIntents.isInternalEntry(getIntent()));

        // initActionHelper reads book and fromReadingMode, so it must follow their resolution
        // above.
        initActionHelper();
        if (externalMode) {
            setupButtons();
            // A history entry for this book, whose payload holds just the book id, is pushed only
            // when the intent restores no entry, so a restored entry is not added a second time.
            if (NavigationIntents.restoreEntry(getIntent()) == null) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("id", book.getId());
                } catch (JSONException ignored) {
                }
                NavigationHistory.getInstance(this).push(
                    new NavigationHistory.Entry(NavigationHistory.EntryType.LOCAL_BOOK, Long.toString(book.getId()), payload));
                updateToolbarButtons();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            controller.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns false here, so external mode (button bar, history entries, last-destination saving
     * and history back navigation) stays off unless this is overridden.
     */
    protected boolean isExternalSupported() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (externalMode) {
            LastDestination.saveLibraryDestination(this);
        }
    }

    /**
     * Stores the current book and both flags so onCreate can restore them instead of reading the
     * intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (book != null) {
            BookIntents.putBookInBundle(outState, book);
        }
        outState.putBoolean("fbreader.from.reading.mode", fromReadingMode);
        outState.putBoolean("bookInfo.externalEntry", externalEntry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Rebuilds the metadata rows from scratch. Each row gets an action only when the book has at
     * least one file; otherwise its action slot is hidden.
     */
    private void fillBookFields(Book book) {
        controller.setTitleText(book.getTitle());
        LinearLayout container = ViewFinder.find(this, ViewIds.infoContainer);
        container.removeAllViews();
        boolean hasFiles = !book.files(this).isEmpty();

        // The title row opens the title dialog through onAuthorsClick, while the authors, series
        // and tags rows open their editor activities.
        if (hasFiles) {
            addInfoRow(container, StringIds.titleLabel, book.getTitle(), this::onAuthorsClick);
        } else {
            addInfoRow(container, StringIds.titleLabel, book.getTitle(), null);
        }
        // Uses the singular label for exactly one author and the plural for any other count,
        // including zero; tags follow the same rule below.
        int authLabel = book.authors().size() == 1 ? StringIds.authorLabel : StringIds.authorsLabel;
        if (hasFiles) {
            addInfoRow(container, authLabel, book.authorsString(", "), this::openAuthorsEditor);
        } else {
            addInfoRow(container, authLabel, book.authorsString(", "), null);
        }

        if (hasFiles) {
            addInfoRow(container, StringIds.seriesLabel, formatSeries(book.series()), this::openSeriesEditor);
        } else {
            addInfoRow(container, StringIds.seriesLabel, formatSeries(book.series()), null);
        }

        int tagsLabel = book.tags().size() == 1 ? StringIds.tagLabel : StringIds.tagsLabel;
        if (hasFiles) {
            addInfoRow(container, tagsLabel, book.tagsString(", "), this::openTagsEditor);
        } else {
            addInfoRow(container, tagsLabel, book.tagsString(", "), null);
        }

        // With files, the language row always appears, with a blank shown as a dash, so a language
        // can be set; without files it appears only for a known language.
        Language lang = LanguageRegistry.byCode(this, book.getLanguage());
        if (hasFiles) {
            addInfoRow(container, StringIds.languageLabel, lang != null ? lang.name : "", this::onLanguageClick);
        } else if (lang != null) {
            addInfoRow(container, StringIds.languageLabel, lang.name, null);
        }

        // The encoding row appears only for books with files and a known encoding name, and it
        // opens the encoding dialog.
        if (hasFiles) {
            String encoding = BookDialogs.selectedEncodingName(this, book);
            if (encoding != null) {
                addInfoRow(container, StringIds.encodingLabel, encoding, this::onIdentifierClick);
            }
        }

        hideLastDivider(container);
    }

    /**
     * Joins series entries with "; " and appends ", #" plus the index when one exists: A with
     * index 2 and B without give "A, #2; B". Each element must be a SeriesEntry or the cast
     * throws, and an empty list yields an empty string, which addInfoRow shows as a dash.
     */
    private static String formatSeries(List series) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : series) {
            SeriesEntry entry = (SeriesEntry) obj;
            if (sb.length() != 0) {
                sb.append("; ");
            }
            sb.append(entry.series.getTitle());
            if (entry.index != null) {
                sb.append(", #");
                sb.append(entry.index.toPlainString());
            }
        }
        return sb.toString();
    }

    /**
     * Inflates one label/value row, showing an em dash for null or empty values. A row without a
     * listener makes its action control INVISIBLE rather than GONE, so the control still takes its
     * space.
     */
    private void addInfoRow(LinearLayout container, int labelRes, CharSequence value, View.OnClickListener listener) {
        View row = getLayoutInflater().inflate(LayoutIds.infoRow, container, false);
        TextView label = ViewFinder.find(row, ViewIds.label);
        TextView valueView = ViewFinder.find(row, ViewIds.value);
        label.setText(getString(labelRes) + ":");
        valueView.setText(value == null || value.length() == 0 ? "—" : value);
        View more = ViewFinder.find(row, ViewIds.rowAction);
        if (listener != null) {
            // Clicks go through onRowClick so that open panels are hidden before the row's action
            // runs.
            more.setOnClickListener(v -> onRowClick(listener, v));
        } else {
            more.setVisibility(View.INVISIBLE);
        }
        container.addView(row);
    }

    /**
     * Inflates one DRM action row with a start icon and returns it, so the caller can hide the
     * divider of the last row added.
     */
    private View addActionRow(LinearLayout container, int labelRes, int iconRes, View.OnClickListener listener) {
        View row = getLayoutInflater().inflate(LayoutIds.actionRow, container, false);
        TextView title = ViewFinder.find(row, ViewIds.actionTitle);
        title.setText(labelRes);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        title.setOnClickListener(listener);
        container.addView(row);
        return row;
    }

    /**
     * Looks for a divider inside the last child only; a container that is empty or whose last row
     * lacks a divider is left unchanged.
     */
    private void hideLastDivider(LinearLayout container) {
        if (container.getChildCount() != 0) {
            View divider = container.getChildAt(container.getChildCount() - 1).findViewById(ViewIds.divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike addInfoRow, a row with no value is omitted entirely, and rows carry no action.
     */
    private void addInfoRowIfPresent(LinearLayout container, int labelRes, CharSequence value) {
        if (value == null || value.length() == 0) {
            return;
        }
        View row = getLayoutInflater().inflate(LayoutIds.plainRow, container, false);
        ((TextView) ViewFinder.find(row, ViewIds.label)).setText(getString(labelRes) + ":");
        ((TextView) ViewFinder.find(row, ViewIds.value)).setText(value);
        container.addView(row);
    }

    /**
     * Starts a DRM pass that also hands DRMInfo a callback.
     */
    private void reloadDrmInfo(Book book) {
        applyDrmInfo(book, true);
    }

    /**
     * Fills the DRM card from DRMInfo.info. When installCallback is true, the callback it passes
     * re-applies the info on the UI thread with installCallback false, so a callback-triggered
     * pass never installs another callback.
     */
    private void applyDrmInfo(Book book, boolean installCallback) {
        // Does nothing once finishing, or when the book field has since been replaced by another
        // object, so late callbacks for an older book are dropped; the comparison is by reference.
        if (isFinishing() || book != this.book) {
            return;
        }
        View card = ViewFinder.find(this, ViewIds.drmCard);
        Runnable callback = installCallback ? () -> applyDrmInfoOnUi(book) : null;
        DRMInfo drm = DRMInfo.info(book, callback);
        // Without DRM info the book counts as readable when it has at least one file, the card is
        // hidden and the buttons are refreshed.
        if (drm == null) {
            bookReadable = book.files(this).size() > 0;
            card.setVisibility(View.GONE);
            updateActions();
            return;
        }

        card.setVisibility(View.VISIBLE);

        View verifyButton = findViewById(ViewIds.verifyButton);
        verifyButton.setVisibility(View.VISIBLE);
        // Verify stays disabled while a verification runs; clicking it resets and reloads the DRM
        // info.
        verifyButton.setEnabled(!drm.isVerificationInProgress);
        verifyButton.setOnClickListener(this::onVerifyClick);

        LinearLayout infoContainer = ViewFinder.find(this, ViewIds.drmInfo);
        infoContainer.removeAllViews();

        addInfoRowIfPresent(infoContainer, StringIds.protectionLabel, getString(StringIds.protectionValue));
        addInfoRowIfPresent(infoContainer, StringIds.providerLabel, drm.provider);
        addInfoRowIfPresent(infoContainer, StringIds.statusLabel,
            drm.isVerificationInProgress
                ? getString(R.string.verification_in_progress)
                : ErrorMessages.getErrorCodeText(this, drm.statusCode));

        // bookReadable comes from the DRM verdict here, and the quota and expiry rows are added
        // only for readable books.
        bookReadable = drm.isBookReadable;
        if (drm.isBookReadable) {
            int quota = drm.charsLeftToCopy;
            // A negative quota adds no row, while zero is shown.
            if (quota >= 0) {
                addInfoRowIfPresent(infoContainer, StringIds.copyQuotaLabel, String.valueOf(quota));
            }
            // An expiry more than seven days from now shows only the date, and one within seven
            // days or already past also shows the time. For example, ten days left gives a date,
            // and two days left gives date and time.
            if (drm.expirationDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, 7);
                java.text.DateFormat fmt = drm.expirationDate.after(cal.getTime())
                    ? DateFormat.getDateInstance()
                    : DateFormat.getDateTimeInstance();
                addInfoRowIfPresent(infoContainer, StringIds.expirationLabel, fmt.format(drm.expirationDate));
            }
        }

        LinearLayout actionContainer = ViewFinder.find(this, ViewIds.drmActions);
        actionContainer.removeAllViews();
        // lastRow holds the final action row added, so its divider can be hidden and the container
        // shown only when at least one action exists.
        View lastRow = null;
        // Given to renewToDate and ReturnBookDialog: it resets and reloads the DRM info and asks
        // the library to resolve the book again.
        Runnable refreshStatus = this::resetDrmAndRefresh;
        // Renewal options exist only for readable books with an expiry date. Each fixed extension
        // of one day or one week past the current expiry is offered only when there is no limit or
        // the new date does not pass it: with a limit three days after expiry, one day is offered
        // and one week is not.
        if (drm.isBookReadable && drm.expirationDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(drm.expirationDate);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            Date d1 = cal.getTime();
            if (drm.extendableToDate == null || !d1.after(drm.extendableToDate)) {
                lastRow = addActionRow(actionContainer, StringIds.renewOneDay, R.drawable.bks_book_info_ic_event_upcoming,
                    v -> drm.renewToDate(d1, refreshStatus, () -> {}));
            }
            // The calendar is reset to the expiry, so the week is added to the expiry and not to
            // the one-day date.
            cal.setTime(drm.expirationDate);
            cal.add(Calendar.DAY_OF_YEAR, 7);
            Date d2 = cal.getTime();
            if (drm.extendableToDate == null || !d2.after(drm.extendableToDate)) {
                lastRow = addActionRow(actionContainer, StringIds.renewOneWeek, R.drawable.bks_book_info_ic_event_upcoming,
                    v -> drm.renewToDate(d2, refreshStatus, () -> {}));
            }
            // Online renewal is offered whenever a renew link exists, whatever the extension
            // limit.
            if (drm.renewWebLink != null) {
                lastRow = addActionRow(actionContainer, StringIds.renewOnline, R.drawable.bks_book_info_ic_event_upcoming,
                    v -> onRenewWebClick(drm, v));
            }
        }
        // Return is offered whenever DRMInfo allows it, even for a book that is not readable.
        if (drm.canBeReturned) {
            lastRow = addActionRow(actionContainer, StringIds.returnBook, R.drawable.bks_book_info_ic_assignment_return,
                v -> onReturnClick(drm, refreshStatus, v));
        }
        if (lastRow != null) {
            ViewFinder.find(lastRow, ViewIds.actionDivider).setVisibility(View.GONE);
            actionContainer.setVisibility(View.VISIBLE);
        } else {
            actionContainer.setVisibility(View.GONE);
        }

        // Buttons are refreshed last because bookReadable may have just changed.
        updateActions();
    }

    /**
     * Adds one row per local file under its display name, skipping empty names, and at most one
     * cloud row however many cloud URIs the book has. The section is hidden when no row was added.
     */
    private void fillFileList(Book book) {
        View section = ViewFinder.find(this, ViewIds.fileSection);
        LinearLayout container = ViewFinder.find(section, ViewIds.fileList);
        container.removeAllViews();
        for (UriFile uf : book.files(this)) {
            addInfoRowIfPresent(container, StringIds.fileLabel, UriNames.displayName(this, uf.uri));
        }
        for (Uri uri : book.uris()) {
            if ("fbreader-cloud".equals(uri.getScheme())) {
                addInfoRowIfPresent(container, StringIds.cloudLabel, getString(StringIds.cloudValue));
                break;
            }
        }
        section.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Used only in external mode: shows the button bar and routes each button through
     * runShelfAction.
     */
    private void setupButtons() {
        findViewById(ShelfIds.buttonBar).setVisibility(View.VISIBLE);
        findViewById(ShelfIds.syncButton).setOnClickListener(this::onSyncClick);
        findViewById(ShelfIds.opdsButton).setOnClickListener(this::onSettingsClick);
        findViewById(ShelfIds.folderButton).setOnClickListener(this::onFolderClick);
        findViewById(ShelfIds.bookshelfButton).setOnClickListener(this::onOpenClick);
        findViewById(ShelfIds.shareButton).setOnClickListener(this::onShareClick);
        updateToolbarButtons();
    }

    /**
     * Wraps button-bar actions: panels are hidden and the search view closed before the action,
     * and the navigation and bookmark icons are refreshed after it, because the action may change
     * the history.
     */
    private void runShelfAction(Runnable action) {
        dismissActions();
        controller.closeSearchView();
        action.run();
        updateToolbarButtons();
    }

    private void openReader() {
        NavigationIntents.openShelves(this, false);
    }

    private void openBookFolder() {
        NavigationIntents.goForward(this);
    }

    private void onFolderClick(View v) {
        runShelfAction(this::openBookFolder);
    }

    private void onOpenClick(View v) {
        runShelfAction(this::openReader);
    }

    /**
     * Passes the current history entry and the book title to NavigationIntents.addBookmark, then
     * refreshes the toolbar icons.
     */
    private void shareBook() {
        NavigationIntents.addBookmark(this, NavigationHistory.getInstance(this).current(), book.getTitle());
        updateToolbarButtons();
    }

    private void onShareClick(View v) {
        runShelfAction(this::shareBook);
    }

    private void openOpds() {
        NavigationIntents.goBack(this);
    }

    private void onSettingsClick(View v) {
        runShelfAction(this::openOpds);
    }

    private void openSync() {
        NavigationIntents.openHome(this);
    }

    private void onSyncClick(View v) {
        runShelfAction(this::openSync);
    }

    private void openPurchase() {
        NavigationIntents.refreshHome(this);
    }

    /**
     * The return dialog receives openPurchase, which calls NavigationIntents.refreshHome, and
     * onReturned, which reloads the DRM status.
     */
    private void onReturnClick(final DRMInfo drm, final Runnable onReturned, View v) {
        ReturnBookDialog.show(this, drm, this::openPurchase, onReturned);
    }

    private void onRenewWebClick(DRMInfo drm, View v) {
        UrlHelper.openUrl(this, drm.renewWebLink);
    }

    private void onVerifyClick(View v) {
        refreshDrmInfo();
    }

    /**
     * The language, encoding and title dialogs each get a refresh callback that rebuilds the
     * metadata rows.
     */
    private void onLanguageClick(View v) {
        Runnable refresh = this::refreshTags;
        BookDialogs.showLanguageDialog(this, book, refresh);
    }

    private void onIdentifierClick(View v) {
        Runnable refresh = this::refreshFileInfo;
        BookDialogs.showEncodingDialog(this, book, refresh);
    }

    private void onAuthorsClick(View v) {
        Runnable refresh = this::refreshAuthors;
        BookDialogs.showEditTitleDialog(this, book, refresh);
    }

    private void openAuthorsEditor(View v) {
        startEditActivity(EditAuthorsDialogActivity.class);
    }

    private void openSeriesEditor(View v) {
        startEditActivity(EditSeriesDialogActivity.class);
    }

    private void openTagsEditor(View v) {
        startEditActivity(EditTagsDialogActivity.class);
    }

    /**
     * Confirmation dialog reached from the edit button; its positive button starts
     * startBookReload.
     */
    private void showEditDialog() {
        androidx.appcompat.app.AlertDialog dialog = new MonochromeDialogBuilder(this)
            .setTitle(StringIds.reloadDialogTitle).setMessage(StringIds.reloadDialogMessage)
            .setPositiveButton(StringIds.reloadDialogConfirm, this::onEditConfirm)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // Dialog buttons are styled in the show listener, because the dialog's buttons exist only
        // once it is shown.
        dialog.setOnShowListener(shown -> onDialogShown(dialog, shown));
        dialog.show();
    }

    private void onDialogShown(androidx.appcompat.app.AlertDialog dialog, DialogInterface shown) {
        ThemeButtons.styleDialogButtons(this, dialog);
    }

    /**
     * Computes a size box for the cover and skips the work when the view already holds that
     * variant. Local books then load a bitmap at twice the box size through the cached loader;
     * cloud-only books, and local ones whose cached load returns null, load it from CoverResolver.
     */
    private void loadCover(Book book) {
        ImageView iv = ViewFinder.find(this, ViewIds.cover);
        boolean einkMode = EinkSettings.getInstance(this).isEInkReady();
        boolean remote = DownloadManager.isCloudOnly(book);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        boolean landscape = getResources().getBoolean(BoolIds.landscape);

        int maxW, maxH;
        // On a tablet the cover is at most 300x400 dp. Its width is also capped at 35% of the
        // screen width less 20 dp, its height at the screen height less 120 dp, and neither goes
        // below 1 px. At density 2 on a 1600x2560 screen: width min(600, 560-40)=520, height
        // min(800, 2560-240)=800.
        if (tabletLayout) {
            maxH = Math.round(400 * metrics.density);
            maxW = Math.round(300 * metrics.density);
            int margins = Math.round(20 * metrics.density);
            int halfLimit = Math.round(metrics.widthPixels * 0.35f) - margins;
            maxW = Math.max(1, Math.min(maxW, halfLimit));
            int viewport = metrics.heightPixels - Math.round(120 * metrics.density);
            maxH = Math.max(1, Math.min(maxH, viewport));
        } else if (landscape) {
            maxH = metrics.heightPixels * 45 / 100;
            maxW = Math.max(1, Math.min(maxH * 2 / 3, metrics.widthPixels - Math.round(20 * metrics.density)));
        } else {
            // In portrait the height is two thirds of the screen and the width two thirds of that;
            // a 1920 px screen gives 853x1280.
            maxH = metrics.heightPixels * 2 / 3;
            maxW = maxH * 2 / 3;
        }

        // The tag identifies the cover variant already bound to the view
        String cacheKey = book.getId() + ":" + einkMode + ":" + remote + ":" + maxW + "x" + maxH;
        // A matching tag means this variant was already requested, so loading is skipped; setting
        // a new tag makes any older pending callback discard its bitmap.
        if (cacheKey.equals(iv.getTag())) {
            return;
        }
        iv.setTag(cacheKey);
        Object bindId = cacheKey;
        int coverWidth = maxW;
        int coverHeight = maxH;
        // Each callback carries the key it was started with, so applyCover and renderCover can
        // tell whether they are still current.
        GlideCoverLoader.BitmapCallback onBitmap = bmp -> applyCover((String) bindId, iv, coverWidth, coverHeight, bmp);
        // E-ink mode uses the gray theme name and the e-ink bitmap conversion; otherwise no
        // transform is applied.
        final String themeName = einkMode ? "eink-gray-v2" : "plain";
        final GlideCoverLoader.BitmapTransform proc = einkMode ? EinkCoverConverter::convertToEink : null;
        Runnable render = () -> renderCover((String) bindId, iv, book, coverWidth, coverHeight, themeName, proc, onBitmap);
        if (remote) {
            render.run();
            return;
        }
        // Local books try the loader with coverCache first, and a null bitmap falls back to
        // renderCover.
        GlideCoverLoader.loadCover(this, book, coverCache, coverWidth * 2, coverHeight * 2, themeName, proc, bmp -> {
            if (bmp != null) {
                onBitmap.onResult(bmp);
            } else {
                render.run();
            }
        });
    }

    /**
     * Drops results that arrive after finishing or destruction, or whose key no longer matches the
     * view tag. A null bitmap hides the view only when no image is shown yet, so a failed reload
     * keeps the old cover.
     */
    private void applyCover(String key, ImageView iv, int w, int h, Bitmap bmp) {
        if (isFinishing() || isDestroyed() || !key.equals(iv.getTag())) {
            return;
        }
        if (bmp == null) {
            if (iv.getDrawable() == null) {
                iv.setVisibility(View.GONE);
            }
            return;
        }
        iv.setVisibility(View.VISIBLE);
        // The view is sized to the box, while the bitmap was requested at twice that size.
        iv.getLayoutParams().width = w;
        iv.getLayoutParams().height = h;
        iv.setImageBitmap(bmp);
    }

    /**
     * Rechecks liveness and the tag before starting the resolver, because this can run from an
     * asynchronous loader callback.
     */
    private void renderCover(String key, ImageView iv, Book book, int w, int h, String scheme, GlideCoverLoader.BitmapTransform proc, GlideCoverLoader.BitmapCallback onBitmap) {
        if (!isFinishing() && !isDestroyed() && key.equals(iv.getTag())) {
            CoverResolver.loadCover(this, book, w * 2, h * 2, scheme, proc, onBitmap);
        }
    }

    /**
     * Rebuilds every section from book and keeps the scroll offset. The offset is restored only
     * after the next layout, because the rebuilt content must be measured before the old position
     * can be reached.
     */
    private void refreshContent() {
        ScrollView scrollView = (ScrollView) findViewById(ViewIds.scroll);
        int scrollX = scrollView.getScrollX();
        int scrollY = scrollView.getScrollY();
        fillBookFields(book);
        loadCover(book);
        loadAnnotationAsync(book);
        fillFileList(book);
        refreshDrmInfo();
        updateActions();
        ViewUtils.runAfterLayout(scrollView, () -> scrollView.scrollTo(scrollX, scrollY));
    }

    /**
     * Starts a background re-resolution of the book, ignored without a book or while one is
     * running; the edit button stays disabled until onBookLoaded.
     */
    private void startBookReload() {
        if (book == null || loadingBook) {
            return;
        }
        loadingBook = true;
        findViewById(ViewIds.moreButton).setEnabled(false);
        // The task works on a copy, so later changes to the book field cannot affect it.
        Book snapshot = new Book(book);
        backgroundExecutor.execute(() -> loadBookInBackground(snapshot));
    }

    /**
     * Runs on the background executor. It resolves the book only if it has a library entry, then
     * fetches the stored copy by the resolved id; any miss yields null, and onBookLoaded then
     * keeps the current book.
     */
    private void loadBookInBackground(Book source) {
        LibraryClient store = LibraryClient.get(this);
        AbstractBook stored = BookUtils.hasLibraryEntry(this, source)
            ? store.resolveBook(source)
            : null;
        Book resolved = stored != null ? store.getBookById(stored.getId()) : null;
        BookInfoActivity activity = this;
        Book target = resolved;
        runOnUiThread(() -> activity.onBookLoaded(target));
    }

    /**
     * Resets DRMInfo's state for the book and then runs a DRM pass that installs a callback.
     */
    private void refreshDrmInfo() {
        if (book != null) {
            DRMInfo.reset(book);
            reloadDrmInfo(book);
        }
    }

    /**
     * Recomputes the read, download and edit buttons from the book's download state and
     * bookReadable.
     */
    private void updateActions() {
        if (book == null) {
            return;
        }
        boolean downloaded = DownloadManager.isLicenseOnly(this, book);
        View readView = findViewById(ViewIds.readButton);
        // Read is hidden for cloud-only and license-only books. When it is visible it is enabled
        // if the screen was opened from reading mode or the book is readable.
        readView.setVisibility(DownloadManager.isCloudOnly(book) || downloaded ? View.GONE : View.VISIBLE);
        readView.setEnabled(fromReadingMode || (!downloaded && bookReadable));
        readView.setOnClickListener(this::onReadClick);
        Button downloadBtn = (Button) findViewById(ViewIds.downloadButton);
        boolean syncable = DownloadManager.isDownloadable(book);
        // syncing counts only while the download button is visible, and the label picks one of
        // four strings from downloaded and syncing: for example, a license-only book that is
        // downloading gets downloadedInProgress.
        boolean syncing = (downloaded || syncable) && DownloadManager.isDownloading(book);
        downloadBtn.setVisibility(downloaded || syncable ? View.VISIBLE : View.GONE);
        downloadBtn.setEnabled(!syncing);
        downloadBtn.setText(downloaded
            ? (syncing ? StringIds.downloadedInProgress : StringIds.downloadedIdle)
            : (syncing ? StringIds.inProgress : StringIds.idle));
        // Called after setText, so a percentage, when available, replaces the plain in-progress
        // label.
        updateProgressButton();
        // The listener captures downloaded as computed now, which is why it is rebound on every
        // update.
        downloadBtn.setOnClickListener(v -> onDownloadToggle(downloaded, v));
        View moreBtn = findViewById(ViewIds.moreButton);
        moreBtn.setEnabled(!loadingBook);
        // Edit is shown only for books with files and stays disabled during a reload.
        moreBtn.setVisibility(book.files(this).isEmpty() ? View.GONE : View.VISIBLE);
        moreBtn.setOnClickListener(this::onMoreClick);
    }

    /**
     * When the screen was opened from reading mode it just finishes; otherwise it starts the view
     * route with the book put into the intent.
     */
    private void onReadClick(View v) {
        dismissActions();
        if (fromReadingMode) {
            finish();
            return;
        }
        Intent intent = ActivityRoute.VIEW.createIntent(this).addFlags(67108864);
        BookIntents.putBookInIntent(intent, book);
        startActivity(intent);
    }

    private void startEditActivity(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        BookIntents.putBookInIntent(intent, book);
        startActivity(intent);
    }

    private void onEditConfirm(DialogInterface dialog, int which) {
        startBookReload();
    }

    /**
     * License-only books start an LCP download with an error callback and refresh at once; other
     * books refresh only when startDownload returns true.
     */
    private void onDownloadToggle(boolean downloaded, View v) {
        dismissActions();
        if (downloaded) {
            DownloadManager.startLcpDownload(this, book, new ErrorCallback(this));
            updateActions();
        } else if (DownloadManager.startDownload(this, book)) {
            updateActions();
        }
    }

    /**
     * Only cloud-only books with a running download get a percentage label. Progress 42 becomes
     * 0.42 and formats as a locale percentage such as 42%, while a negative progress shows the
     * plain in-progress text.
     */
    private void updateProgressButton() {
        if (book == null || !DownloadManager.isCloudOnly(book) || !DownloadManager.isDownloading(book)) {
            return;
        }
        int percent = DownloadManager.getProgress(book);
        TextView downloadBtn = (TextView) ((Button) findViewById(ViewIds.downloadButton));
        if (percent >= 0) {
            String text = getString(StringIds.progressFormat, getString(StringIds.inProgress),
                NumberFormat.getPercentInstance().format(percent / 100.0));
            downloadBtn.setText(text);
        } else {
            downloadBtn.setText(StringIds.inProgress);
        }
    }

    private void onMoreClick(View v) {
        dismissActions();
        showEditDialog();
    }

    private void onRowClick(View.OnClickListener action, View v) {
        dismissActions();
        action.onClick(v);
    }

    private void dismissActions() {
        if (controller != null) {
            controller.hideAllPanels();
        }
    }

    /**
     * In external mode only, updates the navigation buttons and the bookmark icon from the current
     * history entry.
     */
    private void updateToolbarButtons() {
        if (externalMode) {
            NavigationIntents.updateNavigationButtons(this, findViewById(ShelfIds.opdsButton), findViewById(ShelfIds.folderButton));
            NavigationIntents.updateBookmarkIcon(this, (ImageView) findViewById(ShelfIds.shareButton),
                NavigationHistory.getInstance(this).current());
        }
    }

    /**
     * Runs on the UI thread after a reload, and clears the flag first so it resets even when the
     * screen is closing. A loaded book replaces the current one and the cover tag is cleared so
     * loadCover cannot skip it; a null result keeps the old book but still refreshes.
     */
    private void onBookLoaded(Book loaded) {
        loadingBook = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loaded != null) {
            book = loaded;
            findViewById(ViewIds.cover).setTag(null);
        }
        refreshContent();
    }

    /**
     * DRM callback target: moves to the UI thread and re-applies the info without installing
     * another callback.
     */
    private void applyDrmInfoOnUi(Book book) {
        runOnUiThread(() -> applyDrmInfoNoRenew(book));
    }

    private void refreshTags() {
        fillBookFields(book);
    }

    private void refreshFileInfo() {
        fillBookFields(book);
    }

    private void refreshAuthors() {
        fillBookFields(book);
    }

    /**
     * Empty text hides the annotation section. Otherwise links are made clickable, and the color
     * state list is replaced by its default color so the text keeps one color in every state.
     */
    private void setAnnotation(CharSequence text) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        View section = ViewFinder.find(this, ViewIds.annotationSection);
        if (TextUtils.isEmpty(text)) {
            section.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);
        TextView tv = ViewFinder.find(section, ViewIds.annotation);
        tv.setText(text);
        tv.setMovementMethod(new LinkMovementMethod());
        tv.setTextColor(ColorStateList.valueOf(tv.getTextColors().getDefaultColor()));
    }

    /**
     * Skipped during a reload, because onBookLoaded calls refreshContent, which loads the
     * annotation again.
     */
    private void loadAnnotationAsync(Book book) {
        if (loadingBook) {
            return;
        }
        Book snapshot = new Book(book);
        backgroundExecutor.execute(() -> loadAnnotation(snapshot));
    }

    /**
     * Runs on the background executor: prefers the annotation read from the book, falls back to
     * the library's stored description, and converts non-empty text to HTML before posting it to
     * the UI thread.
     */
    private void loadAnnotation(Book book) {
        String description = BookInfoReader.readAnnotation(this, book);
        if (TextUtils.isEmpty(description)) {
            description = LibraryClient.get(this).getDescription(book);
        }
        CharSequence formatted = TextUtils.isEmpty(description) ? null : HtmlText.toHtmlText(description);
        BookInfoActivity activity = this;
        CharSequence content = formatted;
        runOnUiThread(() -> activity.setAnnotationText(content));
    }

    private void setAnnotationText(CharSequence text) {
        setAnnotation(text);
    }

    private void applyDrmInfoNoRenew(Book book) {
        applyDrmInfo(book, false);
    }

    /**
     * Resets DRM state, schedules the DRM reload on the UI thread, and asks the library to resolve
     * the book on the calling thread.
     */
    private void resetDrmAndRefresh() {
        DRMInfo.reset(book);
        BookInfoActivity activity = this;
        runOnUiThread(activity::reloadDrm);
        LibraryClient.get(this).resolveBook(book);
    }

    private void reloadDrm() {
        reloadDrmInfo(book);
    }

    /**
     * Back goes to the controller first. In external mode, a screen not entered from outside then
     * steps back through the navigation history when there is a previous entry; otherwise the
     * default back handling applies.
     */
    @Override
    protected boolean handleBackPressed() {
        if (controller.handleBack()) {
            return true;
        }
        return externalMode && !externalEntry && NavigationHistory.getInstance(this).hasPrevious()
            ? NavigationIntents.goBack(this)
            : super.handleBackPressed();
    }

    /**
     * Builds the toolbar controller and binds it to the book title and the last saved search text;
     * the library button is shown only when the screen was opened from reading mode.
     */
    private void initActionHelper() {
        // The listener's other callbacks do nothing on this screen.
        controller = new BookshelfController(this, new BookshelfController.ShelfListener() {
            @Override
            public void onCatalogReset() {
            }

            @Override
            public void onPanelsHidden() {
            }

            @Override
            public void onBrowse() {
            }

            @Override
            public boolean onSignInRequested() {
                return false;
            }

            @Override
            public void onRefreshRequested() {
            }

            // Each text change is saved, so bindToolbar can restore it the next time this screen
            // is built.
            @Override
            public void onSearchTextChanged(String text) {
                LinkStorage.get(BookInfoActivity.this).saveText(text);
            }

            @Override
            public void onSelectAction() {
            }

            @Override
            public void onFooterAction() {
            }

            // A submitted search is saved, pushed as a search history entry and opened.
            @Override
            public void onSearchSubmitted(String text) {
                LinkStorage.get(BookInfoActivity.this).saveText(text);
                NavigationHistory.Entry req = new NavigationHistory.Entry(NavigationHistory.EntryType.SEARCH, text);
                NavigationHistory.getInstance(BookInfoActivity.this).push(req);
                NavigationIntents.openEntry(BookInfoActivity.this, req);
            }
        }, -1);
        controller.bindToolbar(book.getTitle(), LinkStorage.get(this).getSavedText());
        controller.setLibraryButtonVisible(fromReadingMode);
    }

    /**
     * Reacts only to update events for this same book. It merges the change into the current
     * object in place and rebuilds the screen, and because the object is kept, the reference check
     * in applyDrmInfo still matches.
     */
    @Override
    public void onBookEvent(BookEvent event) {
        if (event.type == BookEvent.Type.Updated && LibraryClient.get(this).isSameBook((Book) event.getBook(), book)) {
            book.updateFrom((Book) event.getBook());
            refreshContent();
        }
    }
}
