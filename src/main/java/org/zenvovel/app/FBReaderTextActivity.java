/*
 * Hosts the text reader view and connects intents, lifecycle callbacks, library events and
 * broadcasts to it. onCreate registers the named reader actions, the menu button, a library
 * listener and a config receiver. onResume installs the passphrase and book-change hooks and,
 * through resumeReading, either opens the book from the launching intent once or re-shows the
 * current book; it also registers the sync receiver that onPause removes. Library events and book
 * updates go through the view's runIfNotBusy and are then matched against the current book to
 * refresh highlights, reopen with a new encoding, apply a language change or jump to the stored
 * position. Opening failures go to showOpeningError, which sends DRM statuses to a dialog that can
 * remove the book and otherwise shows an error leading back to the library.
 */
package org.zenvovel.app;

import app.action.BookmarkMapAction;
import app.action.ChangeFontSizeAction;
import app.action.CloseAction;
import app.action.ComicsCloseAction;
import app.action.JumpBackAction;
import app.action.MoveDirectionAction;
import app.action.NormalModePageAction;
import app.action.OpenPreferencesAction;
import app.action.ShowSizeDialogAction;
import app.action.TapPageAction;
import app.action.ToggleReadingAloudAction;
import app.actions.ImageUriHelper;
import app.actions.ProgressBarTinter;
import app.actions.ReaderActivityBase;
import app.dialogs.ErrorMessages;
import app.dialogs.PassphraseDialog;
import app.download.BookFiles;
import app.download.DownloadManager;
import app.download.NetworkCallbacks;
import app.fonts.FontManager;
import routes.ActivityRoute;
import routes.AppIdentityProvider;
import routes.BroadcastAction;
import hyphenation.LanguageSettings;
import panels.LibraryViewActions;
import position.StoredPosition;
import position.TextPosition;
import app.data.LibraryUtils;
import app.reader.ui.ReaderView;
import app.orientation.OrientationManager;
import settings.SettingsStore;
import ttscommon.TtsEngineLookup;
import style.StyleLoader;
import toc.TocResult;
import app.ui.BookMenus;
import app.ui.LayoutIds;
import app.ui.ViewIds;
import display.DialogRequest;
import util.SearchDirection;
import util.ViewFinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.common.NotificationHelper;
import org.zenvovel.eink.EinkRefresher;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.library.bookshelf.DrmStatusUtils;
import org.zenvovel.library.bookshelf.ResourceIds;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.text.lcp.BookChangeListener;
import org.zenvovel.text.lcp.PassphraseRequester;
import org.zenvovel.theme.ThemeButtons;
import org.zenvovel.tts.ReadAloudPanel;
import org.zenvovel.tts.tts.TtsBookState;
import org.zenvovel.widget.PageView;

public final class FBReaderTextActivity extends  ReaderActivityBase
		implements LibraryEventSource.Listener
{
	/**
	 * True at construction so the first resumeReading opens the book from the launch intent;
	 * onNewIntent sets it again for view intents, and resumeReading clears it before opening.
	 */
	private boolean needsIntentOpen = true;
	/**
	 * Created in each onResume and released and cleared in onPause, so it exists only while the
	 * activity is resumed.
	 */
	private EinkRefresher einkRefresher;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity,
	 * unlike syncReceiver; it reloads fonts, styles and page caches only when isModeChanged
	 * reports a change.
	 */
	private final BroadcastReceiver configReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isModeChanged())
				FBReaderTextActivity.handleConfigChange(FBReaderTextActivity.this);
		}
	};

	/**
	 * Registered in resumeReading and unregistered in onPause; resumeReading can return early or
	 * be skipped, which is why onPause tolerates the receiver not being registered.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any failure while showing the synced book is logged and swallowed, so a bad
			// broadcast cannot escape onReceive.
			try {
				TextWidgetExt ext = getReaderView();
				if (ext != null)
					ext.widgetActions.showBook(FBReaderTextActivity.this, BookIntents.bookFromIntent(intent));
			} catch (Throwable t) {
				Log.e("FBReader.Sync", "reader sync update failure", t);
			}
		}
	};

	/**
	 * Runs from onResume only when ImageUriHelper.resolveImageUri returns true. Order: update sync
	 * state, reload the current book from the library, register the sync receiver, open or re-show
	 * the book, refresh the book info and bars, then attach the TTS state and set the read-aloud
	 * panel.
	 */
	private void resumeReading() {
		TextWidgetExt readerView = getReaderView();
		// Without a reader view none of the later steps run, including registering syncReceiver.
		if (readerView == null)
			return;

		SyncBroadcasts.updateSyncState(this);
		Book book = readerView.getBook();
		// The book is fetched again by id so changes made while paused reach applyBookUpdate;
		// snapshot mode skips this reload.
		if (book != null && !readerView.isSnapshotMode())
			scheduleBookLoad(LibraryClient.getInstance(this).getBookById(book.getId()));

		this.registerReceiver(syncReceiver,
				new IntentFilter(BroadcastAction.SYNC_UPDATED.getAction(this)), 2);
		// Clearing the flag first means later resumes re-show the current book instead of opening
		// the same intent again.
		if (needsIntentOpen) {
			needsIntentOpen = false;
			openBookFromIntent(getIntent());
		} else if (!readerView.isSnapshotMode()) {
			readerView.widgetActions.showBook(this, null);
		}

		updateBookInfo();
		scheduleBarUpdate(false);

		// The TTS state keeps this widget until onPause sets it back to null.
		TtsBookState.getInstance(this).setWidget(readerView);
		if (TtsBookState.getInstance(this).readState == TtsBookState.TtsReadState.off)
			ReadAloudPanel.hide(readerView);
		else if (!readerView.isSnapshotMode())
			readerView.toggleReadAloudPanel();
	}

	/**
	 * Static entry point used by the anonymous configReceiver to reach the private reloadConfig.
	 */
	static void handleConfigChange(FBReaderTextActivity activity) {
		activity.reloadConfig();
	}

	private void postBookEvent(BookEvent event) {
		dispatchBookEvent(event);
	}

	private void handleBookUpdate(Book book) {
		applyBookUpdate(book);
	}

	private void onPanelClick(View v) {
		BookMenus.showBookListMenu(this, getReaderView(), v);
	}

	/**
	 * Supplied to EinkRefresher.create in onResume; true only while the activity is at least
	 * resumed, a book is shown, and the view is neither in snapshot mode nor animating.
	 */
	private boolean isReadingBookOpen() {
		TextWidgetExt readerView = getReaderView();
		return getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
				&& readerView != null
				&& readerView.getBook() != null
				&& !readerView.isSnapshotMode()
				&& !readerView.isAnimated();
	}

	/**
	 * Checks run in order: no book in the intent, no local files or an empty file list, a
	 * license-only book that must be downloaded first, and only then the normal open. Every early
	 * branch returns after reporting or starting a download.
	 */
	private synchronized void openBookFromIntent(final Intent intent) {
		final Book book = BookIntents.bookFromIntent(intent);

		if (book == null) {
			showErrorWithoutBook(null);
			return;
		}

		// The condition short-circuits, so book.files is consulted only when BookFiles reports
		// local files.
		if (!BookFiles.hasLocalFiles(this, book) || book.files(this).isEmpty()) {
			showOpeningError(book, new BookOpeningError(2, book.getTitle()));
			return;
		}

		// A license-only book is downloaded first; on success a fresh VIEW intent carrying the
		// downloaded book is started without animation and this activity finishes, so the actual
		// open happens in the new instance.
		if (DownloadManager.isLicenseOnly(this, book)) {
			if (!DownloadManager.startLcpDownload(this, book, new DownloadManager.DownloadListener() {
				// Runs on the UI thread via onFailure; the isFinishing guard skips the error once
				// the activity is closing.
				private void onDownloadFailed(Book failedBook, ErrorResponse response) {
					if (!isFinishing())
						showOpeningError(failedBook, new BookOpeningError(response));
				}

				// Also guarded by isFinishing, because the download can complete after the user
				// has left.
				private void onDownloadSucceeded(Book downloadedBook) {
					if (!isFinishing()) {
						Intent openIntent = ActivityRoute.VIEW.createIntent(FBReaderTextActivity.this);
						BookIntents.putBookInIntent(openIntent, downloadedBook);
						openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(openIntent);
						overridePendingTransition(0, 0);
						finish();
					}
				}

				@Override
				public void onStart() {
					DownloadManager.DownloadListener.super.onStart();
				}

				@Override
				public void onSuccess(Book downloadedBook, RegularFile file) {
					// Download callbacks are moved onto the UI thread before they touch dialogs or
					// start activities.
					runOnUiThread(() -> onDownloadSucceeded(downloadedBook));
				}

				@Override
				public void onFailure(ErrorResponse response) {
					// The failure is reported against the book from the intent, since onFailure
					// receives only the error response.
					runOnUiThread(() -> onDownloadFailed(book, response));
				}

				@Override
				public void onProgress(long done, long total) {
					NetworkCallbacks.onProgress(this, done, total);
				}
			})) {
				// A false return while a download for this book is already running is not
				// reported; only when nothing is downloading is the code -1 error shown.
				if (!DownloadManager.isDownloading(book))
					showOpeningError(book, new BookOpeningError(-1, null));
			}
			return;
		}

		final Bookmark bookmark = BookIntents.bookmarkFromIntent(intent);
		// The bookmark is removed from the intent after being read, so only this open uses it and
		// a later open of the same intent object does not.
		BookIntents.putBookmarkInIntent(intent, null);
		NotificationHelper.cancelBookNotifications(this, book);

		sendReadAloudOnOpen(book);
		// handleReadAloudIntent is the completion callback, so it runs only after the book has
		// been opened.
		getReaderView().widgetActions.openBook(this, book, bookmark, () -> handleReadAloudIntent(intent));
	}

	/**
	 * When FBReader is called with an ACTION_VIEW or READ_ALOUD intent, the following algorithm is performed:
	 * <code>sendReadAloudOnOpen</code> is called before book is opened
	 * Opening the book is started
	 * After the book is opened, <code>handleReadAloudIntent</code> is called.
	 */
	private void handleReadAloudIntent(Intent intent)
	{
		// Bars are refreshed first, whatever the read-aloud branch below does.
		scheduleBarUpdate(false);
		// An explicit read-aloud intent starts reading once the engine search has answered (on a
		// cold start it may still run). Otherwise the panel follows the stored TTS state.
		if (ActivityRoute.READ_ALOUD.action().equals(intent.getAction())) {
			// The registered readAloud action is posted to the UI thread whichever thread
			// whenAvailable calls back on.
			TtsBookState.getInstance(this).whenAvailable(() -> runOnUiThread(() -> actionRegistry.run("readAloud")));
		} else if (TtsBookState.getInstance(this).readState != TtsBookState.TtsReadState.off) {
			getReaderView().toggleReadAloudPanel();
		} else {
			ReadAloudPanel.hide(getReaderView());
		}
	}

	/**
	 * Positive button of the DRM dialog: removes the book from the library (second argument true),
	 * then opens the library intent and finishes; the dialog arguments are not used.
	 */
	private void confirmOpenIntent(Book book, Intent intent, DialogInterface di, int which) {
		LibraryClient.getInstance(this).removeBook(book, true);
		startIntentAndFinish(intent);
	}

	/**
	 * Negative button: the same navigation to the library, but the book stays in the library.
	 */
	private void cancelOpenIntent(Intent intent, DialogInterface di, int which) {
		startIntentAndFinish(intent);
	}

	/**
	 * overridePendingTransition after finish suppresses the transition animation.
	 */
	private void startIntentAndFinish(Intent intent) {
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Bookmark events refresh highlights when the event carries no book or the same book as the
	 * one shown, and only if a book is shown; Updated events reach applyBookUpdate through
	 * scheduleBookLoad; all other event types are ignored.
	 */
	private void dispatchBookEvent(BookEvent event) {
		switch (event.type) {
			case BookmarksUpdated:
			case BookmarkStyleChanged: {
				final TextWidgetExt view = getReaderView();
				Book currentBook = view != null ? view.getBook() : null;
				final Book book = (Book) event.getBook();
				if ((currentBook != null) && ((book == null) ||
						LibraryClient.getInstance(this).isSameBook(book, currentBook))) {
					view.refreshHighlightings();
				}
				break;
			}
			case Updated:
				scheduleBookLoad((Book) event.getBook());
				break;
			default:
				break;
		}
	}

	/**
	 * Font and style caches are reset before the page caches are cleared, so the pages laid out
	 * again use the new settings; called from configReceiver and for request code 21.
	 */
	private void reloadConfig() {
		FontManager.getInstance(this).resetCaches();
		StyleLoader.reset();
		final TextWidgetExt ext = getReaderView();
		if (ext != null) {
			ext.clearPageCaches();
			ext.invalidatePageViews();
			ext.invalidateView();
		}
	}

	@Override
	protected int layoutId() {
		return LayoutIds.readerActivity;
	}

	/**
	 * Asks for the reading position to be saved before the system reclaims memory.
	 */
	@Override
	public void onLowMemory() {
		final TextWidgetExt ext = getReaderView();
		if (ext != null) {
			ext.widgetActions.scheduleSavePosition();
		}
		super.onLowMemory();
	}

	/**
	 * Prepares the TTS engine lookup and broadcasts the book being opened before openBook starts,
	 * the first step of the sequence described on handleReadAloudIntent.
	 */
	private void sendReadAloudOnOpen(final Book book) {
		TtsEngineLookup.prepare();
		Intent intent = BroadcastAction.READ_ALOUD_ON_BOOK_OPEN.newIntent(this);
		BookIntents.putBookInIntent(intent, book);
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The default branch lets the read-aloud panel claim a result first and passes it to super
		// only when the panel does not handle it.
		switch (requestCode) {
			default:
				if (!ReadAloudPanel.handleActivityResult(getReaderView(), requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 21:
				// Code 21 reloads the configuration and still forwards the result to super.
				reloadConfig();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			// Code 31 resets the active view and redraws without calling super.
			case 31: {
				TextWidgetExt view = getReaderView();
				if (view != null) {
					view.activeView.reset();
					view.invalidateView();
				}
				break;
			}
			case 25:
				// Code 25 reads the TocResult reference extra as a paragraph index, with -1
				// meaning absent; for example a reference of 42 moves to TextPosition(42, 0, 0),
				// the start of paragraph 42.
				if (resultCode == RESULT_OK && data != null) {
					final TextWidgetExt ext = getReaderView();
					int offset = data.getIntExtra(String.valueOf(TocResult.Extra.reference), -1);
					if (ext != null && offset != -1) {
						ext.setCurrentPosition(new TextPosition(offset, 0, 0));
					}
				}
				break;
		}
	}

	@Override
	public void onBuildEvent(LibraryEventSource.BuildStatus status) {
	}

	@Override
	public void onBuildProgress(int current, int total) {
		LibraryUtils.notifyProgress(this, current, total);
	}

	/**
	 * The event is passed to the view's runIfNotBusy instead of being dispatched directly; with no
	 * reader view it is dropped.
	 */
	@Override
	public void onBookEvent(BookEvent event) {
		final TextWidgetExt ext = getReaderView();
		if (ext != null) {
			ext.runIfNotBusy(() -> postBookEvent(event));
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Native formats are initialized only when no archive manager has been set yet.
		if (!UriFile.isArchiveManagerSet()) {
			NativeFormats.initialize(this);
		}
		// Font size actions step by 2 in either direction.
		actionRegistry.register("increaseFont", new ChangeFontSizeAction(this, 2));
		actionRegistry.register("decreaseFont", new ChangeFontSizeAction(this, -2));
		actionRegistry.register("nextPage", new TapPageAction(this, true));
		actionRegistry.register("previousPage", new TapPageAction(this, false));
		actionRegistry.register("moveCursorUp", new MoveDirectionAction(this, SearchDirection.up));
		actionRegistry.register("moveCursorDown", new MoveDirectionAction(this, SearchDirection.down));
		actionRegistry.register("moveCursorLeft", new MoveDirectionAction(this, SearchDirection.rightToLeft));
		actionRegistry.register("moveCursorRight", new MoveDirectionAction(this, SearchDirection.leftToRight));
		actionRegistry.register("volumeKeyScrollForward", new NormalModePageAction(this, true));
		actionRegistry.register("volumeKeyScrollBackward", new NormalModePageAction(this, false));
		actionRegistry.register("exit", new CloseAction(this));
		actionRegistry.register("bookmarks", new BookmarkMapAction(this));
		actionRegistry.register("textPreferences", new OpenPreferencesAction(this));
		actionRegistry.register("toggleBars", new ToggleReadingAloudAction(this));
		actionRegistry.register("processHyperlink", new JumpBackAction(this));
		actionRegistry.register("readAloud", new ComicsCloseAction(this));
		actionRegistry.register("gotoPageNumber", new ShowSizeDialogAction(this));

		// The menu button opens the book list menu anchored to the tapped view.
		findViewById(ViewIds.menuButton).setOnClickListener(this::onPanelClick);

		// Key presses that nothing handles start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// The library listener and configReceiver are released in onDestroy, matching this
		// registration.
		LibraryClient.getInstance(this).addListener(this);
		this.registerReceiver(configReceiver,
				new IntentFilter(BroadcastAction.CONFIG_OPTION_CHANGE.getAction(this)), 2);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(configReceiver);
		LibraryClient.getInstance(this).removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		View focusedView = getReaderView();
		// The reader view gets each key first; super sees it only when there is no view or the
		// view does not consume it.
		return (focusedView != null && focusedView.onKeyDown(keyCode, event))
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		View focusedView = getReaderView();
		return (focusedView != null && focusedView.onKeyUp(keyCode, event))
				|| super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppIdentityProvider.refresh(this);
		final String action = intent.getAction();
		intent.getData();
		// Intents relaunched from history go straight to super; view intents replace the activity
		// intent and set needsIntentOpen so the next resumeReading opens them; read-aloud intents
		// start reading at once.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			super.onNewIntent(intent);
		} else if (Intent.ACTION_VIEW.equals(action) || ActivityRoute.VIEW.action().equals(action)) {
			setIntent(intent);
			needsIntentOpen = true;
		} else if (ActivityRoute.READ_ALOUD.action().equals(intent.getAction())) {
			actionRegistry.run("readAloud");
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		// Reverses onResume: releases the e-ink refresher, saves the position, requests a quick
		// sync, drops syncReceiver, restores button brightness when that option is on, and
		// detaches the TTS widget and both hooks.
		EinkRefresher display = einkRefresher;
		if (display != null) {
			display.release();
			einkRefresher = null;
		}
		TextWidgetExt readerView = getReaderView();
		if (readerView != null) {
			readerView.widgetActions.scheduleSavePosition();
		}
		SyncBroadcasts.requestQuickSync(this);
		// Unregistering throws IllegalArgumentException when resumeReading never registered the
		// receiver, which is ignored here.
		try {
			unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		if (SettingsStore.getInstance(this).buttonBrightnessOption.isEnabled()) {
			setButtonBrightness(true);
		}
		TtsBookState.getInstance(this).setWidget(null);
		PassphraseRequester.setInstance(null);
		BookChangeListener.setInstance(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Context context = getApplicationContext();
		// isReadingBookOpen is passed as the condition the refresher checks.
		einkRefresher = EinkRefresher.create(this, this::isReadingBookOpen);
		PassphraseRequester.setInstance(new PassphraseDialog(this));

		// The hook saves changed books through the application context captured above.
		BookChangeListener.setInstance (new BookChangeListener() {
			@Override
			public void onBookChanged(Book book) {
				LibraryClient.getInstance(context).saveBook(book);
			}
		});
		// The hooks are installed even when finishing; only the reading resume and orientation
		// dialog are skipped.
		if (isFinishing()) {
			return;
		}
		if (ImageUriHelper.resolveImageUri(this)) {
			resumeReading();
		}
		// The stored orientation is applied from both onStart and onResume.
		showDialog((DialogRequest) OrientationManager.getInstance(this).orientationOption.getEnum());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the page each time the activity becomes visible, before the orientation dialog
		// is shown.
		PageView view = getReaderView();
		if (view != null) {
			view.invalidateView();
		}
		showDialog((DialogRequest) OrientationManager.getInstance(this).orientationOption.getEnum());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On regaining focus the read-aloud panel is hidden when TTS is off, in case it appeared
		// while another window had focus.
		if (hasFocus) {
			TextWidgetExt ext = getReaderView();
			if (ext != null) {
				if (TtsBookState.getInstance(this).readState == TtsBookState.TtsReadState.off) {
					ReadAloudPanel.hide(ext);
				}
			}
		}
	}

	/**
	 * Reopening runs in ReopenBookWithEncodingTask rather than on the calling thread.
	 */
	private void reopenBookWithEncoding(TextWidgetExt ext, Book book) {
		new ReopenBookWithEncodingTask(this, ext, book).execute();
	}

	/**
	 * Deferred through runIfNotBusy to applyBookUpdate; the view is used without a null check.
	 */
	private void scheduleBookLoad(Book book) {
		getReaderView().runIfNotBusy(() -> handleBookUpdate(book));
	}

	/**
	 * Updates for any book other than the one shown are ignored. An encoding change reopens the
	 * whole book; otherwise the changesFrom bitmask decides. With changes = 4, both tests below
	 * pass, since 0x67e also has the 4 bit, so the language is applied and the info refreshed;
	 * with changes = 1 neither passes.
	 */
	private void applyBookUpdate(Book book) {
		final TextWidgetExt ext = getReaderView();
		Book currentBook = ext.getBook();
		if ((currentBook == null) ||
				!LibraryClient.getInstance(this).isSameBook(currentBook, book)) {
			return;
		}
		String encoding = book.getEncoding();
		String currentEncoding = currentBook.getEncoding();
		int changes = currentBook.changesFrom(book);
		if ((encoding != null) && !encoding.equals(currentEncoding)) {
			// Reopens the updated book object on the UI thread.
			runOnUiThread(() -> reopenBookWithEncoding(ext, book));
		} else if (changes != 0) {
			// language changed
			if ((changes & 4) != 0) {
				LanguageSettings.instanceFor(this).applyLanguage(book.getLanguage());
				StyleLoader.reset();
				ext.clearPageCaches();
				ext.invalidateView();
			}
			if ((changes & 0x67e) != 0) {
				updateBookInfo();
			}
		}

		// Runs after either branch: when the stored position differs from the main page slot, the
		// view jumps to its paragraph, element and character.
		final StoredPosition storedPosition = ext.widgetActions.getStoredPosition(book);

		final TextPosition textPosition = ext.getSlotPosition(ReaderView.PageSlot.main);
		if (storedPosition != null && !storedPosition.position.equals(textPosition)) {
			ext.primaryView.gotoPosition(storedPosition.position.getParagraphIndex(), storedPosition.position.getElementIndex(), storedPosition.position.getCharIndex());
			ext.invalidateView();
		}
	}

	/**
	 * Sets the current book only when the view shows one; otherwise nothing changes.
	 */
	public void updateBookInfo() {
		final TextWidgetExt view = getReaderView();
		final Book book = view != null ? view.getBook() : null;
		if (book != null) {
			setCurrentBook(book);
		}
	}

	/**
	 * Opening exceptions carry their own error; any other exception is wrapped as code -1 with its
	 * message.
	 */
	public void showBookException(Book book, BookException exception) {
		if (exception instanceof BookOpeningException) {
			showOpeningError(book, ((BookOpeningException) exception).error);
			return;
		}
		showOpeningError(book, new BookOpeningError(-1, exception.getMessage()));
	}

	/**
	 * A DRM status needs both a book and an error; a null error becomes code -2, and the generic
	 * dialog offers openLibrary.
	 */
	public void showOpeningError(Book book, BookOpeningError error) {
		if ((book != null) && (error != null)
				&& DrmStatusUtils.isDrmErrorStatus(error.code)) {
			showDrmError(book, error.code);
			return;
		}
		if (error == null) {
			error = new BookOpeningError(-2, null);
		}
		ErrorMessages.showBookOpeningError(this, error, this::openLibrary);
	}

	/**
	 * The library intent clears the activities above it, and the dialog is posted to the UI thread
	 * so this can be called from any thread.
	 */
	private void showDrmError(Book book, int status) {
		final Intent libraryIntent = ActivityRoute.LIBRARY.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		runOnUiThread(() -> showBookOpeningErrorDialog(book, status, libraryIntent));
	}

	public void showErrorWithoutBook(BookOpeningError error) {
		showOpeningError(null, error);
	}

	public void showOpenError(Book book, BookException exception) {
		showBookException(book, exception);
	}

	public void showUnknownError(BookOpeningError error) {
		showErrorWithoutBook(error);
	}

	/**
	 * Shows the progress bar over the page while a book is being opened; callable from any thread.
	 */
	public void showBookLoading() {
		runOnUiThread(() -> setBookLoadingShown(true));
	}

	public void hideBookLoading() {
		runOnUiThread(() -> setBookLoadingShown(false));
	}

	/**
	 * Shows or hides whatever view ProgressBarTinter.tintIn finds in the decor view; if it finds
	 * none, nothing happens.
	 */
	private void setBookLoadingShown(boolean shown) {
		final View progress = ProgressBarTinter.tintIn(getWindow().getDecorView());
		if (progress != null) {
			progress.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Opens the library and finishes without a transition animation.
	 */
	private void openLibrary() {
		startActivity(ActivityRoute.LIBRARY.createIntent(this));
		finish();
		overridePendingTransition(0, 0);
	}

	private void applyDialogTheme(androidx.appcompat.app.AlertDialog dialog, DialogInterface dialogInterface) {
		ThemeButtons.styleDefaultButtons(this, dialog);
	}

	/**
	 * The dialog is shown only while the activity is alive; a BadTokenException from a window
	 * already gone is ignored.
	 */
	private void showBookOpeningErrorDialog(Book book, int status, Intent errorDialogIntent) {
		if (!isFinishing() && !isDestroyed()) {
			try {
				final androidx.appcompat.app.AlertDialog dialog = DrmStatusUtils.createDrmDialog(this, book, status)
					.setPositiveButton(ResourceIds.drmDialogConfirm, (dInterface, which) ->
						confirmOpenIntent(book, errorDialogIntent, dInterface, which))
					.setNegativeButton(android.R.string.cancel, (dInterface, which) ->
						cancelOpenIntent(errorDialogIntent, dInterface, which)).create();
				// Button styling is applied when the dialog is shown, once its buttons exist.
				dialog.setOnShowListener((dInterface) ->
						applyDialogTheme(dialog, dInterface));
				dialog.show();
			} catch (WindowManager.BadTokenException ignored) {
			}
		}
	}

	@Override
	public boolean hasCustomStatusBar() {
		final TextWidgetExt ext = getReaderView();
		return ext != null && ext.getMode() == TextWidgetExt.Mode.readingAloud;
	}

	@Override
	public TextWidgetExt getReaderView() {

		return (TextWidgetExt) ViewFinder.find(this, ViewIds.readerWidget);
	}

	@Override
	protected ReaderActivityBase.BookmarkNavigator getBookmarkNavigator() {
		final TextWidgetExt ext = getReaderView();
		final TextPosition startPosition = ext != null ? ext.getSlotPosition(ReaderView.PageSlot.main) : null;
		return (ext != null && startPosition != null) ? new ReaderActivityBase.BookmarkNavigator() {
			@Override
			public void clearState() {
				ext.gotoPosition(startPosition);
			}

			@Override
			public boolean hasState() {
				TextPosition current = ext.getSlotPosition(ReaderView.PageSlot.main);
				return current != null && ext.isBetweenPositions(startPosition, current);
			}

			@Override
			public int indexOf(Bookmark bookmark) {
				return ext.getBookmarkPageIndex(bookmark);
			}

			@Override
			public void select(Bookmark bookmark) {
				ext.openBookmark(bookmark);
			}

			@Override
			public int compareBookmarks(Bookmark bookmark0, Bookmark bookmark1) {
				return ext.comparePositions(bookmark0, bookmark1);
			}
		} : null;
	}

	@Override
	protected ReaderActivityBase.PageNavigationListener getPageNavigator() {
		final TextWidgetExt ext = getReaderView();
		final TextPosition startPosition = ext != null ? ext.getSlotPosition(ReaderView.PageSlot.main) : null;
		return (ext != null && startPosition != null) ? new ReaderActivityBase.PageNavigationListener() {
			@Override
			public void reset() {
				ext.gotoPosition(startPosition);
			}

			@Override
			public boolean isActive() {
				TextPosition current = ext.getSlotPosition(ReaderView.PageSlot.main);
				return current != null && ext.isBetweenPositions(startPosition, current);
			}

			@Override
			public void setProgress(int page) {
				ext.setCurrentPosition(new TextPosition(page, 0, 0));
			}
		} : null;
	}

	@Override
	protected Bookmark createBookmarkFromPage() {
		final TextWidgetExt ext = getReaderView();
		return ext != null ? ext.createFullBookmark() : null;
	}

	@Override
	public boolean isExtraPanelVisible() {
		return LibraryViewActions.isShown(getReaderView());
	}

	@Override
	protected Bookmark getCurrentBookmark() {
		final TextWidgetExt ext = getReaderView();
		// Snapshot mode never reports a bookmark at the position.
		if ((ext != null) && !ext.isSnapshotMode()) {
			return ext.findBookmarkAtPosition();
		}
		return null;
	}

	@Override
	protected void setPanelVisible(boolean visible) {
		LibraryViewActions.setShown(getReaderView(), visible);
	}

	@Override
	protected void performSearch(final String pattern) {
		final TextWidgetExt ext = getReaderView();
		// The search is started on the UI thread with the pattern as given.
		if (ext != null) runOnUiThread(() -> {
            ext.runBackgroundTask(pattern);
        });
	}

	@Override
	protected void setBottomBarVisible(boolean visible) {
		final TextWidgetExt ext = getReaderView();
		// Does nothing while the library panel is shown; otherwise it ends any selection before
		// opening it.
		if ((ext != null) && !LibraryViewActions.isShown(ext)) {
			resetPagination();
			LibraryViewActions.open(ext, visible);
		}
	}

	public void resetPagination() {
		final TextWidgetExt view = getReaderView();
		if (view != null) {
			view.endSelectionMode();
			view.dismissSelection();
		}
	}

	@Override
	protected void removeBookmark(final Bookmark bookmark) {
		final TextWidgetExt ext = getReaderView();
		if (ext != null) ext.removeBookmark(bookmark);
	}

	@Override
	protected boolean handleBackPressed() {
		// In snapshot mode back finishes the activity directly and reports the press as handled.
		if ((getReaderView() != null) && getReaderView().isSnapshotMode()) {
			finish();
			return true;
		}
		return super.handleBackPressed();
	}
}
