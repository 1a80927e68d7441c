/*
 * Drives the reader screen's chrome: the top and bottom panels, toolbar buttons, search view, font
 * popup and the system bars around a ReaderWidget. updateSystemUi picks one of two window setups:
 * setupWindowChrome while any panel or dialog is visible, applyReadingLayout otherwise. Buttons
 * are bound to named actions in the ActionRegistry, and refreshActions re-syncs their visibility,
 * enabled state and selection from it. The keep-screen-on flag follows a ChromeSettings policy,
 * fed either by battery broadcasts or by a restartable idle timer. Subclasses supply the widget,
 * bookmarks, dialogs and toolbar animation; onCreate registers actions and wires views that
 * onResume later refreshes.
 */
package app.navpanel;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import androidx.core.graphics.Insets;

import util.ActivityLookup;
import util.ColorHelper;
import util.DeviceUtils;
import util.SettingListener;
import util.ToggleState;
import util.WindowBrightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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

import animation.FadeUtils;

import app.update.AboutController;
import app.update.UpdateIds;
import app.update.Updater;

import chrome.ChromeSettings;

import config.ConfigStore;

import routes.ActivityRoute;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import options.OptionListeners;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookSeries;
import org.zenvovel.book.Bookmark;
import org.zenvovel.common.ActivityState;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.SearchSuggestions;
import org.zenvovel.common.Toaster;
import org.zenvovel.eink.EinkDevice;
import org.zenvovel.eink.EinkFacade;
import org.zenvovel.eink.EinkSettings;
import org.zenvovel.eink.SleepPreventer;
import org.zenvovel.library.LibraryStore;
import org.zenvovel.material.DimenRes;
import org.zenvovel.material.SheetLayouts;
import org.zenvovel.material.ThemeAttrs;
import org.zenvovel.material.ThemeUtils;
import org.zenvovel.material.ViewTintHelper;
import org.zenvovel.sync.SyncController;
import org.zenvovel.theme.ThemeManager;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.LoadingDotsView;
import org.zenvovel.widget.ReaderWidget;

import pageturning.PageTurningSettings;

import sidebar.SidebarIds;

import telemetry.Telemetry;

import toc.TocTree;

import viewsettings.SettingsRepository;

/**
 * Implements the insets listener so onResume can register this activity on the reader widget;
 * onApplyWindowInsets then casts the view it receives to ReaderWidget.
 */
public abstract class ReaderActivity extends BaseActivity implements View.OnApplyWindowInsetsListener {
	/**
	 * Set in onResume and cleared in onDestroy only when it still points at this instance, so a
	 * newer activity's entry survives an older one being destroyed. isBookOpen reads it
	 * statically; the weak reference does not keep a destroyed activity reachable.
	 */
	private static volatile WeakReference<ReaderActivity> currentInstance = new WeakReference<>(null);

	/**
	 * Named actions that onCreate registers; buttons, the font popup and the back key invoke them
	 * by string name.
	 */
	public final ActionRegistry actions = new ActionRegistry();

	/**
	 * Every view bound through bindAction plus the preferences button; refreshActions walks this
	 * list to re-sync each view with its action.
	 */
	private final List<ActionEntry> actionViews = new ArrayList<ActionEntry>();
	/**
	 * The font popup currently shown, or null. Dismiss callbacks compare against it by identity so
	 * a stale popup cannot clear a newer one.
	 */
	private PopupWindow popupWindow;
	/**
	 * Transparent full-window view added to the decor while the font popup is open; it swallows
	 * touches and closes the popup on a press.
	 */
	private View touchShield;
	/**
	 * Volatile because setCurrentBook may write it off the UI thread while updateNavigationButtons
	 * reads it on the UI thread.
	 */
	private volatile Book currentBook;
	private AboutController bottomPanel;
	private volatile SearchView searchView;
	/**
	 * Last typed or submitted search text; it is restored into the SearchView on reopen and saved
	 * under "reader.searchQuery" across recreation.
	 */
	private String searchQuery = "";
	/**
	 * Set by onTextSettingsOpened and cleared when request code 21 returns; isChromeHidden treats
	 * it as chrome being visible.
	 */
	private boolean textSettingsShown;
	/**
	 * True only while text settings are open docked. It gates the side pane in
	 * updateNavigationPadding and blocks showChrome and expandMenuPanel.
	 */
	private boolean fullScreen;
	/**
	 * Decided once per gesture at ACTION_DOWN from isTouchIntercepted and reused for the gesture's
	 * later events.
	 */
	private boolean touchConsumed;
	private SyncController syncController;
	private SleepPreventer einkRefresher;
	/**
	 * Receives battery updates while monitoring is on and forwards the level both to the screen
	 * policy and to the widget.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A missing level extra counts as 100, so with a 50 percent policy such an intent
			// keeps the screen on (100 > 50).
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
			applyBatteryPolicy(level);

			final ReaderWidget rw = getReaderView();
			if (rw != null) {
				rw.setBatteryLevel(level);
			}
		}
	};
	/**
	 * One background thread for idle expiry; the object also serves as the lock guarding idleTask.
	 * It is cancelled in onDestroy.
	 */
	private final Timer idleTimer = new Timer();
	private PanelController navigator;
	/**
	 * The pending expiry task, or null; only replaced or cleared while holding the idleTimer lock.
	 */
	private volatile TimerTask idleTask = null;

	/**
	 * A sync problem takes priority: it is shown instead of opening the sync UI.
	 */
	private void onSyncClick(View source) {
		if (syncController.hasProblem()) {
			syncController.showProblem();
		} else {
			closeSyncPanel();
		}
	}

	/**
	 * Closes the floating panel and hides the toolbar button row before the sync controller shows
	 * its own UI.
	 */
	private void closeSyncPanel() {
		closeFloatingPanel();
		findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.GONE);
		syncController.show();
	}

	/**
	 * Registered in onCreate for the text settings panel ready broadcast; it only relayouts the
	 * side pane while text settings are docked.
	 */
	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (fullScreen) {
				updateNavigationPadding();
			}
		}
	};

	private void requestEinkRefresh() {
		EinkDevice.refreshScreen(this);
	}

	/**
	 * Thresholds are strict: with battery_above_25_percent a level of 25 turns keep-on off and 26
	 * turns it on. Time-based policies fall to default and leave the flag untouched, because
	 * restartIdleTimer handles those.
	 */
	private void applyBatteryPolicy(int level) {
		switch ((ChromeSettings.ScreenPolicy) ChromeSettings.getInstance(this).screenPolicy.get()) {
			case always:
				setKeepScreenOn(true);
				break;
			case battery_above_25_percent:
				setKeepScreenOn(level > 25);
				break;
			case battery_above_50_percent:
				setKeepScreenOn(level > 50);
				break;
			case never:
				setKeepScreenOn(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true only for the two timed policies, which tells setBatteryMonitoring to skip the
	 * battery rule. Called on every user interaction, so each touch pushes the expiry back by the
	 * full period. Other policies return false without cancelling an existing task.
	 */
	private boolean restartIdleTimer() {
		switch ((ChromeSettings.ScreenPolicy) ChromeSettings.getInstance(this).screenPolicy.get()) {
			case two_minutes:
				scheduleIdleTimer(2);
				return true;
			case five_minutes:
				scheduleIdleTimer(5);
				return true;
			default:
				return false;
		}
	}

	/**
	 * A zero-minute schedule only cancels the pending task; it leaves the window flag as it is.
	 */
	private void cancelIdleTimer() {
		scheduleIdleTimer(0);
	}

	/**
	 * Cancels any pending task first, so at most one expiry is ever queued. For a positive count
	 * it turns keep-on on at once and schedules expiry after minutes × 60000 ms, e.g. 5 becomes
	 * 300000 ms.
	 */
	private void scheduleIdleTimer(int minutes) {
		synchronized (idleTimer) {
			final TimerTask task = idleTask;
			if (task != null) {
				task.cancel();
				idleTask = null;
			}
			if (minutes > 0) {
				setKeepScreenOn(true);
				idleTask = new TimerTask() {
					// The identity check matters when a task already fired and posted this call
					// but was replaced meanwhile: the old task must not clear the flag the newer
					// task set.
					private void expire() {
						synchronized (idleTimer) {
							if (idleTask == this) {
								idleTask = null;
								setKeepScreenOn(false);
							}
						}
					}

					@Override
					public void run() {
						// Runs on the Timer thread, so the expiry hops to the UI thread before
						// touching window state.
						runOnUiThread(() -> expire());
					}
				};
				idleTimer.schedule(idleTask, minutes * 60000);
			}
		}
	}

	/**
	 * Callable from the broadcast receiver, the timer and UI code; the actual change always runs
	 * on the UI thread.
	 */
	private void setKeepScreenOn(boolean enabled) {
		runOnUiThread(() -> applyKeepScreenOn(enabled));
	}

	/**
	 * Keeps the SleepPreventer in step with the window flag, then reapplies the same system bars
	 * behavior value this class sets elsewhere.
	 */
	private void applyKeepScreenOn(boolean enabled) {
		final SleepPreventer preventer = einkRefresher;
		if (preventer != null) {
			preventer.setKeepAwake(enabled);
		}
		final Window window = getWindow();
		if (enabled) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		WindowCompat.getInsetsController(window, window.getDecorView()).setSystemBarsBehavior(1);
	}

	/**
	 * Unregisters first so repeated enables never double-register; the IllegalArgumentException
	 * for an unregistered receiver is ignored. Disabling cancels the idle task but does not clear
	 * the keep-screen-on flag.
	 */
	private void setBatteryMonitoring(boolean enabled) {
		try {
			unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver was not registered
		}
		if (enabled) {
			z.b_2.k(this, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 2);
			// With a non-timed policy, the widget's last known battery level is applied right away
			// instead of waiting for the next broadcast; a null level skips this.
			if (!restartIdleTimer()) {
				final ReaderWidget rw = getReaderView();
				final Integer level = rw != null ? rw.getBatteryLevel() : null;
				if (level != null) {
					applyBatteryPolicy(level);
				}
			}
		} else {
			cancelIdleTimer();
		}
	}

	private void showToast(String message) {
		Toaster.showMessage(this, message);
	}

	/**
	 * Static entry point for callers that only hold an activity reference.
	 */
	public static void showToast(ReaderActivity activity, String message) {
		activity.showToast(message);
	}

	/**
	 * Called from onResume to reapply brightness. Devices with a brightness facade always get
	 * WindowBrightness.show. Otherwise, when useBrightnessLevel is on, a stored level of zero or
	 * more is pushed to the widget, and a negative level falls back to WindowBrightness.show;
	 * without a widget nothing happens.
	 */
	protected void handleUpButton() {
		if (EinkFacade.hasBrightness()) {
			WindowBrightness.show(this);
		} else {
			final SettingsRepository settings = SettingsRepository.getInstance(this);
			if (settings.useBrightnessLevel.get()) {
				final ReaderWidget rw = getReaderView();
				if (rw != null) {
					final int level = rw.getCurrentSettings().brightnessLevel.get();
					if (level >= 0) {
						rw.setBrightnessLevel(level, false);
					} else {
						WindowBrightness.show(this);
					}
				}
			} else {
				WindowBrightness.show(this);
			}
		}
	}

	/**
	 * Leaves the sync menu if it is active, then hides the toolbar row and shows the bottom
	 * controller's panel.
	 */
	private void onPreferencesClick(View source) {
		closeSyncMenu();
		dismissSearchPanel();
	}

	/**
	 * The repaint is posted to the widget's queue so it runs after the layout changes the caller
	 * just made.
	 */
	void refreshReaderView() {
		final ReaderWidget rw = getReaderView();
		if (rw != null) {
			rw.post(() -> rw.repaint());
		}
	}

	/**
	 * Returns true only when the search view was visible and has been closed; the toolbar row and
	 * navigation buttons are then restored.
	 */
	public boolean closeSearchView() {
		final SearchView sv = searchView;
		if (sv != null && sv.getVisibility() == View.VISIBLE) {
			sv.clearFocus();
			sv.setVisibility(View.GONE);
			findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.VISIBLE);
			updateNavigationButtons(isTopPanelVisible());
			return true;
		}
		return false;
	}

	/**
	 * Used by the back handler; repeats the visibility check before delegating to closeSearchView.
	 */
	public boolean closeSearchIfOpen() {
		return searchView != null && searchView.getVisibility() == View.VISIBLE && closeSearchView();
	}

	public boolean hasSearch() {
		return searchView != null;
	}

	/**
	 * Window setup while chrome is visible: status bar shown with theme-based icons, spacers sized
	 * as if chrome were shown, and navigation bars shown. Panel margins are applied after the
	 * decor's next layout pass through post.
	 */
	private void setupWindowChrome() {
		final Window window = getWindow();
		setStatusBarStyle(true, true);
		final View decorView = window.getDecorView();
		if (decorView != null) {
			decorView.post(() -> applyWindowInsets());
		}
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		updateSystemBarSpacers(true);
		controller.setAppearanceLightNavigationBars(ThemeManager.isLightTheme(this));
		controller.show(WindowInsetsCompat.Type.navigationBars());
		controller.setSystemBarsBehavior(1);
	}

	/**
	 * Large screens test the menu scroll's own visibility flag; small screens use isShown, which
	 * is also false when an ancestor is hidden or the view is detached.
	 */
	private boolean isTopPanelVisible() {
		final View toolbar = findViewById(DecoratingBackend.menuScroll);
		if (isLargeScreen()) {
			return toolbar.getVisibility() == View.VISIBLE;
		} else {
			return toolbar.isShown();
		}
	}

	/**
	 * Static entry point that forwards the night-mode flag to ThemeManager through the instance.
	 */
	public static void setNightMode(ReaderActivity activity, Boolean isDark) {
		activity.applyNightMode(isDark);
	}

	private void applyNightMode(Boolean isDark) {
		ThemeManager.setNight(this, isDark);
	}

	private boolean isNightTheme() {
		return ThemeManager.isNight(this);
	}

	/**
	 * Both title suppliers are handed to the bottom controller in setupViews and read from
	 * WhatsNewAction.
	 */
	private CharSequence getCurrentTitle() {
		return WhatsNewAction.title(this);
	}

	private CharSequence getCurrentSubtitle() {
		return WhatsNewAction.summary(this);
	}

	/**
	 * Small screens hide the chrome. Large screens collapse an open bottom panel, and only when
	 * nothing was collapsed expand the menu panel.
	 */
	private void onNavigationClick(View source) {
		if (!isLargeScreen()) {
			showChromeIfNeeded(true);
		} else if (!collapseBottomPanel()) {
			expandMenuPanel();
		}
	}

	/**
	 * Chrome is hidden without animation and the e-ink refresh is requested 250 ms later on the
	 * decor's queue.
	 */
	private void onEinkRefreshClick(View source) {
		showChromeIfNeeded(false);
		getWindow().getDecorView().postDelayed(() -> requestEinkRefresh(), 250);
	}

	/**
	 * An existing bookmark at the page is shown; otherwise getBookmarkAtPosition is called and its
	 * result is not used here. Both bookmark buttons are then refreshed and the chrome hidden.
	 */
	private void onBookmarkClick(View source) {
		final Bookmark bookmark = getCurrentBookmark();
		if (bookmark != null) {
			showBookmark(bookmark);
		} else {
			getBookmarkAtPosition();
		}
		updateBookmarkIcon();
		updateBookmarkButton();
		showChromeIfNeeded(true);
	}

	private void bindSimpleAction(int viewId, String actionName, Object... params) {
		bindAction(viewId, actionName, false, params);
	}

	/**
	 * The click runs the named action with the captured params; when refresh is true every bound
	 * view is re-synced afterwards. The entry is recorded so refreshActions can update this view
	 * later.
	 */
	private void bindAction(int viewId, String actionName, boolean refresh, Object... params) {
		final View view = findViewById(viewId);
		view.setOnClickListener(v -> runAction(actionName, params, refresh, v));
		actionViews.add(new ActionEntry(view, actionName));
	}

	private void runAction(String actionName, Object[] params, boolean refresh, View source) {
		actions.invoke(actionName, params);
		if (refresh) {
			refreshActions();
		}
	}

	private void setupFontButtons() {
		final View button = findViewById(DecoratingBackend.fontButtons);
		button.setOnClickListener(source -> togglePopupMenu(source));
	}

	/**
	 * Pressing the font button while its popup shows closes it; otherwise a new popup is built.
	 */
	private void togglePopupMenu(View anchor) {
		final PopupWindow popup = popupWindow;
		if (popup != null && popup.isShowing()) {
			dismissPopup();
		} else {
			showPopupMenu(anchor);
		}
	}

	/**
	 * Builds and places the font popup. Content is measured at exactly fontPopupWidth with
	 * unbounded height so its height is known before placement.
	 */
	private void showPopupMenu(View anchor) {
		final View content = getLayoutInflater().inflate(LayoutIds.fontPopup, null);
		DeviceUtils.applyStyle(content);
		ViewTintHelper.enableAlphaTracking(content);
		final int maxWidth = getResources().getDimensionPixelSize(DimenIds.fontPopupWidth);
		content.measure(
				View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		boolean showAbove = false;
		int popupX = 0;
		int popupY = 0;
		// On large screens with the bottom panel open, a popup that would run past the visible
		// frame is pinned instead: at the anchor's x, just under the action bar. Example at
		// density 2: margin 16, anchor top 1500, height 100, popup 400 gives 2016, which beyond a
		// frame bottom of 1920 triggers pinning and hides the panels.
		if (isLargeScreen() && isBottomPanelShown()) {
			final Rect visibleFrame = new Rect();
			final int[] anchorPos = new int[2];
			anchor.getWindowVisibleDisplayFrame(visibleFrame);
			anchor.getLocationOnScreen(anchorPos);
			final int margin = Math.round(8.0f * getResources().getDisplayMetrics().density);
			if (anchorPos[1] + anchor.getHeight() + content.getMeasuredHeight()
					+ margin > visibleFrame.bottom) {
				final View actionBar = findViewById(DecoratingBackend.actionBar);
				final int[] anchorLoc = new int[2];
				final int[] barLoc = new int[2];
				anchor.getLocationInWindow(anchorLoc);
				actionBar.getLocationInWindow(barLoc);
				popupX = anchorLoc[0];
				popupY = barLoc[1] + actionBar.getHeight();
				showAbove = true;
				hidePanels();
			}
		}
		// Wrap-content in both directions and not focusable; outside touches are left to the touch
		// shield instead of the popup.
		final PopupWindow popup = new PopupWindow(content, -2, -2, false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(false);
		final float px = 8.0f * getResources().getDisplayMetrics().density;
		popup.setElevation(px);
		popup.setOnDismissListener(() -> onPopupDismissed(popup));
		content.findViewById(DecoratingBackend.decreaseFontButton).setOnClickListener(v -> onDecreaseFontClick(content, v));
		content.findViewById(DecoratingBackend.increaseFontButton).setOnClickListener(v -> onIncreaseFontClick(content, v));
		updateFontButtons(content);
		// The shield goes in before popupWindow is assigned, and the showing is posted, so
		// showPopupAt can still drop it if the popup was replaced or closed first.
		addTouchShield();
		popupWindow = popup;
		final boolean finalShowAbove = showAbove;
		final int finalX = popupX;
		final int finalY = popupY;
		getWindow().getDecorView().post(() ->
				showPopupAt(popup, finalShowAbove, finalX, finalY, anchor, 0));
	}

	/**
	 * Only clears the field when the dismissed popup is still the current one; the shield is
	 * removed either way.
	 */
	private void onPopupDismissed(PopupWindow dismissed) {
		if (popupWindow == dismissed) {
			popupWindow = null;
		}
		removeTouchShield();
	}

	/**
	 * Skips showing when this popup is no longer current (dismissPopup nulls the field) or the
	 * activity is finishing. The last argument is the drop-down x offset; every caller here passes
	 * 0.
	 */
	private void showPopupAt(PopupWindow popup, boolean showAbove, int x, int y,
							 View anchor, int placeholder) {
		if (popupWindow == popup && !isFinishing()) {
			if (showAbove) {
				final View decor = getWindow().getDecorView();
				popup.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
			} else {
				popup.showAsDropDown(anchor, placeholder, 0);
			}
		}
	}

	/**
	 * removeTouchShield returns early when the shield is already gone, so calling it from both
	 * here and the dismiss listener is fine.
	 */
	private void dismissPopup() {
		final PopupWindow popup = popupWindow;
		if (popup != null) {
			popup.dismiss();
			popupWindow = null;
		}
		removeTouchShield();
	}

	/**
	 * After the action runs, all views and the popup's own buttons are re-synced, so a button
	 * disables once its action reports disabled at the size limit.
	 */
	private void onDecreaseFontClick(View menu, View button) {
		actions.invoke("decreaseFont");
		refreshActions();
		updateFontButtons(menu);
	}

	private void onIncreaseFontClick(View menu, View button) {
		actions.invoke("increaseFont");
		refreshActions();
		updateFontButtons(menu);
	}

	/**
	 * Enabled state mirrors the registry, so the same rules govern the popup and any other button
	 * bound to these actions.
	 */
	private void updateFontButtons(View menu) {
		menu.findViewById(DecoratingBackend.decreaseFontButton).setEnabled(actions.isEnabled("decreaseFont"));
		menu.findViewById(DecoratingBackend.increaseFontButton).setEnabled(actions.isEnabled("increaseFont"));
	}

	/**
	 * Only one shield exists at a time. It fills the decor and consumes every touch, so taps
	 * outside the popup, which sits in its own window, never reach the reader.
	 */
	private void addTouchShield() {
		removeTouchShield();
		final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		final View shield = new View(this);
		shield.setBackgroundColor(Color.TRANSPARENT);
		shield.setOnTouchListener((v, event) -> onShieldTouch(v, event));
		decor.addView(shield, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		touchShield = shield;
	}

	private void removeTouchShield() {
		if (touchShield == null) {
			return;
		}
		final ViewParent parent = touchShield.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(touchShield);
		}
		touchShield = null;
	}

	/**
	 * Returns true for every event so the rest of the gesture is swallowed too, not only the press
	 * that closed the popup.
	 */
	private boolean onShieldTouch(View shield, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			dismissPopup();
		}
		return true;
	}

	/**
	 * Rebinds the sheet so the top panel, menu scroll and panel container stay in step; called
	 * after layout changes.
	 */
	private void syncScrollViews() {
		SheetLayouts.bindSheet(
				findViewById(DecoratingBackend.topPanel),
				(NestedScrollView) findViewById(DecoratingBackend.menuScroll),
				findViewById(DecoratingBackend.panelContainer));
	}

	/**
	 * Wires all chrome views once from onCreate. The bottom and sync controllers must exist before
	 * any refresh, because their methods assume them. menuExpanded restores the saved top-bar
	 * state.
	 */
	private void setupViews(boolean menuExpanded) {
		findViewById(DecoratingBackend.navigationButton).setOnClickListener(v -> onNavigationClick(v));
		findViewById(DecoratingBackend.bookmarkButton).setOnClickListener(v -> onBookmarkClick(v));
		bindSimpleAction(DecoratingBackend.libraryButton, "library");
		bindSimpleAction(DecoratingBackend.tocButton, "toc");
		bindSimpleAction(DecoratingBackend.bookInfoButton, "bookInfo");
		bindSimpleAction(DecoratingBackend.bookmarksButton, "bookmarks");
		setupFontButtons();
		setupEinkButton();
		final View bottomBar = findViewById(DecoratingBackend.panelContainer);
		// When the bottom bar moves vertically while the bottom panel shows, the sheet is rebound
		// to the new position.
		bottomBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
		bottomPanel = new AboutController(this,
				() -> showTopBar(),
				() -> getCurrentTitle(),
				() -> getCurrentSubtitle(),
				Telemetry.get(this),
				() -> isNightTheme(),
				new InkBookFrontLight(this),
				new MoaanFrontLight(this),
				bottomBar);
		Updater.resetPanel();
		final View menuButton = findViewById(DecoratingBackend.preferencesButton);
		menuButton.setOnClickListener(v -> onPreferencesClick(v));
		// The preferences button is tracked for refreshActions even though its click does not
		// invoke the registered action.
		actionViews.add(new ActionEntry(menuButton, "preferences"));
		syncController = new SyncController(this, () -> showTopBar(), () -> refreshViews());
		findViewById(DecoratingBackend.syncButton).setOnClickListener(v -> onSyncClick(v));
		bindSimpleAction(DecoratingBackend.exitButton, "exit");
		bindSimpleAction(DecoratingBackend.textPreferencesButton, "textPreferences");
		bindSimpleAction(DecoratingBackend.readAloudButton, "readAloud");
		bindSimpleAction(DecoratingBackend.searchButton, "search");
		updateNavigationButtons(menuExpanded);
		updateDialogLayout();
	}

	/**
	 * Callback handed to the sync controller so it can refresh the sync icon and sheet layout
	 * after a change.
	 */
	private void refreshViews() {
		updateSyncIcon();
		updateDialogLayout();
	}

	/**
	 * The e-ink refresh button is visible only on e-ink devices; refreshActions repeats this
	 * check.
	 */
	private void setupEinkButton() {
		final View einkButton = findViewById(DecoratingBackend.einkRefreshButton);
		final boolean showEink = EinkDevice.isEink();
		einkButton.setVisibility(showEink ? View.VISIBLE : View.GONE);
		einkButton.setOnClickListener(v -> onEinkRefreshClick(v));
	}

	/**
	 * Re-syncs every tracked view with its action: visibility from isVisible, the enabled state
	 * handed to setVisibleAnimated, and selection when the state is TRUE. The font button shows
	 * when either font action is visible.
	 */
	protected final void refreshActions() {
		for (ActionEntry entry : actionViews) {
			final View v = entry.view;
			final boolean visible = actions.isVisible(entry.actionName);
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
			final boolean enabled = actions.isEnabled(entry.actionName);
			SheetLayouts.setVisibleAnimated(entry.view, enabled);
			entry.view.setSelected(actions.getState(entry.actionName) == ToggleState.TRUE);
		}
		final View popupButton = (ViewGroup) findViewById(DecoratingBackend.fontButtons);
		boolean showPopup = actions.isVisible("decreaseFont") || actions.isVisible("increaseFont");
		boolean enabledPopup = actions.isEnabled("decreaseFont") || actions.isEnabled("increaseFont");
		popupButton.setVisibility(showPopup ? View.VISIBLE : View.GONE);
		SheetLayouts.setVisibleAnimated(popupButton, enabledPopup);
		final View eink = findViewById(DecoratingBackend.einkRefreshButton);
		eink.setVisibility(EinkDevice.isEink() ? View.VISIBLE : View.GONE);
		updateBookmarkIcon();
		updateBookmarkButton();
		updateSyncIcon();
		updateDialogLayout();
	}

	/**
	 * Binds the search view once and stores it; hasSearch and openSearch stay no-ops until this
	 * runs. Suggestions come from the "TextSearch"/"Pattern" store.
	 */
	private void setupSearch() {
		final SearchView sv = (SearchView) findViewById(DecoratingBackend.searchView);
		searchView = sv;
		final SearchSuggestions suggestions = new SearchSuggestions(this,
				"TextSearch", "Pattern");
		sv.setSuggestionsAdapter(suggestions);
		sv.setOnSuggestionListener(new SearchView.n_2() {
			@Override
			public boolean a(int pos) {
				return false;
			}

			// A chosen suggestion is passed to d0 with true; a null suggestion is ignored but
			// still reported as handled.
			@Override
			public boolean b(int pos) {
				final String query = suggestions.getSuggestion(pos);
				if (query != null) {
					sv.d0(query, true);
				}
				return true;
			}
		});
		final SearchView.SearchAutoComplete searchText =
				(SearchView.SearchAutoComplete) ActivityLookup.findIn(sv, e.e_2.D);
		if (searchText != null) {
			// Threshold 1 lets suggestions appear after a single typed character.
			searchText.setThreshold(1);
			searchText.setTextColor(ThemeUtils.resolveColor(this, X1.a_2.k));
			searchText.setHintTextColor(ThemeUtils.resolveColor(this, ThemeAttrs.hintColor));
		}
		final View searchPlate = sv.findViewById(e.e_2.y);
		if (searchPlate != null) {
			searchPlate.setBackgroundResource(org.zenvovel.material.R.drawable.md_menu_panel_button_background);
		}
		sv.setOnQueryTextListener(new SearchView.m_2() {
			@Override
			public boolean a(String query) {
				searchQuery = query;
				return true;
			}

			@Override
			public boolean b(String query) {
				final String normalized = query.trim();
				if (!"".equals(normalized)) {
					searchQuery = normalized;
					suggestions.saveQuery(normalized);
					onSearchSubmit(normalized);
				}
				return false;
			}
		});
		sv.setOnCloseListener(() -> closeSearch());
	}

	private boolean closeSearch() {
		return closeSearchView();
	}

	/**
	 * Does nothing before setupSearch; otherwise the chrome is shown first when hidden, then the
	 * search view opens.
	 */
	public void openSearch() {
		if (searchView == null) {
			return;
		}
		if (!isChromeVisible()) {
			showChrome(true);
		}
		showSearchView();
	}

	/**
	 * Hides the toolbar row, restores the last query through d0, expands the view and takes focus.
	 */
	private void showSearchView() {
		SearchView sv = searchView;
		if (sv == null) {
			return;
		}
		findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		sv.d0(searchQuery, false);
		sv.setIconified(false);
		sv.requestFocus();
	}

	/**
	 * Relies on bottomPanel from setupViews; there is no null check here.
	 */
	private void dismissSearchPanel() {
		findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.GONE);
		bottomPanel.showPanel();
	}

	/**
	 * Ignored before setupViews creates the bottom controller.
	 */
	void openSecondaryPanel() {
		if (bottomPanel != null) {
			closeSyncMenu();
			findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.GONE);
			bottomPanel.showSecondaryPanel();
		}
	}

	/**
	 * Returns false when the controller had nothing to collapse; otherwise the bottom panel is
	 * shown without animation in top-bar mode. bottomPanel must already exist.
	 */
	protected final boolean closeSecondaryPanel() {
		if (!bottomPanel.collapse()) {
			return false;
		}
		findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.GONE);
		setBottomPanelVisible(true, false);
		updateNavigationButtons(true);
		updateSystemUi();
		return true;
	}

	private void hidePanels() {
		updateNavigationButtons(false);
		updateToolbar(false);
		setBottomPanelVisible(false, false);
	}

	/**
	 * Used as a callback by both controllers to bring back the toolbar row and refresh system UI.
	 */
	private void showTopBar() {
		findViewById(DecoratingBackend.toolbarButtons).setVisibility(View.VISIBLE);
		updateNavigationButtons(isTopPanelVisible());
		syncScrollViews();
		updateSystemUi();
	}

	/**
	 * True only when the bottom controller actually hid a panel.
	 */
	private boolean closeFloatingPanel() {
		final AboutController panel = bottomPanel;
		if (panel != null && panel.hidePanel()) {
			showTopBar();
			return true;
		}
		return false;
	}

	/**
	 * Only acts while sync is running, and then just restores the top bar; it does not stop the
	 * sync.
	 */
	private boolean closeSyncMenu() {
		final SyncController sync = syncController;
		if (sync != null && sync.isSyncing()) {
			showTopBar();
			return true;
		}
		return false;
	}

	private boolean closeNavigator() {
		final PanelController nav = navigator;
		return nav != null && nav.close();
	}

	/**
	 * Applies only to large screens with the bottom panel open, and then hides the chrome with
	 * animation.
	 */
	private boolean collapseBottomPanel() {
		if (isLargeScreen() && isBottomPanelShown()) {
			showChromeIfNeeded(true);
			return true;
		}
		return false;
	}

	/**
	 * A later setCurrentBook may have replaced the field before this posted call runs; the stale
	 * book is then skipped.
	 */
	private void onBookChanged(Book book) {
		if (currentBook == book) {
			updateBookTitle(book);
		}
	}

	/**
	 * Null books are ignored; the field is written at once and the title update runs on the UI
	 * thread.
	 */
	public final void setCurrentBook(Book book) {
		if (book == null) {
			return;
		}
		currentBook = book;
		runOnUiThread(() -> onBookChanged(book));
	}

	/**
	 * Ignored before setupViews creates the sync controller.
	 */
	private void updateSyncIcon() {
		if (syncController == null) {
			return;
		}
		final View syncButton = findViewById(DecoratingBackend.syncButton);
		syncButton.setVisibility(syncController.isEnabled() ? View.VISIBLE : View.GONE);
		final ImageView icon = (ImageView) findViewById(DecoratingBackend.syncIcon);
		icon.setImageResource(syncController.hasProblem()
				? org.zenvovel.material.R.drawable.md_ic_sync_problem : org.zenvovel.material.R.drawable.md_ic_sync);
	}

	/**
	 * The side pane shows only while docked text settings are open on a wide configuration, tinted
	 * with the page background. The reader frame's RIGHT_OF rule is removed before being re-added
	 * so it tracks the pane. Showing the pane needs a reader widget.
	 */
	private void updateNavigationPadding() {
		final View navPane = findViewById(DecoratingBackend.sidePanel);
		final View titleArea = findViewById(DecoratingBackend.readerFrame);
		if (navPane == null || titleArea == null) {
			return;
		}
		final boolean show = fullScreen
				&& ScreenConfig.isWide(getResources().getConfiguration());
		if (show) {
			final ReaderWidget rw = getReaderView();
			final int bg = ColorHelper.getTintColor(rw.getColorProfile().getBackgroundColor());
			navPane.setBackgroundColor(bg);
		}
		navPane.setVisibility(show ? View.VISIBLE : View.GONE);
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleArea.getLayoutParams();
		lp.removeRule(RelativeLayout.RIGHT_OF);
		if (show) {
			lp.addRule(RelativeLayout.RIGHT_OF, DecoratingBackend.sidePanel);
		}
		titleArea.setLayoutParams(lp);
		refreshReaderView();
	}

	/**
	 * Hides the chrome: hideChromeNow is posted to the UI thread, animating only when asked and
	 * the e-ink noAnimations setting is off.
	 */
	public final void showChromeIfNeeded(boolean animateIfAllowed) {
		final boolean animate = animateIfAllowed && !EinkSettings.getInstance(this).noAnimations.get();
		runOnUiThread(() -> hideChromeNow(animate));
	}

	/**
	 * Closes the popup, search, floating panel and sync menu before the toolbar. With
	 * showToolbarAlways the bottom panel stays. System UI updates 300 ms later when animating;
	 * otherwise it updates now and again after 200 ms.
	 */
	private void hideChromeNow(boolean animate) {
		dismissPopup();
		closeSearchView();
		closeFloatingPanel();
		closeSyncMenu();
		updateToolbar(animate);
		if (!ChromeSettings.getInstance(this).showToolbarAlways.get()) {
			setBottomPanelVisible(false, animate);
		}
		updateNavigationButtons(false);
		if (animate) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> updateSystemUi(), 300);
		} else {
			updateSystemUi();
			new Handler(Looper.getMainLooper()).postDelayed(() -> updateSystemUi(), 200);
		}
	}

	/**
	 * Only on large screens, outside docked text settings and while the navigator is hidden; it
	 * switches to top-bar mode without animation.
	 */
	private void expandMenuPanel() {
		if (!fullScreen) {
			final PanelController nav = navigator;
			if ((nav == null || !nav.isShown()) && isLargeScreen()) {
				refreshActions();
				updateNavigationButtons(true);
				updateToolbar(false);
			}
		}
	}

	/**
	 * Shows the chrome unless text settings are docked or the navigator is open; enterFullScreen
	 * is posted to the UI thread.
	 */
	public final void showChrome(boolean animateIfAllowed) {
		if (!fullScreen) {
			final PanelController nav = navigator;
			if (nav == null || !nav.isShown()) {
				final boolean animate = animateIfAllowed && !EinkSettings.getInstance(this).noAnimations.get();
				runOnUiThread(() -> enterFullScreen(animate));
			}
		}
	}

	/**
	 * With the bottom panel shown the title slot holds the sheet title; otherwise it is cleared
	 * until a book arrives.
	 */
	private void clearTitle() {
		final TextView bookTitle = (TextView) findViewById(DecoratingBackend.bookTitle);
		final TextView bookAuthor = (TextView) findViewById(DecoratingBackend.bookAuthors);
		final CharSequence defaultTitle = isBottomPanelShown()
				? SheetLayouts.sheetTitle(this) : "";
		bookTitle.setText(defaultTitle);
		bookAuthor.setText("");
		bookAuthor.setVisibility(View.GONE);
	}

	/**
	 * The bottom panel replaces the book title with the sheet title. Otherwise the author line is
	 * hidden when empty or on large screens.
	 */
	private void updateBookTitle(Book book) {
		final TextView bookTitle = (TextView) findViewById(DecoratingBackend.bookTitle);
		final TextView bookAuthor = (TextView) findViewById(DecoratingBackend.bookAuthors);
		final boolean largePanel = isBottomPanelShown();
		if (largePanel) {
			bookTitle.setText(SheetLayouts.sheetTitle(this));
			bookAuthor.setText("");
			bookAuthor.setVisibility(View.GONE);
		} else {
			final String author = book.authorsString(", ");
			bookTitle.setText(book.getTitle());
			bookAuthor.setText(author);
			bookAuthor.setVisibility(
					(author == null || author.length() == 0 || isLargeScreen())
							? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Re-lays out the three action rows for the current screen. Each row gets match-parent width,
	 * wrap-content height, no weight and top gravity. The grid's width is the screen width minus
	 * padding on both sides, e.g. 1080 − 2 × 24 = 1032. Layouts without the sheet skip all of
	 * this.
	 */
	private void updateDialogLayout() {
		final LinearLayout sheet = (LinearLayout) findViewById(DecoratingBackend.actionsSheet);
		if (sheet == null) {
			return;
		}
		sheet.setOrientation(LinearLayout.VERTICAL);
		final int[] rowIds = {DecoratingBackend.actionsRow1, DecoratingBackend.actionsRow2, DecoratingBackend.actionsRow3};
		final int[] buttonIds = {DecoratingBackend.actionsGrid1, DecoratingBackend.actionsGrid2, DecoratingBackend.actionsGrid3};
		final int[] labelIds = {DecoratingBackend.actionsLabel1, DecoratingBackend.actionsLabel2, DecoratingBackend.actionsLabel3};
		final int columns = getResources().getInteger(IntIds.gridColumns);
		final int hSpacing = getResources().getDimensionPixelSize(DimenIds.horizontalSpacing);
		final int vSpacing = getResources().getDimensionPixelSize(DimenIds.verticalSpacing);
		final int itemHeight = getResources().getDimensionPixelSize(DimenIds.itemHeight);
		final int itemMaxWidth = getResources().getDimensionPixelSize(DimenIds.itemMaxWidth);
		final int borderWidth = getResources().getDimensionPixelSize(DimenIds.borderWidth);
		final int margin = getResources().getDimensionPixelSize(DimenRes.sheetPadding);
		final float iconSize = getResources().getDimension(DimenIds.iconSize);
		final int hPadding = getResources().getDimensionPixelSize(DimenIds.gridPadding);
		final int headerHPadding = getResources().getDimensionPixelSize(DimenIds.headerHorizontalPadding);
		final int headerVPadding = getResources().getDimensionPixelSize(DimenIds.headerVerticalPadding);
		final float labelSize = getResources().getDimension(DimenIds.labelTextSize);
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < rowIds.length; i++) {
			final LinearLayout row = (LinearLayout) findViewById(rowIds[i]);
			final GridLayout grid = (GridLayout) findViewById(buttonIds[i]);
			final LinearLayout.LayoutParams rowLp = (LinearLayout.LayoutParams) row.getLayoutParams();
			rowLp.width = -1;
			rowLp.height = -2;
			rowLp.weight = 0.0f;
			rowLp.gravity = Gravity.TOP;
			row.setLayoutParams(rowLp);
			final View header = row.getChildAt(0);
			header.setPaddingRelative(headerHPadding, headerVPadding,
					headerHPadding, header.getPaddingBottom());
			((TextView) findViewById(labelIds[i])).setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
			grid.setPaddingRelative(hPadding, grid.getPaddingTop(), hPadding, grid.getPaddingBottom());
			SheetLayouts.layoutGrid(grid, screenWidth - hPadding * 2, itemMaxWidth, itemHeight,
					columns, hSpacing, vSpacing, borderWidth, margin, iconSize);
		}
		sheet.requestLayout();
		updateNavigationButtons(isTopPanelVisible());
		syncScrollViews();
	}

	/**
	 * Shown only when the widget has a book; the filled icon and "remove" description mean a
	 * bookmark exists at the current position.
	 */
	public final void updateBookmarkIcon() {
		final View bookmarkButton = findViewById(DecoratingBackend.bookmarkButton);
		if (bookmarkButton == null) {
			return;
		}
		final ReaderWidget rw = getReaderView();
		final boolean show = rw != null && rw.getBook() != null;
		SheetLayouts.setVisibleAnimated(bookmarkButton, show);
		Bookmark bookmark = show ? getCurrentBookmark() : null;
		final boolean hasBookmark = bookmark != null;
		((ImageView) bookmarkButton).setImageResource(
				hasBookmark ? org.zenvovel.reader.R.drawable.ic_reader_bookmark
						: org.zenvovel.reader.R.drawable.ic_reader_bookmark_outline);
		bookmarkButton.setContentDescription(getString(
				hasBookmark ? StringIds.bookmarkRemove : StringIds.bookmarkAdd));
	}

	/**
	 * Shows the bookmarks list button only when the open book already has at least one stored
	 * bookmark.
	 */
	private void updateBookmarkButton() {
		final View button = findViewById(DecoratingBackend.bookmarksButton);
		final ReaderWidget rw = getReaderView();
		final Book book = rw != null ? rw.getBook() : null;
		final boolean visible = book != null
				&& !LibraryStore.get(this).getBookmarks(new BookSeries(book, true, 1)).isEmpty();
		SheetLayouts.setVisibleAnimated(button, visible);
	}

	/**
	 * Only vertical moves matter, and only while the bottom panel is shown.
	 */
	private void onLayoutChanged(View view, int left, int top, int right, int bottom,
								 int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (top != oldTop && isBottomPanelShown()) {
			syncScrollViews();
		}
	}

	/**
	 * Margins are applied before showing so the panel appears already clear of the system bars;
	 * without animation visibility changes at once.
	 */
	private void setBottomPanelVisible(boolean visible, boolean animate) {
		final View panel = ActivityLookup.find(this, DecoratingBackend.topPanel);
		if (visible) {
			applyWindowInsets();
		}
		if (!animate) {
			panel.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else if (visible) {
			FadeUtils.fadeIn(panel, false, null);
		} else {
			FadeUtils.fadeOut(panel, true, null);
		}
	}

	/**
	 * Based on the menu scroll, not the top panel, so it is also false when an ancestor is hidden.
	 */
	private boolean isBottomPanelShown() {
		return findViewById(DecoratingBackend.menuScroll).isShown();
	}

	private boolean isSidePanelShown() {
		return isViewShown(UpdateIds.panel) || isViewShown(SidebarIds.panel);
	}

	private boolean isAnyPanelShown() {
		return isViewShown(DecoratingBackend.topPanel) || isSidePanelShown();
	}

	/**
	 * Null-safe so layouts that lack a panel id count it as hidden.
	 */
	private boolean isViewShown(int viewId) {
		final View view = findViewById(viewId);
		return view != null && view.isShown();
	}

	private boolean isLargeScreen() {
		return getResources().getBoolean(BoolIds.largeScreen);
	}

	/**
	 * A subclass forcing the navigation bar overrides the user setting.
	 */
	private boolean isNavigationBarShown() {
		return ChromeSettings.getInstance(this).showNavigationBar.get() || isNavigationBarForced();
	}

	/**
	 * Before Android P with a transparent status bar, clears the low-profile flag that
	 * applyReadingLayout may have set. Then shows the bottom panel, refreshes actions, lets the
	 * subclass lay out, and applies the chrome window setup.
	 */
	private void enterFullScreen(boolean animate) {
		updateNavigationButtons(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
				&& ChromeSettings.getInstance(this).transparentStatusBar.get()) {
			final Window window = getWindow();
			final int flags = window.getDecorView().getSystemUiVisibility();
			window.getDecorView().setSystemUiVisibility(
					flags & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		setBottomPanelVisible(true, animate);
		refreshActions();
		applyFullScreenLayout(animate);
		setupWindowChrome();
	}

	/**
	 * Small screens always show the back arrow; large screens show it only in top-bar mode. With
	 * the hamburger, search and bookmark buttons show and the menu scroll hides; with the arrow it
	 * is the reverse. The title is redrawn because it depends on the bottom panel.
	 */
	private void updateNavigationButtons(boolean showTopbar) {
		final boolean large = isLargeScreen();
		final boolean showBack = !large || showTopbar;
		findViewById(DecoratingBackend.actionBar).setVisibility(View.VISIBLE);
		ImageView navButton = (ImageView) findViewById(DecoratingBackend.navigationButton);
		navButton.setVisibility(View.VISIBLE);
		navButton.setImageResource(showBack
				? org.zenvovel.reader.R.drawable.ic_reader_arrow_back
				: org.zenvovel.reader.R.drawable.ic_reader_hamburger);
		navButton.setContentDescription(getString(
				showBack ? StringIds.navigateBack : StringIds.openMenu));
		findViewById(DecoratingBackend.searchButton).setVisibility(showBack ? View.GONE : View.VISIBLE);
		findViewById(DecoratingBackend.bookmarkButton).setVisibility(showBack ? View.GONE : View.VISIBLE);
		findViewById(DecoratingBackend.menuScroll).setVisibility(
				large && !showBack ? View.GONE : View.VISIBLE);
		if (currentBook != null) {
			updateBookTitle(currentBook);
		}
	}

	/**
	 * Sizes the spacers that reserve room for system bars; without insets nothing changes.
	 */
	private void updateSystemBarSpacers(boolean chromeShown) {
		final WindowInsetsCompat insets = windowInsets();
		if (insets == null) {
			return;
		}
		final Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
		final View navSpacer = ActivityLookup.find(this, DecoratingBackend.navigationBarSpacer);
		// The navigation spacer is at least 2 px tall: a zero inset gives a transparent 2 px
		// strip, while 48 gives a 48 px strip in the primary color.
		if (!chromeShown && !isNavigationBarForced()) {
			navSpacer.setVisibility(View.GONE);
		} else {
			final ViewGroup.LayoutParams lp = navSpacer.getLayoutParams();
			lp.height = Math.max(bars.bottom, 2);
			navSpacer.setLayoutParams(lp);
			navSpacer.setBackgroundColor(bars.bottom == 0
					? Color.TRANSPARENT : ThemeUtils.resolveColor(this, android.R.attr.colorPrimary));
			navSpacer.setVisibility(View.VISIBLE);
		}
		final View statusSpacer = ActivityLookup.find(this, DecoratingBackend.statusBarSpacer);
		final ChromeSettings settings = ChromeSettings.getInstance(this);
		// && binds tighter: the status spacer hides when the chrome is hidden and the status bar
		// overlays text, or whenever the top inset is zero.
		if (!chromeShown && settings.statusBarOverText.get() || bars.top == 0) {
			statusSpacer.setVisibility(View.GONE);
			return;
		}
		final ViewGroup.LayoutParams lp = statusSpacer.getLayoutParams();
		lp.height = bars.top;
		statusSpacer.setLayoutParams(lp);
		statusSpacer.setVisibility(View.VISIBLE);
	}

	private void applyWindowInsets() {
		applyPanelMargins(windowInsets());
	}

	/**
	 * Side and top panels get left, top and right margins; the footer gets left, right and bottom.
	 * The casts require these views to sit in RelativeLayouts.
	 */
	private void applyPanelMargins(WindowInsetsCompat insets) {
		if (insets == null) {
			return;
		}
		final Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
		final int[] ids = {DecoratingBackend.topPanel, UpdateIds.panel, SidebarIds.panel};
		for (int i = 0; i < ids.length; i++) {
			final View view = findViewById(ids[i]);
			final ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			lp.setMargins(bars.left, bars.top, bars.right, 0);
			view.setLayoutParams(lp);
		}
		final View footer = ActivityLookup.find(this, DecoratingBackend.footer);
		final ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) footer.getLayoutParams();
		lp.setMargins(bars.left, 0, bars.right, bars.bottom);
		footer.setLayoutParams(lp);
	}

	/**
	 * Extra text padding comes from the display cutout unless ignored, plus the status bar when it
	 * shows and the toolbar is not pinned. With no types the insets are zero. A pinned toolbar
	 * drops the top part, since applyReadingLayout then places the reader frame below the top
	 * panel.
	 */
	private void applyTextInsets(WindowInsetsCompat insets, ReaderWidget rw) {
		if (insets != null && rw != null) {
			final ChromeSettings settings = ChromeSettings.getInstance(this);
			final boolean toolbarAlways = settings.showToolbarAlways.get();
			int types;
			if (settings.ignoreDisplayCutout.get()) {
				types = 0;
			} else {
				types = WindowInsetsCompat.Type.displayCutout();
			}
			if (isStatusBarShown() && !toolbarAlways) {
				types |= WindowInsetsCompat.Type.statusBars();
			}
			final Insets extra;
			if (types != 0) {
				extra = insets.getInsetsIgnoringVisibility(types);
			} else {
				extra = Insets.of(0, 0, 0, 0);
			}
			if (toolbarAlways) {
				rw.setExtraTextInsets(Insets.of(extra.left, 0, extra.right, extra.bottom));
				return;
			}
			rw.setExtraTextInsets(extra);
		}
	}

	/**
	 * Status icons follow the page's color profile only when the chrome is hidden, the toolbar not
	 * pinned and the status bar overlays text; otherwise they follow the app theme. Reading the
	 * profile requires a reader widget.
	 */
	private void setStatusBarStyle(boolean show, boolean chromeVisible) {
		final Window window = getWindow();
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		if (show) {
			controller.show(WindowInsetsCompat.Type.statusBars());
		} else {
			controller.hide(WindowInsetsCompat.Type.statusBars());
		}
		final ChromeSettings settings = ChromeSettings.getInstance(this);
		if (!chromeVisible && !settings.showToolbarAlways.get() && settings.statusBarOverText.get()) {
			controller.setAppearanceLightStatusBars(getReaderView().getColorProfile().isLight());
			return;
		}
		controller.setAppearanceLightStatusBars(ThemeManager.isLightTheme(this));
	}

	/**
	 * alwaysShow gives true. The notch mode is true only when cutouts are not ignored, insets are
	 * known and the cutout has a positive top inset. Any other mode gives false.
	 */
	final boolean isStatusBarShown() {
		final ChromeSettings settings = ChromeSettings.getInstance(this);
		switch (settings.getStatusBarMode()) {
			case alwaysShow:
				return true;
			case showIfScreenHasNotchOnTop: {
				if (settings.ignoreDisplayCutout.get()) {
					return false;
				}
				final WindowInsetsCompat insets = windowInsets();
				if (insets == null) {
					return false;
				}
				return insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top > 0;
			}
			default:
				return false;
		}
	}

	/**
	 * Window setup for reading: the decor no longer fits system windows, text insets are applied
	 * and the spacers are sized for hidden chrome. Navigation bars show or hide by setting, and
	 * status icons follow the page or the theme. Needs a reader widget.
	 */
	public void applyReadingLayout() {
		final ChromeSettings settings = ChromeSettings.getInstance(this);
		final Window window = getWindow();
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		final WindowInsetsCompat insets = windowInsets();
		final ReaderWidget rw = getReaderView();
		applyTextInsets(insets, rw);
		WindowCompat.setDecorFitsSystemWindows(window, false);
		updateSystemBarSpacers(false);
		if (isNavigationBarShown()) {
			controller.setAppearanceLightNavigationBars(ThemeManager.isLightTheme(this));
			controller.show(WindowInsetsCompat.Type.navigationBars());
			// Before Android P, a transparent status bar dims the system bars with the low-profile
			// flag unless the navigation bar is forced; enterFullScreen clears it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
					&& settings.transparentStatusBar.get() && !isNavigationBarForced()) {
				final int flags = window.getDecorView().getSystemUiVisibility();
				window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		} else {
			controller.setAppearanceLightNavigationBars(rw.getColorProfile().isLight());
			controller.hide(WindowInsetsCompat.Type.navigationBars());
			controller.setSystemBarsBehavior(1);
		}
		setStatusBarStyle(isStatusBarShown(), false);
		if (settings.statusBarOverText.get() && !settings.showToolbarAlways.get()) {
			controller.setAppearanceLightStatusBars(rw.getColorProfile().isLight());
		} else {
			controller.setAppearanceLightStatusBars(ThemeManager.isLightTheme(this));
		}
		final View readerFrame = ActivityLookup.find(this, DecoratingBackend.readerFrame);
		if (readerFrame != null) {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) readerFrame.getLayoutParams();
			// RelativeLayout stores 0 for an absent rule, so a value of zero or less means the
			// reader frame has no ABOVE anchor.
			int anchorId = lp.getRules()[RelativeLayout.ABOVE];
			final int topMargin;
			// A pinned toolbar puts the frame below the top panel, then pulls it up by one toolbar
			// height.
			if (settings.showToolbarAlways.get()) {
				lp.addRule(RelativeLayout.BELOW, DecoratingBackend.topPanel);
				topMargin = -ThemeUtils.resolveDimension(this, ThemeAttrs.toolbarHeight);
			} else {
				lp.removeRule(RelativeLayout.BELOW);
				topMargin = 0;
			}
			int left = 0;
			int right = 0;
			int bottom = 0;
			int navBarHeight = 0;
			if (settings.showNavigationBar.get() && insets != null) {
				final Insets navBar = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
				navBarHeight = navBar.bottom;
				// Without an ABOVE anchor the frame itself keeps clear of the navigation bar
				// through its bottom margin; the widget still gets the bar height either way.
				if (anchorId <= 0) {
					bottom = navBarHeight;
				}
				left = navBar.left;
				right = navBar.right;
			}
			lp.setMargins(left, topMargin, right, bottom);
			rw.attachFooter(readerFrame, navBarHeight);
			readerFrame.setLayoutParams(lp);
			final View container = findViewById(DecoratingBackend.panelContainer);
			final RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			// The panel container is anchored to the frame's anchor, or to the navigation bar
			// spacer when there is none. Its params are reset only when the rule changes, since
			// setLayoutParams requests a new layout.
			if (anchorId <= 0) {
				anchorId = DecoratingBackend.navigationBarSpacer;
			}
			if (containerLp.getRules()[RelativeLayout.ABOVE] != anchorId) {
				containerLp.addRule(RelativeLayout.ABOVE, anchorId);
				container.setLayoutParams(containerLp);
			}
		}
		// A pinned toolbar keeps its panel margins up to date in reading mode too.
		if (settings.showToolbarAlways.get()) {
			applyWindowInsets();
		}
	}

	/**
	 * Central switch between the two window setups; called after panels open or close, on focus
	 * and on resume.
	 */
	protected final void updateSystemUi() {
		if (isChromeVisible()) {
			setupWindowChrome();
		} else {
			applyReadingLayout();
		}
	}

	/**
	 * A dialog or any visible panel counts as chrome.
	 */
	public final boolean isChromeVisible() {
		return isAnyPanelShown() || isDialogShown();
	}

	protected final boolean isPanelShown() {
		return isSidePanelShown() || isBottomPanelShown();
	}

	/**
	 * True only with text settings closed, no dialog, no side panel and the navigator hidden.
	 * Large screens also need the bottom panel hidden; small screens need no panel shown, or a
	 * pinned toolbar.
	 */
	protected final boolean isChromeHidden() {
		if (!textSettingsShown && !isDialogShown() && !isSidePanelShown()) {
			final PanelController nav = navigator;
			if ((nav == null || !nav.isShown())
					&& (isLargeScreen()
					? !isBottomPanelShown()
					: !isAnyPanelShown() || ChromeSettings.getInstance(this).showToolbarAlways.get())) {
				return true;
			}
		}
		return false;
	}

	protected boolean isTextSettingsShown() {
		return textSettingsShown;
	}

	/**
	 * Docked settings mark the reader as full screen, hide the chrome without animation and show
	 * the side pane; undocked only sets the flag.
	 */
	void onTextSettingsOpened(boolean docked) {
		textSettingsShown = true;
		fullScreen = docked;
		if (docked) {
			showChromeIfNeeded(false);
			updateNavigationPadding();
		}
	}

	public final boolean isSidePanelSupported() {
		return PanelController.isSupported(getResources().getConfiguration());
	}

	/**
	 * Hook for subclasses; when true the navigation bar stays shown and its spacer stays visible.
	 */
	public boolean isNavigationBarForced() {
		return false;
	}

	/**
	 * Hook checked at each ACTION_DOWN; true keeps the whole gesture away from the reader widget.
	 */
	protected boolean isTouchIntercepted() {
		return false;
	}

	/**
	 * -1 lets the system control button backlight; 0 turns it off.
	 */
	protected final void setButtonBrightness(boolean on) {
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.buttonBrightness = on ? -1.0f : 0.0f;
		getWindow().setAttributes(attributes);
	}

	public final void addSettingListener(SettingListener listener) {
		OptionListeners.getInstance(this).register(this, listener);
	}

	/**
	 * True only when the resumed instance is in READING mode and its widget's book has a stored id
	 * (not -1) equal to the given book's.
	 */
	public static boolean isBookOpen(Book book) {
		final ReaderActivity activity = currentInstance.get();
		if (activity != null && book != null
				&& ActivityState.get(activity) == ActivityState.Mode.READING) {
			final ReaderWidget rw = activity.getReaderView();
			final AbstractBook current = rw != null ? rw.getBook() : null;
			if (current != null && current.getId() != -1L && current.getId() == book.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches an IllegalArgumentException by the stack frame of the platform's three-pointer swipe
	 * detector's onTouchEvent.
	 */
	static boolean isThreeFingerGestureBug(IllegalArgumentException exception) {
		for (StackTraceElement element : exception.getStackTrace()) {
			if ("android.view.ThreePointerSwipeDownGestureDetector".equals(element.getClassName())
					&& "onTouchEvent".equals(element.getMethodName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the book without transition animation and finishes this activity, so the reader is
	 * replaced rather than stacked.
	 */
	private void reopenBook(Book book) {
		final Intent intent = ActivityRoute.VIEW.createIntent(this);
		BookIntents.putBook(intent, book);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Both snackbar actions end by calling d on the snackbar.
	 */
	private void editBookmark(Bookmark bookmark, j1.f_2 snackbar) {
		final Intent intent = ActivityRoute.EDIT_BOOKMARK.createIntent(this);
		BookIntents.putBookmark(intent, bookmark);
		startActivity(intent);
		snackbar.d();
	}

	private void deleteBookmark(Bookmark bookmark, j1.f_2 snackbar) {
		LibraryStore.get(this).deleteBookmark(bookmark);
		snackbar.d();
	}

	/**
	 * The snackbar shows the bookmark text with edit and delete actions; the chrome is hidden
	 * after it appears.
	 */
	public final void showBookmarkSnackbar(Bookmark bookmark) {
		final j1.f_2 snackbar = Snackbars.create(this);
		snackbar.w(bookmark.getText());
		snackbar.s(10000);
		snackbar.u(StringIds.bookmarkEdit, () -> editBookmark(bookmark, snackbar));
		snackbar.v(StringIds.bookmarkDelete, StringIds.bookmarkDeleted, () -> deleteBookmark(bookmark, snackbar));
		Snackbars.show(this, snackbar);
		showChromeIfNeeded(true);
	}

	/**
	 * Prefers the navigator's in-window panel when supported and the panel exists; if the
	 * navigator declines, it falls back to a separate activity with request code 25. Does nothing
	 * without a widget or table.
	 */
	void showTableOfContents(TocTree toc) {
		final ReaderWidget rw = getReaderView();
		if (rw != null && toc != null) {
			final boolean selectAll = rw.hasSelectAllMatching();
			if (PanelController.isSupported(getResources().getConfiguration())) {
				final TocPanel panel = getTocPanel();
				if (panel != null) {
					showChromeIfNeeded(false);
					if (navigator.showTableOfContents(toc, rw.getPageMap(toc), selectAll, panel)) {
						return;
					}
				}
			}
			final Intent intent = ActivityRoute.TABLE_OF_CONTENTS.createIntent(this);
			BookIntents.putBook(intent, rw.getBook());
			intent.putExtra(String.valueOf(TocTree.Key.reference), rw.getReference());
			final String data = toc.serialize();
			// Tables serialized below 65536 characters travel inline; longer ones, e.g. 70000
			// characters, pass only the file path, keeping large data out of the intent.
			if (data.length() < 65536) {
				intent.putExtra(String.valueOf(TocTree.Key.data), data);
			} else {
				intent.putExtra(String.valueOf(TocTree.Key.file_path), toc.filePath);
			}
			intent.putExtra(String.valueOf(TocTree.Key.page_map), rw.getPageMap(toc));
			intent.putExtra(String.valueOf(TocTree.Key.select_all_matching_references), selectAll);
			startActivityForResult(intent, 25);
		}
	}

	/**
	 * Same panel-first, activity-second flow as the table of contents; the map is copied into a
	 * HashMap because putExtra needs a Serializable type.
	 */
	public final void showBookmarks(Book book, Map map) {
		if (book != null) {
			if (PanelController.isSupported(getResources().getConfiguration())) {
				final BookmarksPanel panel = getBookmarksPanel();
				if (panel != null) {
					showChromeIfNeeded(false);
					if (navigator.showBookmarks(book, panel)) {
						return;
					}
				}
			}
			final Intent intent = ActivityRoute.BOOKMARKS.createIntent(this);
			BookIntents.putBook(intent, book);
			if (map != null) {
				intent.putExtra(String.valueOf(TocTree.Key.page_map), new HashMap(map));
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Routes touches. While the widget intercepts, or already tracks a gesture past its first
	 * event, every event goes to it alone.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final ReaderWidget rw = getReaderView();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchConsumed = isTouchIntercepted();
		}
		// while the reader widget tracks a gesture, it gets all events in its own coordinates
		if (!touchConsumed && rw != null
				&& (rw.interceptsTouches() || rw.isTouchInProgress() && event.getActionMasked() != MotionEvent.ACTION_DOWN)) {
			final int[] location = new int[2];
			rw.getLocationOnScreen(location);
			final MotionEvent copy = MotionEvent.obtain(event);
			// Shifts decor coordinates into the widget's: with raw x 500, decor x 500 and the
			// widget at screen x 100, the offset is −100, so the widget sees 400. The copy is
			// recycled even if handling throws.
			copy.offsetLocation(event.getRawX() - event.getX() - location[0],
					event.getRawY() - event.getY() - location[1]);
			try {
				rw.handleTouch(copy);
			} finally {
				copy.recycle();
			}
			return true;
		}
		// A press on the visible footer closes search, panels and the sync menu and hides the
		// bottom panel. The status bar and its spacer hide too unless the status bar mode keeps
		// them.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			final View footer = findViewById(DecoratingBackend.footer);
			final Rect rect = new Rect();
			if (footer != null && footer.getVisibility() == View.VISIBLE && footer.getGlobalVisibleRect(rect)
					&& rect.contains((int) event.getRawX(), (int) event.getRawY())) {
				closeSearchView();
				closeFloatingPanel();
				if (syncController != null) {
					closeSyncMenu();
				}
				updateNavigationButtons(false);
				setBottomPanelVisible(false, false);
				if (!isStatusBarShown()) {
					setStatusBarStyle(false, false);
					ActivityLookup.find(this, DecoratingBackend.statusBarSpacer).setVisibility(View.GONE);
				}
			}
		}
		try {
			return super.dispatchTouchEvent(event);
		} catch (IllegalArgumentException exception) {
			if (!isThreeFingerGestureBug(exception)) {
				throw exception;
			}
			Log.w("MainActivity", "System three-finger gesture failed", exception);
			return true;
		}
	}

	/**
	 * Each step consumes the back press in turn: navigator, search, sync, bottom controller,
	 * bottom panel, then the key-bound back action; only when none handles it does the base class
	 * run.
	 */
	@Override
	protected boolean handleBackPressed() {
		if (closeNavigator()) {
			return true;
		}
		if (closeSearchIfOpen()) {
			return true;
		}
		final SyncController sync = syncController;
		if (sync != null && sync.onBackPressed()) {
			return true;
		}
		final AboutController panel = bottomPanel;
		if (panel != null && panel.onBackPressed()) {
			return true;
		}
		if (collapseBottomPanel()) {
			return true;
		}
		if (actions.invoke(KeyBindings.getInstance(this).getAction(KeyEvent.KEYCODE_BACK, false))) {
			return true;
		}
		return super.handleBackPressed();
	}

	/**
	 * Code 26 opens the returned document only on success with data. Code 21 ends the text
	 * settings state and restores the reading layout. Other codes go to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 21) {
			if (requestCode != 26) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			if (resultCode == RESULT_OK && data != null) {
				DocumentOpener.open(this, data.getData());
			}
			return;
		}
		textSettingsShown = false;
		fullScreen = false;
		updateNavigationPadding();
		applyReadingLayout();
	}

	/**
	 * The cast holds because onResume registers this listener only on the reader widget. Text
	 * insets, panel margins, navigator insets and gesture insets are all fed from one dispatch,
	 * and the insets are returned unchanged.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		if (insets != null) {
			final ReaderWidget rw = (ReaderWidget) view;
			final WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(insets);
			applyTextInsets(compat, rw);
			applyPanelMargins(compat);
			final PanelController nav = navigator;
			if (nav != null) {
				nav.setInsets(compat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()), isStatusBarShown(), isNavigationBarShown());
			}
			rw.setSystemGestureInsets(compat.getInsets(WindowInsetsCompat.Type.systemGestures()));
		}
		return insets;
	}

	/**
	 * The navigator, full screen, chrome and bottom panel states are captured before the base call
	 * so the branch follows what the user saw before the change. Afterwards the widget re-requests
	 * insets and redoes layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		final PanelController nav = navigator;
		final boolean navigatorShown = nav != null && nav.isShown();
		final boolean wasFullScreen = fullScreen;
		final boolean chromeVisible = isChromeVisible();
		final boolean bottomShown = isBottomPanelShown();
		super.onConfigurationChanged(configuration);
		updateDialogLayout();
		if (wasFullScreen) {
			applyReadingLayout();
			updateNavigationPadding();
		} else if (navigatorShown) {
			navigator.relayout();
			applyReadingLayout();
		} else if (chromeVisible) {
			if (isLargeScreen() && bottomShown) {
				updateNavigationButtons(true);
				updateToolbar(false);
			} else if (isSidePanelShown()) {
				updateSystemUi();
			} else {
				showChrome(false);
			}
		} else {
			applyReadingLayout();
		}
		final ReaderWidget rw = getReaderView();
		if (rw != null) {
			ViewCompat.requestApplyInsets(rw);
			rw.resetLayout();
			rw.repaint();
		}
	}

	/**
	 * After the base call, the loading indicator is attached to the widget; a failed or missing
	 * widget would throw here.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getReaderView().setLoadingIndicator((LoadingDotsView) findViewById(DecoratingBackend.loadingIndicator));
		// When the SleepPreventer calls back, battery monitoring is re-enabled.
		einkRefresher = SleepPreventer.create(this, () -> setBatteryMonitoring(true));
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
		getWindow().setAttributes(attributes);
		boolean menuExpanded = false;
		// Restores the search text and whether the top bar was expanded, both saved in
		// onSaveInstanceState.
		if (bundle != null) {
			searchQuery = bundle.getString("reader.searchQuery", "");
			menuExpanded = bundle.getBoolean("reader.actionMenuExpanded", false);
		}
		final ConfigStore config = ConfigStore.getInstance(this);
		config.preloadGroup("Options");
		config.preloadGroup("Style");
		config.preloadGroup("LookNFeel");
		config.preloadGroup("Fonts");
		config.preloadGroup("Colors");
		config.preloadGroup("Files");
		// Actions are registered before setupViews so refreshActions and clicks find them; the
		// navigator is created first too, since later chrome logic reads it.
		actions.register("library", new LibraryAction(this));
		actions.register("shareBook", new ShareBookAction(this));
		actions.register("whatsnew", new WhatsNewAction(this));
		actions.register("toc", new TocAction(this));
		actions.register("preferences", new PreferencesAction(this));
		actions.register("bookInfo", new BookInfoAction(this));
		actions.register("search", new SearchAction(this));
		navigator = new PanelController(this);
		setupViews(menuExpanded);
		setupSearch();
		clearTitle();
		z.b_2.k(this, settingsReceiver, new IntentFilter("org.zenvovel.reader.action.TEXT_SETTINGS_PANEL_READY"), 4);
		Updater.attach(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Stops monitoring and releases the SleepPreventer, cancels the timer thread, clears the
	 * static reference if it is this instance, and destroys both controllers. An unregistered
	 * settings receiver is ignored.
	 */
	@Override
	protected void onDestroy() {
		if (einkRefresher != null) {
			setBatteryMonitoring(false);
			einkRefresher.release();
		}
		idleTimer.cancel();
		if (currentInstance.get() == this) {
			currentInstance = new WeakReference<>(null);
		}
		final PanelController nav = navigator;
		if (nav != null) {
			nav.destroy();
		}
		final SyncController sync = syncController;
		if (sync != null) {
			sync.destroy();
		}
		try {
			unregisterReceiver(settingsReceiver);
		} catch (Exception e) {
			// the receiver was not registered
		}
		super.onDestroy();
	}

	/**
	 * Search intents submit their query without calling the base class; others close the navigator
	 * first.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			onSearchSubmit(intent.getStringExtra("query"));
			return;
		}
		closeNavigator();
		super.onNewIntent(intent);
	}

	/**
	 * Pausing deactivates the SleepPreventer and stops battery monitoring, which also cancels the
	 * idle task.
	 */
	@Override
	protected void onPause() {
		final SleepPreventer preventer = einkRefresher;
		if (preventer != null) {
			preventer.setActive(false);
			setBatteryMonitoring(false);
		}
		super.onPause();
	}

	/**
	 * When started from history with a book that is not the library's most recent one, the most
	 * recent book is reopened instead.
	 */
	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		final Intent intent = getIntent();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			final Book book = BookIntents.getBook(intent);
			if (book != null) {
				final LibraryStore library = LibraryStore.get(this);
				final Book recent = library.getRecentBook(0);
				if (recent != null && !library.sameBook(book, recent)) {
					reopenBook(recent);
				}
			}
		}
	}

	/**
	 * Publishes this instance, re-syncs actions and reapplies brightness. Instant page turning
	 * forces an e-ink refresh. Then insets, keep-awake and system UI are restored; the insets
	 * listener needs the widget.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		currentInstance = new WeakReference<>(this);
		ActivityState.markActive(this);
		refreshActions();
		if (((AnimationType) PageTurningSettings.getInstance(this).animation.get()).isInstant()) {
			EinkDevice.forceRefresh();
		}
		handleUpButton();
		getReaderView().setOnApplyWindowInsetsListener(this);
		final SleepPreventer preventer = einkRefresher;
		if (preventer != null) {
			preventer.setActive(true);
		}
		setBatteryMonitoring(true);
		updateSystemUi();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putString("reader.searchQuery", searchQuery);
		// Saves whether the top bar is visible, read back as menuExpanded in onCreate.
		bundle.putBoolean("reader.actionMenuExpanded", isTopPanelVisible());
		super.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onSearchRequested() {
		openSearch();
		return true;
	}

	@Override
	protected void onStop() {
		cancelIdleTimer();
		super.onStop();
	}

	/**
	 * Each interaction restarts a timed keep-on period; other policies are unaffected.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		restartIdleTimer();
	}

	/**
	 * Battery monitoring follows window focus, and regaining focus reapplies the current window
	 * setup.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setBatteryMonitoring(hasFocus);
		if (hasFocus) {
			updateSystemUi();
		}
	}

	/**
	 * Called from enterFullScreen after the bottom panel and actions are updated.
	 */
	protected abstract void applyFullScreenLayout(boolean animate);

	protected abstract Bookmark getBookmarkAtPosition();

	public abstract boolean isDialogShown();

	protected abstract Bookmark getCurrentBookmark();

	/**
	 * Many methods here assume a non-null result; some check for null.
	 */
	public abstract ReaderWidget getReaderView();

	protected abstract BookmarksPanel getBookmarksPanel();

	protected abstract TocPanel getTocPanel();

	protected abstract void onSearchSubmit(String query);

	protected abstract void showBookmark(Bookmark bookmark);

	protected abstract void updateToolbar(boolean animate);

	/**
	 * In-window table of contents view handed to the navigator.
	 */
	public interface TocPanel {
		void hide();

		boolean isVisible();

		void select(int index);
	}

	/**
	 * In-window bookmarks view handed to the navigator; compare orders two bookmarks.
	 */
	public interface BookmarksPanel {
		void hide();

		boolean isVisible();

		int indexOf(Bookmark bookmark);

		void select(Bookmark bookmark);

		int compare(Bookmark first, Bookmark second);
	}

	/**
	 * Pairs a bound view with its action name for refreshActions.
	 */
	private static final class ActionEntry {
		final View view;
		final String actionName;

		ActionEntry(View view, String actionName) {
			this.view = view;
			this.actionName = actionName;
		}
	}
}
