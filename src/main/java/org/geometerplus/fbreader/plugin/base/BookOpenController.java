/*
 * Opens the book carried by an intent on a background thread, moves to its bookmark or stored
 * page, loads its bookmarks and then keeps the plugin view and library storage in step.
 * openBookInBackground runs refreshView and openBook while holding bookLock, then attaches the
 * helper on success or falls back to switchToBook; the UI refresh happens in onPostExecute.
 * currentBook and currentSource are shared state written by openBook and read by the bookmark,
 * progress and event handlers. needsOpen tells handleIntent whether to open again or only resync
 * the page. Key presses are matched against KeyBindings, with one pending key kept for long-press
 * detection.
 */
package org.geometerplus.fbreader.plugin.base;

import util.ActivityLookup;
import util.ProgressUtil;

import app.frontlight.AppSettings;
import app.frontlight.PageInfo;

import reader.ExitHelper;
import reader.KeyBindings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import collection.ListenerDefaults;

import routes.ActivityRoute;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookSeries;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.DocumentException;
import org.zenvovel.compound.document.InputRequiredException;
import org.zenvovel.compound.document.UnsupportedDocumentException;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.R;
import org.zenvovel.library.BookCollection;
import org.zenvovel.library.LibraryStore;
import org.zenvovel.material.ThemedDialogBuilder;
import org.zenvovel.theme.ThemeUtils;

import position.StoredPosition;

import ui.BackgroundTask;
import ui.TextFieldUtils;

/**
 * Registers itself as a library listener when constructed; unsubscribe and activate remove that
 * registration.
 */
public final class BookOpenController implements BookCollection.Listener {
    /**
     * Created lazily by getOrCreateHelper; volatile so the background open task and the UI thread
     * see the same instance.
     */
    private volatile PluginHelper pluginHelper;

    /**
     * Set only by openBook, and only when the book has an existing regular file; it stays null
     * until then, so handlers check it first.
     */
    private volatile Book currentBook;
    /**
     * Cleared on every open error, so a failed file is not later mistaken for the file already
     * shown.
     */
    private DocumentSource currentSource;

    private final PluginActivity activity;

    /**
     * Lets activate run its teardown at most once.
     */
    private volatile boolean started = false;
    /**
     * True from construction and after failed opens; only a successful view.resetBook clears it.
     */
    private boolean needsOpen;

    BookOpenController(final PluginActivity activity) {
        this.activity = activity;
        this.needsOpen = true;
        LibraryStore.instance(activity).addListener(this);
    }

    @Override
    public void onBuildEvent(BookCollection.BuildStatus event) {
    }

    // Long-press key dispatch state
    private int pressedKeyCode = -1;
    /**
     * Time of the down event for the pending long-press key; onKeyUp compares it with the system
     * long-press timeout.
     */
    private long lastKeyTime;

    /** Held while a book is opened; switchToBook skips its page sync while it is taken. */
    private final ReentrantLock bookLock = new ReentrantLock();

    /**
     * Button handler for the open-error dialog: runs the exit helper and closes the activity with
     * no transition animation.
     */
    private void onBookErrorDismissed(DialogInterface dialogInterface, int i) {
        ExitHelper exitHelper = new ExitHelper(activity);
        exitHelper.onExit();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The dialog is not cancelable, so its button, which closes the activity, is the only way out.
     */
    private void showErrorDialog(final DocumentException e) {
        new ThemedDialogBuilder(activity)
                .setTitle(pluginbase.R.string.error_title)
                .setMessage(e.getMessage())
                .setPositiveButton(pluginbase.R.string.error_button, this::onBookErrorDismissed)
                .setCancelable(false)
                .create().show();
    }

    /**
     * The event may carry a different Book object; sameBook decides identity, and updateFrom
     * copies into the held instance so existing references stay current.
     */
    private void onBookUpdated(Book book) {
        if (currentBook != null && LibraryStore.instance(activity).sameBook(currentBook, book)) {
            currentBook.updateFrom(book);
            activity.updateBookInfo(currentBook);
        }
    }

    // Core open method — runs on a background thread
    private boolean openBook(Intent intent, String fileName) {
        // A false result makes the background task call switchToBook(null) instead of attaching
        // the helper.
        if (intent == null) {
            return false;
        }
        // The previous file is captured before currentSource can be replaced, so reopening the
        // same file can be detected below.
        final DocumentSource previousSource = currentSource;
        final RegularFile previousFile = previousSource == null ? null : previousSource.file;

        final Book book = BookIntents.getBook(intent);
        if (book == null) {
            return false;
        }

        final Bookmark bookmark = BookIntents.getBookmark(intent);
        // The bookmark is removed from the intent so it is applied only once if the same intent is
        // handled again.
        BookIntents.putBookmark(intent, null);

        RegularFile file = null;
        // Keeps the last existing RegularFile; other UriFile kinds are ignored.
        for (UriFile f : book.files(this.activity)) {
            if (f instanceof RegularFile && f.exists()) {
                file = (RegularFile) f;
            }
        }

        // Without a usable file, currentBook and currentSource keep whatever values they already
        // had.
        if (file != null) {
            currentBook = book;
            String fileExt = FileFormats.detect(file);
            currentSource = new DocumentSource(file, fileExt);
        }

        final PluginView view = getView();

        try {
            // Reported through the DocumentException handler below, which shows the error dialog
            // unless the activity handles it.
            if (currentSource == null || currentSource.file == null) {
                throw new DocumentException(view.getContext().getString(R.string.fbreader_error_no_file_for_book, book.getTitle()));
            }

            // By this point currentBook and currentSource have already been replaced, even when a
            // non-VIEW action makes this return false.
            if (!"android.intent.action.VIEW".equals(intent.getAction())) {
                return false;
            }

            // The same file is already loaded, so the view is not reset; only a bookmark, if
            // present, moves the page, and the stored position is not reapplied.
            if (currentSource != null && currentSource.file.equals(previousFile)) {
                if (bookmark != null) {
                    int pageCount = view.getPageCacheModel().getPageCount();
                    int targetPage = clampPage(bookmark.getParagraphIndex(), pageCount);
                    view.showPage(targetPage, false);
                }
                return true;
            }

            // Errors from here or from the throw above go to the handlers below, each of which
            // clears currentSource.
            view.resetBook(currentBook, fileName);

            this.needsOpen = false;
        } catch (InputRequiredException fileEx) {
            // needsOpen is left as it was; the dialog collects text and onOkClicked retries the
            // open with it as the file name.
            currentSource = null;
            activity.runOnUiThread(() -> showNoFileDialog(fileEx, intent));
            return false;
        } catch (UnsupportedDocumentException e) {
            currentSource = null;
            // An unsupported format closes the activity once the UI thread runs
            // onUnsupportedFormatClosed.
            needsOpen = true;
            activity.runOnUiThread(this::onUnsupportedFormatClosed);
            return false;
        } catch (DocumentException e) {
            currentSource = null;
            this.needsOpen = true;
            // If the activity handles the error itself, no dialog is shown.
            if (activity.handleOpenError(book, e)) {
                return false;
            }
            activity.runOnUiThread(() -> showErrorDialog(e));
            return false;
        }

        // Calculate target page from bookmark or stored progress
        int targetPage = 0;
        // A bookmark from the intent takes priority over the stored reading position; both
        // paragraph indices are used as 0-based page numbers.
        if (bookmark != null) {
            targetPage = bookmark.getParagraphIndex();
        } else {
            StoredPosition progress = LibraryStore.instance(activity).getStoredPosition(currentBook.getId());
            if (progress != null) {
                targetPage = progress.position.getParagraphIndex();
            }
        }

        int pageCount = view.getPageCacheModel().getPageCount();
        int page = clampPage(targetPage, pageCount);
        view.goToPage(page, false);
        loadBookmarks();

        return true;
    }

    /**
     * Limits a page index to 0..pageCount-1. Target 12 with 10 pages gives min(12, 9) = 9; -3
     * gives 0; with 0 pages min gives -1 and max lifts it to 0.
     */
    private static int clampPage(int targetPage, int pageCount) {
        return Math.max(0, Math.min(targetPage, pageCount - 1));
    }

    /**
     * Clears and recalculates the view's pages and resets app settings; postInvalidate lets this
     * run on the background thread.
     */
    private void refreshView() {
        final PluginView view = getView();
        view.resetAfterCacheClear();
        view.recalcPages();
        AppSettings.instance(activity).reset();
        view.postInvalidate();
    }

    private PluginHelper getOrCreateHelper() {
        if (pluginHelper == null) {
            pluginHelper = new PluginHelper(activity);
        }
        return pluginHelper;
    }

    // --- UI event handlers -------------------------------------------------

    private void onBookLoaded() {
        activity.updateViews();
    }

    /**
     * Retries the open for the same intent, passing the typed text as the file name.
     */
    private void onOkClicked(Intent intent, View container, DialogInterface dialogInterface, int i) {
        EditText editText = (EditText) ActivityLookup.findView(container, pluginbase.R.id.dialog_input);
        openBookInBackground(intent, editText.getText().toString());
    }

    /**
     * Same exit path as the error dialog: no book can be opened without the requested input.
     */
    private void onCancelClicked(DialogInterface dialogInterface, int i) {
        ExitHelper exitHelper = new ExitHelper(activity);
        exitHelper.onExit();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Runs once the dialog is visible, so the input can take focus and the soft keyboard can open
     * on it.
     */
    private void onDialogShown(AlertDialog dialog, EditText editText, DialogInterface dialogInterface) {
        ThemeUtils.styleDialog(activity, dialog);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // --- Dialogs -----------------------------------------------------------

    private void showNoFileDialog(InputRequiredException e, Intent intent) {
        final View container = activity.getLayoutInflater().inflate(pluginbase.R.layout.input_dialog, null);
        final TextView text = (TextView) ActivityLookup.findView(container, pluginbase.R.id.dialog_message);
        text.setText(e.getMessage());
        final View textLayout = ActivityLookup.findView(container, pluginbase.R.id.dialog_input_layout);
        final EditText editText = (EditText) ActivityLookup.findView(container, pluginbase.R.id.dialog_input);
        TextFieldUtils.prepare(editText);
        // Mirrors the field's focus into the surrounding layout's selected state.
        editText.setOnFocusChangeListener((v, hasFocus) -> textLayout.setSelected(hasFocus));
        final AlertDialog dialog = new ThemedDialogBuilder(activity)
                .setView(container)
                .setPositiveButton(android.R.string.ok, (di, i) -> onOkClicked(intent, container, di, i))
                .setNegativeButton(android.R.string.cancel, (di, i) -> onCancelClicked(di, i))
                .setCancelable(false)
                .create();
        // The show listener is set before show() so focusing and the keyboard request happen after
        // the dialog appears.
        dialog.setOnShowListener(di -> onDialogShown(dialog, editText, di));
        dialog.show();
    }

    private void onUnsupportedFormatClosed() {
        ExitHelper exitHelper = new ExitHelper(activity);
        exitHelper.onExit();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Fetches every bookmark of currentBook in pages of 50 and replaces the view model's bookmark
     * list with the result.
     */
    public void loadBookmarks() {
        final LibraryStore library = LibraryStore.instance(activity);
        final PluginView view = (PluginView) getView();
        if (view == null) {
            return;
        }

        final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

        BookSeries query = new BookSeries(currentBook, 50);
        List<Bookmark> batch;
        // Stops only when the library returns an empty batch; each query.next() requests the
        // following page.
        while (!(batch = library.getBookmarks(query)).isEmpty()) {
            bookmarks.addAll(batch);
            query = query.next();
        }

        view.getPageCacheModel().setBookmarks(bookmarks);
        view.postInvalidate();
    }

    /**
     * Returns false for keys with no binding so the system can handle them. Repeated down events
     * for the key already pending are consumed, and a different key drops the pending one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final KeyBindings config = KeyBindings.instance(activity);
        boolean coherentActionKey = config.hasBinding(keyCode, true) || config.hasBinding(keyCode, false);
        if (!coherentActionKey)
            return false;
        int pk = pressedKeyCode;
        if (pk != -1) {
            if (pk == keyCode)
                return true;
            else
                pressedKeyCode = -1;
        }

        // A key with a long-press binding is deferred until key-up decides between its short and
        // long action; other keys run their short action at once.
        boolean longPress = config.hasBinding(keyCode, true);
        if (longPress) {
            pressedKeyCode = keyCode;
            lastKeyTime = System.currentTimeMillis();
            return true;
        } else {
            return activity.actions.run(config.getBinding(keyCode, false));
        }
    }

    /**
     * If the pending key is released after the long-press timeout, its long binding runs,
     * otherwise its short one. With a 500 ms timeout, down at 1000 and up at 1600 gives 1600 >
     * 1500, so the long action runs.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final KeyBindings config = KeyBindings.instance(activity);
        if (pressedKeyCode != -1) {
            if (pressedKeyCode == keyCode) {
                long time = System.currentTimeMillis();
                boolean longPress = time > lastKeyTime + ViewConfiguration.getLongPressTimeout();
                activity.actions.run(config.getBinding(keyCode, longPress));
            }
            // Any key-up clears the pending key and is consumed, even when it belongs to a
            // different key.
            pressedKeyCode = -1;
            return true;
        } else
            return config.hasBinding(keyCode, false) || config.hasBinding(keyCode, true);
    }

    /**
     * Rebuilds the view on the calling thread, then updates the activity's views on the UI thread.
     */
    synchronized void onSyncComplete() {
        refreshView();
        activity.runOnUiThread(this::onBookLoaded);
    }

    /**
     * A different book restarts this activity through the VIEW route with CLEAR_TOP; a null or
     * same book only moves the view to the stored page.
     */
    void switchToBook(Book book) {
        final Book currBook = this.currentBook;
        if (currBook == null) {
            return;
        }
        final LibraryStore library = LibraryStore.instance(activity);

        if (book != null && !library.sameBook(book, currBook)) {
            Intent intent = ActivityRoute.VIEW.createIntent(activity)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BookIntents.putBook(intent, book);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            return;
        }

        // tryLock skips the sync while an open holds the lock instead of waiting for it.
        if (this.bookLock.tryLock()) {
            try {
                final StoredPosition progress = library.getStoredPosition(currBook.getId());
                final PluginView view = getView();
                if (progress != null && view != null) {
                    PageInfo info = view.createAnimator();
                    if (info != null) {
                        int pageCount = info.pageCount;
                        int page = clampPage(progress.position.paragraphIndex, pageCount);
                        // pageNumber is 1-based and the stored index is 0-based: page number 5
                        // matches index 4, so no jump happens.
                        if (info.pageNumber - 1 != page) {
                            view.goToPage(page, false);
                            return;
                        }
                    }
                }
            } finally {
                this.bookLock.unlock();
            }
        }
    }

    /**
     * The lock covers only scheduling the task; the work itself runs on the background thread.
     */
    synchronized
    void openBookInBackground(final Intent intent, String fileName) {
        activity.actions.reset();

        new BackgroundTask<Boolean>(getView()) {
            @Override
            protected Boolean doInBackground() {
                refreshView();
                // Holding bookLock during openBook makes switchToBook calls from other threads
                // skip their page sync.
                bookLock.lock();
                boolean open;
                try {
                    open = openBook(intent, fileName);
                } finally {
                    bookLock.unlock();
                }
                if (open) {
                    getOrCreateHelper().attach(BookOpenController.this);
                } else {
                    // On failure, the current book, if any, is moved to its stored page.
                    switchToBook(null);
                }
                return open;
            }

            @Override
            protected void onPostExecute(Boolean open) {
                super.onPostExecute(open);
                // A failed open leaves the activity UI as it is; error dialogs were already queued
                // by openBook.
                if (!open) {
                    return;
                }
                activity.updateViews();
                activity.updateBookInfo(currentBook);
                activity.invalidateOptionsMenu();
                activity.onBookOpened(currentBook);
            }
        }.execute();
    }

    /**
     * The view model may return a changed bookmark; that returned object is what gets saved and
     * reported.
     */
    public void updateBookmark(Bookmark bm) {
        PluginView view = getView();
        bm = view.getPageCacheModel().updateBookmark(bm);

        LibraryStore.instance(activity).saveBookmark(bm);

        view.cancelScroll();
        view.postInvalidate();

        activity.onBookmarkSaved(bm);
    }

    public void subscribe() {
        getOrCreateHelper().detach(this);
    }

    /**
     * Stores the 0-based index of the visible page and the book's progress, but only when the page
     * differs from the stored one; any exception is swallowed so saving never breaks the caller.
     */
    public void saveProgress() {
        if (currentBook != null) {
            LibraryStore library = LibraryStore.instance(activity);
            PluginView view = getView();
            PageInfo info = null;
            if (view != null) {
                info = view.createAnimator();
            }
            if (info != null) {
                try {
                    StoredPosition progress = library.getStoredPosition(currentBook.getId());
                    // Page number 7 against stored index 6 is the same page, so nothing is
                    // written.
                    if (progress == null || info.pageNumber - 1 != progress.position.paragraphIndex) {
                        library.storePosition(currentBook.getId(), new StoredPosition(info.pageNumber - 1, 0, 0, System.currentTimeMillis()));
                        currentBook.setProgress(ProgressUtil.create(info.pageNumber, info.pageCount));
                        library.saveBook(currentBook);
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Before a successful open, each intent starts a new open; afterwards, only the page is
     * resynced with storage.
     */
    public synchronized void handleIntent(Intent intent) {
        if (needsOpen) {
            if (intent != null) {
                openBookInBackground(intent, null);
            }
        } else {
            switchToBook(null);
        }
    }

    public void unsubscribe() {
        LibraryStore.instance(activity).removeListener(this);
    }

    public PluginView getView() {
        return activity.getPluginView();
    }

    @Override
    public void onBookEvent(BookEvent event) {
        switch (event.type) {
            default:
                break;
            case Updated:
                onBookUpdated((Book) event.getObject());
                break;
            case BookmarkStyleChanged: {
                View view = getView();
                if (view != null) {
                    view.postInvalidate();
                }
                break;
            }
            case BookmarksUpdated:
                // Compares with equals, whereas the Updated case matches books with sameBook.
                if (currentBook != null && currentBook.equals(event.getObject())) {
                    loadBookmarks();
                }
                break;
        }
    }

    @Override
    public void onBuildProgress(int done, int total) {
        ListenerDefaults.onBuildProgress(this, done, total);
    }

    /**
     * Runs at most once: stops library events, resets the view's page and detaches and releases
     * the helper, creating one if none exists yet.
     */
    public synchronized void activate() {
        if (started) {
            return;
        }
        started = true;

        unsubscribe();
        PluginView view = getView();
        if (view != null) {
            view.resetPage();
        }
        getOrCreateHelper().detach(this);
        getOrCreateHelper().release();
    }

    DocumentSource getCurrentSource() {
        return currentSource;
    }

    boolean hasBook() {
        return currentBook != null;
    }

}
