/*
 * Runs a reader screen for plugin-rendered books, using a PluginView found by id as the page
 * surface and one lazily built BookPluginController shared by the lifecycle callbacks. onCreate
 * registers named commands, and each command acts on the view; search, bookmark navigation, page
 * jumps and the table-of-contents result move the view and then update the bars. Two broadcast
 * receivers feed the controller: the config receiver stays registered from onCreate to onDestroy,
 * and the sync receiver only from a completed onResume to the next onPause. Subclasses supply the
 * document for a book and react to book changes.
 */
package org.geometerplus.fbreader.plugin.base;

import display.DialogRequest;
import util.ViewFinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.actions.BookComparator;
import app.actions.ImageUriHelper;
import app.actions.ReaderActivityBase;
import routes.BroadcastAction;
import toc.TocResult;
import app.zalnemex.R;
import app.ui.ViewIds;
import app.orientation.OrientationManager;
import app.tasks.BackgroundTask;
import app.toolbar.ToolbarHelper;
import app.ui.popup.PopupHelper;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.sync.SyncBroadcasts;
import org.zenvovel.tts.ReadAloudPanel;
import org.zenvovel.tts.tts.TtsBookState;

import settings.SettingsStore;


import panels.LibraryViewActions;

public abstract class BasePluginActivity extends ReaderActivityBase
{
	protected abstract boolean applyDocument(Book book, CompoundDocumentException error);
	protected abstract void onBookChanged(Book book);

    /**
     * Set false in onCreate; when onResume finds it true, it clears the flag and refreshes the
     * controller.
     */
    private boolean reloadPending;

    /**
     * Refreshes the controller on a config option broadcast, but only when isModeChanged reports a
     * change.
     */
    private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if (isModeChanged())
                getSyncHelper().refresh();
        }
    };

    /**
     * Created on first use by getSyncHelper; volatile so the lazily set reference is visible
     * across threads.
     */
    private volatile BookPluginController syncHelper;

	private final BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Throwable is caught so a failing sync update is logged instead of ending the
			// process; the intent's book is synced only while the controller already holds a book.
			try {
				final BookPluginController helper = getSyncHelper();

				if (helper.hasBook()) {
					helper.syncWithBook(BookIntents.bookFromIntent(intent));
				}
			} catch (Throwable error) {
				Log.e("FBReader.Sync", "plugin reader sync update failure", error);
			}
		}
	};

	public abstract CachedDocument createCompoundDocument(Book book);

	@Override
	protected Bookmark createBookmarkFromPage()
	{
		// Returns null when the layout has no reader view, so callers must handle a missing
		// bookmark.
		PluginView view = getReaderView();

		if (view != null)
		{
			return view.addBookmarkAtCurrentPage();
		}

		return null;
	}

	@Override
	public final boolean isExtraPanelVisible()
	{
		return LibraryViewActions.isShown(getReaderView());
	}

	@Override
	protected Bookmark getCurrentBookmark()
	{
		PluginView view = getReaderView();

		if (view != null)
		{
			return view.findBookmarkAt();
		}

		return null;
	}

	/**
	 * Applies the stored orientation option, turns button brightness off when that option is
	 * enabled, then runs handleDisplayNavigation.
	 */
	void applyStoredSettings()
	{
		SettingsStore settings = SettingsStore.get(this);
		showDialog((DialogRequest) OrientationManager.getInstance(this).orientationOption.getEnum());

		if (settings.buttonBrightnessOption.isEnabled())
		{
			setButtonBrightness(false);
		}

        this.handleDisplayNavigation();
	}

	/**
	 * Synchronized so two concurrent first calls still produce one controller; after that, every
	 * call returns the same instance. onDestroy also calls it, so a controller is created there if
	 * none existed yet.
	 */
	public final synchronized BookPluginController getSyncHelper()
	{
		if (syncHelper == null)
		{
			syncHelper = new BookPluginController(this);
		}

		return syncHelper;
	}

	@Override
	protected BookmarkNavigator getBookmarkNavigator()
	{
		final PluginView view = getReaderView();
		// There is no navigator without a view; the position is captured once, so clearState
		// returns to where the reader stood when the navigator was made.
		if (view == null) return null;

		final PluginView.Position position = view.getPosition();

		return new BookmarkNavigator() {
			@Override
			public void clearState() {
				view.goToPosition(position);
			}

			@Override
			public boolean hasState() {
				// True once the reader is on a different page from the captured one; moving within
				// the same page does not count.
				return view.getPosition().pageIndex != position.pageIndex;
			}

			@Override
			public int indexOf(Bookmark bookmark) {
				// Shifts the stored index to one-based: a bookmark at position index 0 reports 1.
				return bookmark.getPositionIndex() + 1;
			}

			@Override
			public void select(Bookmark bookmark) {
				view.goToBookmarkIfValid(bookmark);
			}

			@Override
			public int compareBookmarks(Bookmark bookmark1, Bookmark bookmark2) {
				return BookComparator.compare(this, bookmark1, bookmark2);
			}
		};
	}

	@Override
	protected PageNavigationListener getPageNavigator()
	{
		final PluginView view = getReaderView();
		if (view == null) return null;

		// Captured once: reset jumps back here, and isActive compares against it. For example,
		// captured page 3 and current page 7 make the listener active.
		final PluginView.Position position = view.getPosition();

		return new PageNavigationListener() {
			@Override
			public void reset() {
				view.goToPosition(position);
			}

			@Override
			public boolean isActive() {
				return view.getPosition().pageIndex != position.pageIndex;
			}

			@Override
			public void setProgress(int page) {
				view.goToPage(page, false);
			}
		};
	}

	@Override
	public final PluginView getReaderView()
	{
		return (PluginView) ViewFinder.find(this, ViewIds.readerWidget);
	}

	@Override
	protected void performSearch(final String text)
	{
		final PluginView view = getReaderView();
		if (view == null)
		{
			return;
		}

		// The toolbar is hidden and the page marked hidden before the search, and the position is
		// captured first so that a hit can show the toolbar at the pre-search position.
		ToolbarHelper.hide(view);
		view.onPageHidden();

		final PluginView.Position position = view.getPosition();

		final BackgroundTask flow =
			new BackgroundTask(view) {
				@Override
				protected void onResult(Object result) {
					// compute returns whether startSearch found the text; onResult unboxes that
					// flag and passes it to handleResult.
					handleResult(((Boolean) result).booleanValue());
				}

				@Override
				protected Boolean compute() {
					return Boolean.valueOf(
						((PluginView) target).startSearch(text)
					);
				}

				protected void handleResult(boolean found) {
					// The base onResult runs first and the bars are scheduled for update; a hit
					// shows the toolbar at the captured position, and a miss shows the not-found
					// message.
					super.onResult(Boolean.valueOf(found));
					BasePluginActivity.this.scheduleBarUpdate(true);

					if (found)
					{
						ToolbarHelper.show((PluginView) target, position);
					}
					else
					{
						((PluginView) target).showMessageResource(R.string.plugin_text_not_found);
					}
				}
			};

		flow.start();
	}

	protected void openBookmark(Bookmark bookmark)
	{
		PluginView view = getReaderView();

		if (view != null)
		{
			view.goToBookmark(bookmark);
		}
	}

	@Override
	protected final void setPanelVisible(boolean visible)
	{
		LibraryViewActions.setShown(getReaderView(), visible);
	}

	@Override
	protected int layoutId()
	{
		return R.layout.plugin_reader;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Table-of-contents result: a cancel or missing data leaves the page unchanged, and a
		// missing extra defaults to -1, which also skips the jump. An extra of 42 calls
		// goToPage(42). Other request codes go to the base class.
		if (requestCode == 25)
		{
			if (resultCode == RESULT_CANCELED || data == null)
			{
				return;
			}

			PluginView view = getReaderView();
			int page = data.getIntExtra(String.valueOf(TocResult.Extra.reference), -1);

			if (view != null && page != -1)
			{
				view.goToPage(page, false);
				// Stored at once: onResume, which follows, moves the view back to the stored page.
				getSyncHelper().saveProgress();
			}

			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		PluginView view = getReaderView();

		if (view != null)
		{
			// Popups are laid out again from the view's current highlight rectangles after the
			// configuration change.
			PopupHelper.updateLayout(view, view.getHighlightRects());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each command name maps to one action object. The font steps use the factors 1.5 and
		// 1/1.5 (about 0.667), whose product is 1. The volume-key names are bound to
		// TtsToggleAction in both directions.
		actionRegistry.register("textPreferences", new OpenTextSettingsAction(this));
		actionRegistry.register("toggleBars", new ToggleBarsAction(this));
		actionRegistry.register("bookmarks", new ShowBookmarksAction(this));
		actionRegistry.register("increaseFont", new ScaleAction(this, 1.5F));
		actionRegistry.register("decreaseFont", new ScaleAction(this, 1F / 1.5F));
		actionRegistry.register("previousPage", new PageTurnAction(this, false));
		actionRegistry.register("nextPage", new PageTurnAction(this, true));
		actionRegistry.register("volumeKeyScrollBackward", new TtsToggleAction(this, false));
		actionRegistry.register("volumeKeyScrollForward", new TtsToggleAction(this, true));
		actionRegistry.register("exit", new FinishAppAction(this));
		actionRegistry.register("crop", new ShowPluginDialogAction(this));
		actionRegistry.register("zoomMode", new OpenDialogAction(this));
		actionRegistry.register("intersection", new ShowIntersectionDialogAction(this));
		actionRegistry.register("pageWay", new ShowPageWayDialogAction(this));
		actionRegistry.register("useWallpaper", new UseWallpaperAction(this));
		actionRegistry.register("gotoPageNumber", new GotoPageNumberAction(this));

        // Stays registered until onDestroy, which unregisters it before anything else.
        this.registerReceiver(this.configChangeReceiver,
                new IntentFilter(
                        BroadcastAction.CONFIG_OPTION_CHANGE.getAction(this)
                ),
                2
        );

        reloadPending = false;
	}

	@Override
	protected void onDestroy()
	{
        unregisterReceiver(configChangeReceiver);

		PluginView view = getReaderView();

		if (view != null)
		{
			view.release();
		}

        getSyncHelper().unsubscribe();
        getSyncHelper().start();
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The controller gets each key press first; only keys it does not consume reach the base
		// activity.
		if (getSyncHelper().onKeyDown(keyCode, event))
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Same order as onKeyDown, applied to key releases.
		if (getSyncHelper().onKeyUp(keyCode, event))
		{
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
        final String action = intent.getAction();

        // A view intent replaces the stored intent so later getIntent calls, such as the one in
        // onResume, see the new book; the book then opens asynchronously and the base handler is
        // skipped.
        if (Intent.ACTION_VIEW.equals(action))
        {
            setIntent(intent);
            scheduleBarUpdate(false);
            getSyncHelper().openBookAsync(intent, null);
            return;
        }

		super.onNewIntent(intent);
	}

	@Override
	public void onPause()
	{
		getSyncHelper().attachLoader();
		// A quick sync is requested before the sync receiver is removed.
		SyncBroadcasts.requestQuickSync(this);

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which happens when onResume returned early before registering it; that case
		// is ignored.
		try
		{
			unregisterReceiver(syncUpdateReceiver);
		}
		catch (IllegalArgumentException e)
		{
			/* pass */
		}

		SettingsStore settings = SettingsStore.get(this);
		// Pairs with onResume: when the option is enabled, brightness is set true on pause and
		// false on resume.
		if (settings.buttonBrightnessOption.isEnabled())
		{
			setButtonBrightness(true);
		}

        PluginView view = getReaderView();

        if (view != null)
        {
            // The read-aloud audio receiver is released and the TTS state's widget is cleared
            // while the screen is paused.
            ReadAloudPanel.releaseAudioReceiver(view);
        }

        TtsBookState.getInstance(this).setWidget(null);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Stops early while finishing or when resolveImageUri fails; the sync receiver then stays
		// unregistered, which onPause tolerates.
		if (this.isFinishing() || !ImageUriHelper.resolveImageUri(this))
		{
			return;
		}

        getSyncHelper().onNewIntent(getIntent());

		if (reloadPending)
		{
			// The flag is cleared before refreshing, so one pending request leads to one refresh.
			reloadPending = false;
            getSyncHelper().refresh();
		}

		SettingsStore settings = SettingsStore.get(this);
		if (settings.buttonBrightnessOption.isEnabled())
		{
			setButtonBrightness(false);
		}

		scheduleBarUpdate(false);

		// Registered here and removed in onPause, so sync updates arrive only while the screen is
		// resumed.
		this.registerReceiver(this.syncUpdateReceiver,
				new IntentFilter(BroadcastAction.SYNC_UPDATED.getAction(this)),
				2
		);

		SyncBroadcasts.updateSyncState(this);
		SyncBroadcasts.requestQuickSync(this);
	}

	@Override
	protected final void setBottomBarVisible(boolean visible)
	{
		PluginView view = getReaderView();

		// Does nothing without a view or while the library panel is shown; otherwise the search is
		// cleared before the panel opens with the requested visibility.
		if (view == null || LibraryViewActions.isShown(view))
		{
			return;
		}

		view.onPageHidden();

		view.clearSearch();
		LibraryViewActions.open(view, visible);
	}
}
