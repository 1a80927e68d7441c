/*
 * Reader text widget that turns messages, keys, trackball and touch input into reader actions and
 * manages the read-aloud panel. The constructor registers the message handlers and creates the
 * BookReaderController. The mode field switches between normal reading and reading aloud, and the
 * toggle methods use it to decide whether to show, hide or resume the ReadAloudPanel. Keys with a
 * long-press binding are held in pendingKeyCode on key down and resolved on key up by how long
 * they were held. Most steps that touch the activity first look up the hosting
 * FBReaderTextActivity and are skipped when the widget is not inside one.
 */
package org.zenvovel.app.widget;

import resources.ReaderIds;

import textwidget.BaseWidget;

import layout.LayoutIds;

import network.NetworkClient;

import util.ViewFinder;
import util.SearchDirection;

import app.action.MoveDirectionAction;

import overlay.LayoutHelper;
import overlay.OverlayRenderer;

import tracking.Tracking;

import stats.ReadStats;


import prefs.SettingsStore;

import org.zenvovel.eink.EinkSettings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Book;
import org.zenvovel.extras.info.InfoViewHelper;
import org.zenvovel.text.view.PageInfo;
import org.zenvovel.text.view.TextPageView;
import model.FixedPosition;
import org.zenvovel.tts.ReadAloudPanel;
import org.zenvovel.tts.tts.TtsBookState;

import reader.KeyBindings;
import reader.PopupHelper;
import app.actions.ActionRegistry;
import app.actions.ReaderActivityBase;
import reader.UiRunner;

import model.AudioSources;

import position.TextPosition;

public final class TextWidgetExt extends BaseWidget implements TtsBookState.Listener {
    public final BookReaderController widgetActions;
    private GestureDetector gestureDetector;
    /**
     * Key held between key down and key up while it is still unknown whether the press is short or
     * long; -1 when no key is held.
     */
    private int pendingKeyCode;
    /**
     * Time of that key down, compared with the long-press timeout on key up.
     */
    private long lastKeyDownTime;

    public enum Mode { normal, readingAloud }

    /**
     * Written from the synchronized toggles and from unsynchronized paths such as
     * startReadAloudWith, and read by getMode without a lock.
     */
    private volatile Mode mode;

    public TextWidgetExt(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Each handler takes this widget as its target and casts it back to TextWidgetExt when a
        // message arrives.
        addHandler(new ImageOpenAction(this));
        addHandler(new AudioSourceHandler(this));
        addHandler(new VideoOpenAction(this));
        addHandler(new InternalLinkHandler(this));
        addHandler(new BookInfoHandler(this));
        addHandler(new BookActionHandler(this));
        addHandler(new ReaderCommandHandler(this));
        widgetActions = new BookReaderController(this);
        mode = Mode.normal;
        this.pendingKeyCode = -1;
    }

    /**
     * While reading aloud or offline, the view may extend to the bottom of the layout; otherwise
     * it is placed above the bottom bar. The activity then updates its layout on the UI thread.
     */
    private void updateViewLayout(final View view, final FBReaderTextActivity activity, final boolean isReadingAloud) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        if (isReadingAloud || !NetworkClient.get(getContext()).connection.isOnline()) {
            layoutParams.removeRule(RelativeLayout.ABOVE);
        } else {
            layoutParams.addRule(RelativeLayout.ABOVE, LayoutIds.bottomBar);
        }
        view.setLayoutParams(layoutParams);
        activity.runOnUiThread(activity::updateLayout);
    }

    private boolean handleTrackballMove(final int dX, final int dY) {
        if (dX == 0 && dY == 0) {
            return true;
        }
        // Vertical motion wins over horizontal: dX=3, dY=-2 moves up. Zero motion in both
        // directions is consumed without moving.
        final SearchDirection direction = dY != 0 ? (dY > 0 ? SearchDirection.down : SearchDirection.up) : dX > 0 ? SearchDirection.leftToRight : SearchDirection.rightToLeft;
        MoveDirectionAction.moveByDirection(this, direction);
        return true;
    }

    private boolean handleKeyAction(final int keyCode, final boolean longPress) {
        // Maps the key and press kind to an action code and runs it through the activity's
        // registry, or through a fresh one when there is no reader activity.
        return getReaderOptions().run(KeyBindings.get(getContext()).actionFor(keyCode, longPress));
    }

    /**
     * A non-null state means a prepared session from startReadAloudWith; otherwise asPlayback
     * chooses between show and showAudio. Mode becomes readingAloud before the panel opens, and
     * the panel's finish callback sets it back to normal.
     */
    private void startReadAloud(final Bundle state, final boolean asPlayback) {
        final FBReaderTextActivity activity = this.getReaderActivity();
        if (activity == null) {
            return;
        }
        final View panel = ViewFinder.find(activity, ReaderIds.readAloudPanel);
        this.mode = Mode.readingAloud;
        // The panel reports its busy state; true removes the bottom-bar rule from the panel's
        // layout.
        final ReadAloudPanel.BusyCallback panelUpdater = visible -> updateViewLayout(panel, activity, visible);
        final Runnable onFinished = this::stopReadAloud;
        if (state != null) {
            ReadAloudPanel.showWithBundle(this, panelUpdater, onFinished, state);
        } else if (asPlayback) {
            ReadAloudPanel.show(this, panelUpdater, onFinished);
        } else {
            ReadAloudPanel.showAudio(this, panelUpdater, onFinished);
        }
        activity.runOnUiThread(activity::updateLayout);
    }

    /**
     * Synchronized with the toggles, so a finishing panel and a user toggle do not race on mode; a
     * second call returns early.
     */
    private synchronized void stopReadAloud() {
        if (this.mode == Mode.normal) {
            return;
        }
        this.mode = Mode.normal;
        final FBReaderTextActivity activity = this.getReaderActivity();
        if (activity != null) {
            // The chrome update is posted to the widget, so it runs on the view's thread wherever
            // the finish callback comes from.
            this.post(() -> activity.scheduleChromeUpdate(true));
        }
    }

    @Override
    public void drawOverlay(final Canvas canvas, final Point pageSize, final boolean animated) {
        OverlayRenderer.render(this, canvas, pageSize, animated);
    }

    @Override
    protected BookLibraryAdapter createBookmarkStore(final Book book) {
        return new BookLibraryAdapter(this, book);
    }

    @Override
    protected TextWidgetTouchHandler createGestureListener() {
        return new TextWidgetTouchHandler(this);
    }

    /**
     * Null when the widget is hosted in any other kind of activity, or in none.
     */
    FBReaderTextActivity getReaderActivity() {
        final Activity activity = ViewFinder.findActivity(this);
        return activity instanceof FBReaderTextActivity ? (FBReaderTextActivity) activity : null;
    }

    public Mode getMode() {
        return this.mode;
    }

    /**
     * Falls back to a fresh ActionRegistry when there is no reader activity, so run always has
     * a receiver.
     */
    ActionRegistry getReaderOptions() {
        final ReaderActivityBase activity = getReaderActivity();
        if (activity != null) {
            return activity.actionRegistry;
        }
        return new ActionRegistry();
    }

    /**
     * Brings reading aloud back when the reader returns to a book while it is on: a session that is
     * still shown resumes, otherwise one starts with the default source.
     */
    public synchronized void toggleReadAloudPanel() {
        if (this.mode == Mode.readingAloud) {
            ReadAloudPanel.resumeReading(this);
        } else {
            startReadAloud(null, true);
        }
    }

    /**
     * Hides the panel when reading aloud; otherwise starts playback. mode is not changed here:
     * stopReadAloud, passed as the panel's finish callback, resets it.
     */
    public synchronized void toggleReadAloud() {
        if (this.mode == Mode.readingAloud) {
            ReadAloudPanel.hide(this);
        } else {
            startReadAloud(null, true);
        }
    }

    @Override
    public boolean closeOpenPanel() {
        // Only a shown popup counts as an open panel here; true tells the caller the event was
        // used.
        final Activity activity = ViewFinder.findActivity(this);
        if (PopupHelper.isShown(activity)) {
            PopupHelper.hide(activity);
            return true;
        }
        return false;
    }

    public void runBackgroundTask(final String name) {
        // When the tracking task finishes, the activity's chrome is refreshed before the base
        // finish runs.
        new Tracking.Task(this, name) {
            @Override
            protected void onPostExecute(final Object result) {
                finish((Boolean) result);
            }

            @Override
            protected void finish(final Boolean result) {
                final ReaderActivityBase activity = getReaderActivity();
                if (activity != null) {
                    activity.scheduleChromeUpdate(true);
                }
                super.finish(result);
            }
        }.execute();
    }

    @Override
    public void onLayoutChanged() {
        LayoutHelper.refresh(this, getCurrentPageInfo());
    }

    /**
     * Packs the serialized book and the audio source keys into a bundle under keyBook and
     * keyAudioSources, which startReadAloud passes to showWithBundle. With no book, nothing
     * starts.
     */
    public void startReadAloudWith(final AudioSources audioSource) {
        final Book book = this.getBook();
        if (book == null) {
            return;
        }
        final Bundle state = new Bundle();
        state.putString("keyBook", BookSerializer.serialize(book));
        state.putStringArrayList("keyAudioSources", new ArrayList<>(audioSource.sources.keySet()));
        startReadAloud(state, false);
    }

    @Override
    protected void onPageHidden() {
        Tracking.stop(this);
    }

    public synchronized void toggleReadAloudPlayback() {
        // Hides only a session that is not in audio mode. From normal mode, or from an audio-mode
        // session, it starts a new session through showAudio.
        if (this.mode == Mode.readingAloud && !ReadAloudPanel.isAudioMode(this)) {
            ReadAloudPanel.hide(this);
        } else {
            startReadAloud(null, false);
        }
    }

    @Override
    public boolean isEinkMode() {
        // Needs both the widget's own e-ink flag and the e-ink screen setting.
        return this.isEInkEnabled() && EinkSettings.getInstance(this.getContext()).eInkScreen.isEnabled();
    }

    @Override
    public boolean isDarkThemeEnabled() {
        return SettingsStore.get(this.getContext()).isDarkTheme();
    }

    @Override
    public void onPageClosed() {
        // Closing a page starts tracking, pauses reading stats, and then refreshes the bookmark
        // icon.
        Tracking.start(this);
        ReadStats.pause(this);
        final ReaderActivityBase activity = getReaderActivity();
        if (activity != null) {
            activity.updateBookmarkIcon();
        }
    }

    @Override
    public void onScrollEnd() {
        // Highlights are cleared only when no panel is open, and the widget redraws only if
        // something was removed.
        if (!this.isPanelOpen() && this.activeView.removeRangeHighlights()) {
            this.invalidateLater();
        }
    }

    @Override
    public void scrollToRange(final TextPosition rangeStart, final TextPosition rangeEnd, final boolean centered, final boolean forced) {
        if (this.isPanelOpen()) {
            return;
        }
        final TextPageView view = this.activeView;
        // The page moves when forced, or when the range starts before the page start or ends after
        // the page end; a range that fits on the page leaves the page where it is.
        if (forced || rangeStart.compareTo(view.getStartCursor().getPosition()) < 0 || rangeEnd.compareTo(view.getEndCursor().getPosition()) > 0) {
            view.moveToCursor(new FixedPosition(rangeStart));
        }
        // centered controls highlighting: true highlights the range, false clears all range
        // highlights.
        if (centered) {
            view.highlightRange(new FixedPosition(rangeStart), new FixedPosition(rangeEnd));
        } else {
            view.removeRangeHighlights();
        }
        this.invalidateLater();
    }

    @Override
    protected boolean isRestoreDeferred() {
        return true;
    }

    @Override
    protected void postDelayedTask(final Runnable task) {
        // Tasks are dropped when the widget is not attached to an activity.
        final Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            UiRunner.post(activity, task);
        }
    }

    @Override
    protected void showHint(final String text) {
        InfoViewHelper.showInfo(this, text, null);
    }

    @Override
    public void showMessage(final String text) {
        PopupHelper.show(this, text, 3000);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // With a panel open, every key except Back is consumed; Back is left unhandled.
        if (this.isPanelOpen()) {
            return keyCode != KeyEvent.KEYCODE_BACK;
        }
        final KeyBindings bindings = KeyBindings.get(this.getContext());
        final boolean canHandleSingle = bindings.hasBinding(keyCode, true),
                canHandleMultiple = bindings.hasBinding(keyCode, false);
        if (canHandleSingle || canHandleMultiple) {
            // A repeated down for the held key is consumed. A down for a different key drops the
            // held key without running its action.
            if (this.pendingKeyCode != -1) {
                if (this.pendingKeyCode == keyCode) {
                    return true;
                }
                this.pendingKeyCode = -1;
            }
            // a key with a long-press binding is resolved on key up
            if (canHandleSingle) {
                this.pendingKeyCode = keyCode;
                this.lastKeyDownTime = System.currentTimeMillis();
                return true;
            }
            // Keys with only a short-press binding run at once on key down.
            return this.handleKeyAction(keyCode, false);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (this.isPanelOpen()) {
            return keyCode != KeyEvent.KEYCODE_BACK;
        }
        if (this.pendingKeyCode != -1) {
            if (this.pendingKeyCode == keyCode) {
                // A key held longer than the system long-press timeout counts as a long press:
                // with a 500 ms timeout, a 600 ms hold runs the long action and a 300 ms hold runs
                // the short one.
                this.handleKeyAction(keyCode, System.currentTimeMillis() > this.lastKeyDownTime + ViewConfiguration.getLongPressTimeout());
            }
            // An up for a different key still clears the held key and is consumed.
            this.pendingKeyCode = -1;
            return true;
        }
        final KeyBindings bindings = KeyBindings.get(this.getContext());
        // Keys that already ran on key down are consumed here too, so their up is not handled
        // elsewhere.
        return bindings.hasBinding(keyCode, false) || bindings.hasBinding(keyCode, true);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A detector exists only for gestures that start while a panel is open and the
            // activity allows gestures; each down rebuilds or clears it.
            final FBReaderTextActivity activity = this.isPanelOpen() ? this.getReaderActivity() : null;
            this.gestureDetector = null;
            if (activity != null && activity.isGestureEnabled()) {
                this.gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(final MotionEvent e) {
                        activity.scheduleChromeUpdate(true);
                        return true;
                    }
                });
            }
        }
        if (this.gestureDetector != null) {
            // Only a single tap whose up is this event counts as closing the chrome.
            final boolean closed = this.gestureDetector.onTouchEvent(ev) && action == MotionEvent.ACTION_UP;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                this.gestureDetector = null;
            }
            if (closed) {
                // The tap has closed the chrome: the page sees a cancel, so its tap zones do not open it again.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                // The action is set back to UP because the caller still owns the event.
                ev.setAction(MotionEvent.ACTION_UP);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        // With a panel open, trackball events are consumed and ignored.
        if (this.isPanelOpen()) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press is routed through onKeyDown as DPAD_CENTER, so it uses the same key
            // bindings.
            this.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        } else {
            // Offsets are scaled by 10 and truncated, so motion below 0.1 in both axes becomes
            // zero and is ignored.
            this.handleTrackballMove((int) (event.getX() * 10), (int) (event.getY() * 10));
        }
        return true;
    }

    @Override
    protected void refreshSelectionMenu() {
        // Resets the reading state, refreshes the chrome, and then loads the selection menu for
        // the current page: a range page uses its start and end, any other page uses its regions.
        this.resetReadingState();
        final ReaderActivityBase activity = getReaderActivity();
        if (activity != null) {
            activity.scheduleChromeUpdate(true);
        }
        final PageInfo page = this.getCurrentPageInfo();
        if (page != null) {
            if (page.useRange) {
                LayoutHelper.loadRange(this, page.start, page.end, new SelectionMenuListener(this, page.selection));
            } else {
                LayoutHelper.load(this, page.regions, new SelectionMenuListener(this, page.selection));
            }
        }
    }

    @Override
    public void redrawPage() {
        super.redrawPage();
        final ReaderActivityBase activity = getReaderActivity();
        // After each redraw the chrome is refreshed, but only when it is visible and no panel is
        // open.
        if (!this.isPanelOpen() && activity != null && activity.isChromeVisible()) {
            activity.scheduleChromeUpdate(true);
        }
    }
}
