/*
 * Drives a book-reading activity: it opens a book from an intent on a background task, restores
 * the page, keeps bookmarks and reading progress in step with the library client, and maps
 * hardware keys to registered actions. openBookAsync runs openBookFromIntent while holding
 * loadLock. It then either completes the loader or re-syncs the page, and finally pushes the book
 * into the activity. currentBook and currentFile are shared between that background work and the
 * UI callbacks. initialLoad decides whether a new intent opens a book or only re-syncs the page.
 * The controller registers as a library listener when it is constructed.
 */
package org.geometerplus.fbreader.plugin.base;

import position.StoredPosition;

import app.util.Range;
import util.ViewFinder;

import reader.KeyBindings;
import app.actions.OpenLibraryAction;
import app.data.LibraryUtils;
import app.fonts.FontManager;
import app.fonts.PagesInfo;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.compound.document.DefaultDocumentException;
import org.zenvovel.compound.document.MessageDocumentException;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatResources;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;

import tasks.BackgroundTask;
import ui.TextFieldUtils;

import routes.ActivityRoute;

import app.zalnemex.R.id;
import app.zalnemex.R.layout;
import app.zalnemex.R.string;

public final class BookPluginController implements LibraryEventSource.Listener {
    private final BasePluginActivity activity;

    private volatile boolean started = false;
    /**
     * Key code waiting for its key-up to choose between the short and long action; -1 means no key
     * is pending.
     */
    private int pendingKeyCode = -1;
    /**
     * Time of the key-down that set pendingKeyCode, compared with the long-press timeout on
     * key-up.
     */
    private long lastKeyTime;
    /**
     * Held while a book opens; syncWithBook only tries it, so a page re-sync is skipped rather
     * than blocked during a load.
     */
    private final ReentrantLock loadLock = new ReentrantLock();
    /**
     * File and digest of the book on screen; cleared whenever an open fails.
     */
    private FileDigest currentFile;
    private volatile Book currentBook;
    /**
     * True until a book has been reset into the view; while true, onNewIntent opens the intent's
     * book instead of only re-syncing.
     */
    private boolean initialLoad;
    private volatile BookLoader loader;

    /**
     * Runs the library action, then finishes the activity with no transition animation; the error
     * dialog's OK button uses it.
     */
    private void savePosition(DialogInterface d, int which) {
        activity.actionRegistry.run("library");
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    BookPluginController(BasePluginActivity activity) {
        this.activity = activity;
        initialLoad = true;
        LibraryClient.getInstance(activity).addListener(this);
    }

    /**
     * Modal dialog that cannot be cancelled, so its single button, which leaves for the library,
     * is the only way out.
     */
    private void showErrorDialog(CompoundDocumentException e) {
        final AlertDialog dialog = new MonochromeDialogBuilder(activity)
                .setTitle(string.error).setMessage(e.getMessage())
                .setPositiveButton(string.ok, (d, w) -> savePosition(d, w))
                .setCancelable(false).create();
        dialog.show();
    }

    /**
     * Replaces the held book only when the library reports the incoming one as the same book, so
     * updates about other books are ignored; with no current book nothing changes.
     */
    private void setCurrentBook(Book book) {
        if (currentBook != null && LibraryClient.getInstance(activity).isSameBook(currentBook, book)) {
            currentBook = book;
            activity.setCurrentBook(currentBook);
        }
    }

    /**
     * Returns true when the intent's book is shown afterwards. Only VIEW intents reset the view;
     * any other action returns false once a file is known. If a VIEW intent names the file already
     * shown, only its bookmark, if any, is applied and progress saved, with no reload.
     */
    private boolean openBookFromIntent(Intent intent, String targetLink) {
        if (intent == null) return false;

        final RegularFile oldFile = currentFile == null ? null : currentFile.file;
        final Book book = BookIntents.bookFromIntent(intent);
        if (book == null) return false;
        Bookmark openedBookmark = BookIntents.bookmarkFromIntent(intent);
        // Clears the bookmark from the intent, so later reads of this intent find none.
        BookIntents.putBookmarkInIntent(intent, null);

        RegularFile nextFile = null;
        // Keeps the last file in the book's list that is a regular, existing file; if none
        // qualifies, currentFile and currentBook keep their previous values.
        Iterator<UriFile> iter = book.files(activity).iterator();
        while (iter.hasNext()) {
            UriFile uriFile = iter.next();
            if (!(uriFile instanceof RegularFile)) {
                continue;
            }
            final RegularFile regularFile = (RegularFile) uriFile;
            if (regularFile.exists()) {
                nextFile = regularFile;
            }
        }
        if (nextFile != null) {
            currentBook = book;
            String nextDigest = FileDigest.computeDigest(nextFile);
            currentFile = new FileDigest(nextFile, nextDigest);
        }
        PluginView pluginView = getPluginView();
        try {
            // The exception thrown here is handled by the CompoundDocumentException catch below.
            if (currentFile == null || currentFile.file == null) {
                Context ctx = pluginView.getContext();
                String message = ctx.getString(FormatResources.string.fbreader_error_no_file_for_book,
                        book.getTitle());
                throw new CompoundDocumentException(message);
            }
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                if (currentFile != null && currentFile.file.equals(oldFile)) {
                    if (openedBookmark != null) {
                        pluginView.goToPage(openedBookmark.getPositionIndex(), false);
                        saveProgress();
                    }
                    return true;
                }
            } else {
                return false;
            }
            // After a successful reset, onNewIntent only re-syncs instead of reopening.
            pluginView.resetBook(this.currentBook, targetLink);
            initialLoad = false;
        } catch (MessageDocumentException e4) {
            currentFile = null;
            activity.runOnUiThread(() -> showNoFileDialog(e4, intent));
            return false;
        } catch (DefaultDocumentException e6) {
            currentFile = null;
            initialLoad = true;
            activity.runOnUiThread(() -> exitAfterError());
            return false;
        } catch (CompoundDocumentException e7) {
            // The activity may handle the error itself; the error dialog appears only when it
            // declines.
            currentFile = null;
            initialLoad = true;
            boolean requested = activity.applyDocument(book, e7);
            if (!requested) {
                activity.runOnUiThread(() -> showErrorDialog(e7));
            }
            return false;
        }
        // A bookmark from the intent wins over the stored position. The stored paragraph index is
        // used as a page index, matching what saveProgress writes; with no stored position the
        // book opens at page 0.
        if (openedBookmark != null) {
            pluginView.goToPage(openedBookmark.getPositionIndex(), false);
        } else {
            StoredPosition position = LibraryClient.getInstance(activity).getStoredPosition(currentBook.getId());
            int pageIndex = position != null ? position.position.getParagraphIndex() : 0;
            pluginView.goToPage(pageIndex, false);
        }
        loadBookmarks();
        return true;
    }

    /**
     * Drops the view's page cache and the font caches, recomputes pagination and redraws;
     * openBookAsync runs it before every open.
     */
    private void refreshView() {
        PluginView pluginView = getPluginView();
        pluginView.resetAfterCacheClear();
        pluginView.recalcPages();
        FontManager.getInstance(activity).resetCaches();
        pluginView.postInvalidate();
    }

    private BookLoader getLoader() {
        if (loader == null) {
            loader = new BookLoader(activity);
        }
        return loader;
    }

    private void applyDialogs() {
        activity.applyStoredSettings();
    }

    /**
     * OK in the no-file dialog: retries the open with the typed text as targetLink.
     */
    private void acceptDialog(Intent intent, View d, DialogInterface dialog, int which) {
        EditText editText = (EditText) ViewFinder.find(d, id.input
        );
        String targetLink = editText.getText().toString();
        openBookAsync(intent, targetLink);
    }

    private void cancelDialog(DialogInterface d, int which) {
        activity.actionRegistry.run("library");
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Runs once the dialog is shown, when the field can take focus and the soft keyboard can be
     * raised.
     */
    private void configureDialog(AlertDialog dialog, EditText editText, DialogInterface prog) {
        ThemeButtons.styleDefaultButtons(activity, dialog);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The OK button's selected state follows the text field's focus; Cancel leaves for the
     * library.
     */
    private void showNoFileDialog(MessageDocumentException e, Intent intent) {
        View dialog = activity.getLayoutInflater().inflate(layout.edit_dialog, null);
        TextView messageView = (TextView) ViewFinder.find(dialog, id.message);
        messageView.setText(e.getMessage());
        final View btn = ViewFinder.find(dialog, id.ok_button);
        EditText editText = (EditText) ViewFinder.find(dialog, id.input);
        TextFieldUtils.prepare(editText);
        editText.setOnFocusChangeListener(
                (view, hasFocus) -> btn.setSelected(hasFocus));
        final AlertDialog progress = new MonochromeDialogBuilder(activity).setView(dialog)
                .setPositiveButton(android.R.string.ok, (d, which) -> acceptDialog(intent, dialog, d, which))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelDialog(d, which))
                .setCancelable(false).create();
        progress.setOnShowListener(d -> configureDialog(progress, editText, d));
        progress.show();
    }

    private void exitAfterError() {
        activity.actionRegistry.run("library");
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Fetches bookmarks in pages of 50, advancing the query until an empty page returns, then
     * gives the whole list to the page cache. With pages of 50, 50 and 12 it makes four calls and
     * passes 112 bookmarks. It runs on the calling thread and does nothing when there is no view.
     */
    public void loadBookmarks() {
        LibraryClient client = LibraryClient.getInstance(activity);
        PluginView view = getPluginView();
        if (view == null) {
            return;
        }

        List<Bookmark> items = new ArrayList<>();
        BookmarkQuery query = new BookmarkQuery(currentBook, 50);
        while (true) {
            List<Bookmark> next = client.listBookmarksWithPositions(query);
            if (next.isEmpty()) {
                break;
            }
            items.addAll(next);
            query = query.next();
        }

        view.getPageCacheModel().setBookmarks(items);
        view.postInvalidate();
    }

    /**
     * Keys with a long-press binding are held back until key-up decides which action runs; keys
     * with only a short binding run at once. A repeated key-down of the pending key is swallowed,
     * and a different bound key drops the pending one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyBindings mgr = KeyBindings.getInstance(activity);
        if (mgr.isBound(keyCode, true) || mgr.isBound(keyCode, false)) {
            if (pendingKeyCode != -1) {
                if (pendingKeyCode == keyCode) {
                    return true;
                }
                pendingKeyCode = -1;
            }
            if (mgr.isBound(keyCode, true)) {
                pendingKeyCode = keyCode;
                lastKeyTime = System.currentTimeMillis();
                return true;
            }
            return activity.actionRegistry.run(mgr.getAction(keyCode, false));
        }
        return false;
    }

    /**
     * A held key counts as long when it is released after the system long-press timeout. With a
     * 400 ms timeout, a release 500 ms after the press runs the long action and one at 300 ms runs
     * the short one. While a key is pending, a key-up of any other key clears it and is consumed.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyBindings mgr = KeyBindings.getInstance(activity);
        if (pendingKeyCode != -1) {
            if (pendingKeyCode == keyCode) {
                boolean isLong = System.currentTimeMillis() > lastKeyTime + ViewConfiguration.getLongPressTimeout();
                activity.actionRegistry.run(mgr.getAction(keyCode, isLong));
            }
            pendingKeyCode = -1;
            return true;
        } else if (mgr.isBound(keyCode, false) || mgr.isBound(keyCode, true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes layout on the caller's thread, then reapplies stored settings on the UI thread.
     */
    synchronized void refresh() {
        refreshView();
        activity.runOnUiThread(this::applyDialogs);
    }

    /**
     * A different book restarts the view route for that book and closes this activity. Otherwise,
     * including when book is null, the view moves to the stored position when it differs from the
     * shown page. current is one-based, so current 5 against a stored index 7 gives delta -3 and a
     * jump to 7. The re-sync is skipped if loadLock is taken.
     */
    void syncWithBook(Book book) {
        Book book1 = currentBook;
        if (book1 != null) {
            LibraryClient client = LibraryClient.getInstance(activity);
            if (book != null && !client.isSameBook(book, book1)) {
                Intent intent = ActivityRoute.VIEW.createIntent(activity).addFlags(67108864);
                BookIntents.putBookInIntent(intent, book);
                activity.startActivity(intent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            } else if (loadLock.tryLock()) {
                try {
                    StoredPosition position = client.getStoredPosition(book1.getId());
                    PluginView view = getPluginView();
                    if (position != null && view != null) {
                        PagesInfo info = view.getScroller();
                        if (info != null) {
                            int delta = (info.current - 1) - position.position.paragraphIndex;
                            if (delta != 0) {
                                view.goToPage(position.position.paragraphIndex, false);
                            }
                        }
                    }
                } finally {
                    loadLock.unlock();
                }
            }
        }
    }

    /**
     * Resets the action registry and opens on a background task; a failed open falls back to
     * re-syncing with the stored position.
     */
    synchronized void openBookAsync(Intent intent, String targetLink) {
        activity.actionRegistry.reset();
        new BackgroundTask(getPluginView()) {
            @Override
            protected Boolean doInBackground() {
                refreshView();
                loadLock.lock();
                boolean result;
                try {
                    result = openBookFromIntent(intent, targetLink);
                } finally {
                    loadLock.unlock();
                }
                if (result) {
                    getLoader().complete(BookPluginController.this);
                } else {
                    syncWithBook(null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }

            // Pushes the book into the activity and rebuilds the options menu only when the open
            // succeeded.
            protected void handleResult(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    activity.applyStoredSettings();
                    activity.setCurrentBook(currentBook);
                    activity.invalidateOptionsMenu();
                    activity.onBookChanged(currentBook);
                }
            }
        }.execute();
    }

    /**
     * Lets the page cache fill in the bookmark before it is saved, then reloads all bookmarks so
     * the view draws the new one.
     */
    public void saveBookmark(Bookmark bookmark) {
        PluginView view = getPluginView();
        Bookmark updated = view.getPageCacheModel().prepareBookmark(bookmark);
        LibraryClient.getInstance(activity).saveBookmark(updated);
        loadBookmarks();
        view.postInvalidate();
        activity.showBookmarkActions(updated);
    }

    public void attachLoader() {
        getLoader().attach(this);
    }

    /**
     * Stores the shown page as a zero-based index, and the progress as current of total, only when
     * the index differs from the stored one. On page 5 of 120 it stores 4 and a range of 5 and
     * 120. Any exception while storing is swallowed.
     */
    public void saveProgress() {
        if (currentBook != null) {
            LibraryClient client = LibraryClient.getInstance(activity);
            PluginView view = getPluginView();
            PagesInfo info = null;
            if (view != null) {
                info = view.getScroller();
            }
            if (info != null) {
                try {
                    StoredPosition p = client.getStoredPosition(currentBook.getId());
                    if (p == null || info.current - 1 != p.position.paragraphIndex) {
                        client.storePosition(currentBook.getId(),
                                new StoredPosition(info.current - 1, 0, 0, System.currentTimeMillis()));
                        currentBook.setProgress(Range.of(info.current, info.total));
                        client.saveBook(currentBook);
                    }
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Before a book has loaded, a non-null intent starts an open; after that the intent is ignored
     * and the view re-syncs with the stored position.
     */
    public synchronized void onNewIntent(final Intent intent) {
        if (initialLoad) {
            if (intent != null) {
                openBookAsync(intent, null);
            }
        } else {
            syncWithBook(null);
        }
    }

    public void unsubscribe() {
        LibraryClient.getInstance(activity).removeListener(this);
    }

    public PluginView getPluginView() {
        return activity.getReaderView();
    }

    /**
     * BookmarksUpdated reloads bookmarks only for the current book; a style change only redraws.
     */
    @Override
    public void onBookEvent(BookEvent event) {
        switch (event.type) {
            case BookmarkStyleChanged:
                PluginView view = getPluginView();
                if (view != null) {
                    view.postInvalidate();
                }
                break;
            case BookmarksUpdated:
                if (currentBook != null && currentBook.equals(event.getBook())) {
                    loadBookmarks();
                }
                break;
            case Updated:
                setCurrentBook((Book) event.getBook());
                break;
        }
    }

    @Override
    public void onBuildProgress(int stage, int total) {
        LibraryUtils.notifyProgress(this, stage, total);
    }

    @Override
    public void onBuildEvent(LibraryEventSource.BuildStatus status) {
    }

    /**
     * Runs once; later calls return at once.
     */
    public synchronized void start() {
        if (started) {
            return;
        }

        started = true;
        unsubscribe();

        PluginView pluginView = getPluginView();
        if (pluginView != null) {
            pluginView.onPageChanged();
        }

        getLoader().attach(this);
        getLoader().start();
    }

    FileDigest getCurrentFile() {
        return currentFile;
    }
    boolean hasBook() {
        return currentBook != null;
    }
}
