/*
 * Drives a bottom panel that starts, controls and shows a read-aloud service for text-to-speech or
 * audio playback. The static entry points find the panel in the activity and wire its listeners
 * once. They then animate it in, register a broadcast receiver, and start and bind the service.
 * Commands go out as Message codes over the Messenger kept in the shared TtsBookState. Status
 * Bundles come back by broadcast, are checked against sessionId on the UI thread, and are applied
 * by applyStatus, which switches between the audio and speech layouts and enables controls.
 * Stopping, hiding or detaching increments sessionId so late updates are dropped, then unbinds and
 * unregisters.
 */
package org.zenvovel.tts;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import tts.audio.PluralResIds;
import tts.audio.StringResIds;
import tts.audio.TtsState;
import tts.audio.ViewResIds;

import settings.TtsSettings;

import ui.TransitionHelper;
import util.ViewFinder;

import routes.ActivityRoute;
import routes.BroadcastAction;


import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.slider.Slider;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Book;
import org.zenvovel.tts.tts.SelectVoiceActivity;
import org.zenvovel.tts.tts.TtsBookState;
import org.zenvovel.tts.tts.TtsHelper;

/**
 * Found by id in the host activity. It also listens to global layouts of the activity content so
 * its bottom margin follows the navigation bar and keyboard insets.
 */
public class ReadAloudPanel extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Receives true while the panel or a sub-panel animates and when the panel is released, and
     * false once an animation ends.
     */
    public interface BusyCallback {
        void onBusyChanged(boolean bzy);
    }

    /**
     * Set by the first attachListeners call, so listeners and the restored sub-panel state are
     * wired only once per instance.
     */
    private volatile boolean listenersAttached = false;
    /**
     * Run once by release and then cleared.
     */
    private volatile Runnable onClose = null;
    /**
     * Replaced by every show call; release passes it true and then clears it.
     */
    private volatile BusyCallback busyCallback = null;
    /**
     * Holds the result of bindService; startReadAloudService binds only while it is false, and
     * releaseService clears it after unbinding.
     */
    private boolean serviceBound;
    /**
     * True while the user holds the speed slider. During that time status updates leave the slider
     * alone and changes are sent only when the touch ends.
     */
    private boolean speedDragging;
    /**
     * Same role as speedDragging for the position slider, so incoming positions don't move the
     * thumb under the finger.
     */
    private boolean positionDragging;
    /**
     * Session counter. Each show, release and detach increments it. Receiver callbacks and
     * deferred lambdas compare a captured copy against it to drop work from an earlier session.
     */
    private int sessionId;
    /**
     * Guards registerAudioReceiver and the unregister paths so the receiver is registered at most
     * once at a time.
     */
    private boolean receiverRegistered;
    /**
     * Whether the audio layout is shown; changed only in setAudioMode so the views stay in step
     * with it.
     */
    private boolean audioMode;
    /**
     * One-second ticker for the sleep-timer label. It is created on the first ready status and
     * cancelled by release and by detach.
     */
    private volatile Timer progressTimer = null;
    /**
     * Book from the latest status update, needed to open voice selection; null until a status
     * arrives.
     */
    private volatile Book book = null;

    public ReadAloudPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sends code what, with arg in arg1, through the messenger in TtsBookState. While no service
     * is connected the messenger is null and the command is dropped without error, so callers may
     * send at any time.
     */
    private void sendMessage(int what, int arg) {
        Messenger messenger = TtsBookState.getInstance(getContext()).messenger;
        if (messenger != null) {
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches to the error view: play shows as paused, controls are disabled without a spinner,
     * the details and timer panels close, and the voice-change button appears only when
     * showVoiceChange is true.
     */
    private void showError(int errorRes, boolean showVoiceChange) {
        setActive(false);
        setControlsEnabled(false, false);
        ViewFinder.find(this, ViewResIds.errorPanel).setVisibility(VISIBLE);
        ViewFinder.find(this, ViewResIds.detailsPanel).setVisibility(GONE);
        ViewFinder.find(this, ViewResIds.timerPanel).setVisibility(GONE);
        ((TextView)ViewFinder.find(this, ViewResIds.errorText)).setText(errorRes);
        ViewFinder.find(this, ViewResIds.errorActionButton).setVisibility(showVoiceChange ? VISIBLE : GONE);
    }

    /**
     * Opens the panel for speech; the service is started once the shared state reports an engine
     * is available.
     */
    public static void show(View view, BusyCallback busyCb, Runnable afterClose) {
        showPanel(view, busyCb, afterClose, null, false);
    }

    /**
     * Common path for the three show methods. A non-null audioBundle starts audio playback with
     * that request. disableSwitching keeps the current mode and starts the service at once.
     * Example: show passes (null, false), so audio mode is turned off, "selectTTS" is added and
     * the start waits for whenAvailable. showAudio passes (null, true) and starts immediately in
     * whatever mode the panel already had.
     */
    private static void showPanel(View view, BusyCallback busyCb, Runnable afterClose, final Bundle audioBundle, boolean disableSwitching) {
        ReadAloudPanel readAloudPanel = findPanel(view);
        // Set under the panel lock because release, which is synchronized on the panel, reads and
        // clears both callbacks.
        synchronized (readAloudPanel) {
            readAloudPanel.onClose = afterClose;
            readAloudPanel.busyCallback = busyCb;
        }
        // Runs before setAudioMode, because it restores the sub-panel visibility that setAudioMode
        // then adjusts for the mode.
        readAloudPanel.attachListeners();
        if (!disableSwitching) {
            readAloudPanel.setAudioMode(audioBundle != null);
        }
        // invalidates status updates that belong to earlier sessions
        final int currentSession = ++readAloudPanel.sessionId;
        // Controls stay disabled, with the spinner shown, until a ready status enables them.
        readAloudPanel.setControlsEnabled(false, true);
        TransitionHelper.animateIn(readAloudPanel, true, () -> {
            // The panel may have been closed or reopened before the animation ended; the inset and
            // busy updates then belong to the newer session and are skipped here.
            if (currentSession != readAloudPanel.sessionId) {
                return;
            }
            // Insets are read ignoring visibility, so the margin matches the navigation bar even
            // if it is hidden at this moment.
            final WindowInsetsCompat windowInsets = getWindowInsets2(view);
            if (windowInsets != null) {
                readAloudPanel.applyBottomInset(windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()));
            }
            busyCb.onBusyChanged(false);
        });
        // Resets play and pause to the paused look and clears any earlier error before the new
        // session's first status.
        readAloudPanel.setActive(false);
        ViewFinder.find(readAloudPanel, ViewResIds.errorPanel).setVisibility(GONE);

        // The application context is used for the service start, bind and receiver, so they are
        // not tied to the activity; releaseService undoes them explicitly.
        Context context = readAloudPanel.getContext().getApplicationContext();
        TtsBookState state = TtsBookState.getInstance(context);

        final Intent service = new Intent(context, ReadAloudService.class);
        if (audioBundle != null) {
            service.putExtra("audioRequest", audioBundle);
            readAloudPanel.startReadAloudService(service);
        } else {
            if (disableSwitching) {
                readAloudPanel.startReadAloudService(service);
            } else {
                service.putExtra("selectTTS", true);
                // The result is posted to the UI thread before views change. The session test
                // skips the start if the panel was closed or reopened while waiting.
                state.whenAvailable(() -> {
                    readAloudPanel.post(() -> {
                        if (currentSession != readAloudPanel.sessionId) {
                            return;
                        }
                        if (state.isAvailable()) {
                            readAloudPanel.startReadAloudService(service);
                        } else {
                            // No usable engine: the error view shows the voice-change button that
                            // opens the system TTS settings.
                            readAloudPanel.showError(StringResIds.ttsError, true);
                        }
                    });
                });
            }
        }
        // hide, release and onDetachedFromWindow remove this listener again.
        Activity activity = ViewFinder.findActivity(view);
        if (activity != null) {
            activity.findViewById(android.R.id.content).getViewTreeObserver()
                    .addOnGlobalLayoutListener(readAloudPanel);
        }
    }

    /**
     * Registers the receiver before starting so the first status broadcast is not missed. From
     * Android O the service is started as a foreground service. Binding happens only while
     * unbound, and bindService's result becomes serviceBound, so a failed bind is tried again on
     * the next call. If starting or binding throws a RuntimeException, the error view shows the
     * text for the current mode, with the voice-change button only in speech mode.
     */
    private void startReadAloudService(Intent intent) {
        Context context = getContext().getApplicationContext();
        registerAudioReceiver();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            if (!serviceBound) {
                serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (RuntimeException e) {
            boolean showVoiceChange = !audioMode;
            showError(audioMode ? StringResIds.audioError : StringResIds.ttsError, showVoiceChange);
        }
    }

    /**
     * False only in audio mode below Android M. In that case the details panel and its open button
     * are kept hidden.
     */
    private boolean isModeAllowed() {
        return !audioMode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The slider value goes through TtsSpeed.toPlaybackRate and is printed with one decimal and a
     * multiplication sign.
     */
    private String formatSpeed(float speedValue) {
        return String.format(Locale.getDefault(), "%.1f×", TtsSpeed.toPlaybackRate(speedValue));
    }

    /**
     * Integer division truncates the milliseconds, and minutes are not wrapped into hours. For
     * example, 125000 of 3601000 ms shows "2:05 / 60:01".
     */
    private void updateProgressLabel(int currentPosMs, int durationMs) {
        ((TextView)ViewFinder.find(this, ViewResIds.progressLabel)).setText(
                String.format(
                        Locale.getDefault(),
                        "%d:%02d / %d:%02d",
                        currentPosMs / 60000, (currentPosMs / 1000) % 60,
                        durationMs / 60000, (durationMs / 1000) % 60
                )
        );
    }

    /**
     * Order matters. The stop command is sent while the messenger still exists, because release
     * calls releaseService, which clears it. Only after release is the shared state reset.
     */
    private synchronized void stopReading() {
        Context ctx = getContext();
        ctx.getApplicationContext().stopService(new Intent(ctx, ReadAloudService.class));
        sendAction(6);
        release();
        TtsBookState.getInstance(getContext()).reset();
    }

    private void sendPause() {
        sendAction(3);
    }

    /**
     * Pause button visibility, set by setActive, is what counts as "reading" throughout the panel.
     */
    private boolean isActive() {
        return ViewFinder.find(this, ViewResIds.pauseButton).getVisibility() == VISIBLE;
    }

    /**
     * Shows the remaining sleep time while a timer end is set and not yet passed: 90500 ms left
     * gives 90 s and "1:30". With no timer or an expired one, the label is empty while reading or
     * when auto-stop is off. Otherwise it previews the configured length, such as "15:00". Cancel
     * is enabled whenever an end is stored, even an expired one.
     */
    private void updateTimerLabel(boolean active) {
        TextView timerTitle = (TextView) ViewFinder.find(this, ViewResIds.timerText);
        TtsSettings settings = TtsSettings.get(getContext());

        Long timerEnd = TtsBookState.getInstance(getContext()).timerEnd;
        // -1 sends a missing timer down the same branch as an expired one.
        long ticksLeft = timerEnd != null ? timerEnd - System.currentTimeMillis() : -1;
        if (ticksLeft >= 0) {
            long secondsLeft = ticksLeft / 1000;
            timerTitle.setText(String.format("%d:%02d", secondsLeft/60, secondsLeft%60));
        } else {
            timerTitle.setText(active || !settings.autoStop.get() ? "" : String.format("%d:00", settings.sleepMinutes.get()));
        }
        ViewFinder.find(this, ViewResIds.timerCancelButton).setEnabled(timerEnd != null);
    }

    /**
     * Enables or disables all interactive controls as one group. The countdown label hides with
     * them. The spinner is set separately, so "disabled" can mean loading or error.
     */
    private void setControlsEnabled(boolean enabled, boolean loading) {
        final int ids[] = new int[] {
                ViewResIds.playButton, ViewResIds.forwardButton, ViewResIds.backButton, ViewResIds.detailsOpen,
                ViewResIds.detailsClose, ViewResIds.timerOpen, ViewResIds.timerClose, ViewResIds.settingsButton,
                ViewResIds.selectVoiceButton, ViewResIds.timerStartButton, ViewResIds.timerCancelButton,
                ViewResIds.speedSlider, ViewResIds.rateSlider, ViewResIds.pitchSlider, ViewResIds.autoTimerSwitch,
                ViewResIds.timerMinutesEdit
        };
        for (int id : ids) {
            ViewFinder.find(this, id).setEnabled(enabled);
        }
        ViewFinder.find(this, ViewResIds.timerText).setVisibility(enabled ? VISIBLE : GONE);
        ViewFinder.find(this, ViewResIds.loadingIndicator).setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * Looks the panel up by id in the activity that owns the given view, so any view on the screen
     * can reach it.
     */
    private static ReadAloudPanel findPanel(View view) {
        return (ReadAloudPanel) ViewFinder.find(ViewFinder.findActivity(view), ViewResIds.readAloudPanel);
    }

    /**
     * The layout listener is removed even for a hidden panel. stopReading runs only when the panel
     * is visible, so an already closed session is not released a second time.
     */
    public static void hide(View view) {
        ReadAloudPanel readAloudPanel = findPanel(view);

        Activity activity = ViewFinder.findActivity(view);
        if (activity != null) {
            activity.findViewById(android.R.id.content).getViewTreeObserver()
                    .removeOnGlobalLayoutListener(readAloudPanel);
        }
        if (readAloudPanel.getVisibility() == VISIBLE) {
            readAloudPanel.stopReading();
        }
    }

    /**
     * Does nothing while the panel is hidden. When unbound, the service is started and bound, and
     * onServiceConnected sends action 0. When still bound, the receiver (possibly dropped by
     * releaseAudioReceiver) is registered again and action 0 is sent directly.
     */
    public static void resumeReading(View view) {
        ReadAloudPanel readAloudPanel = findPanel(view);
        if (readAloudPanel.getVisibility() != VISIBLE) {
            return;
        }
        if (!readAloudPanel.serviceBound) {
            Context ctx = readAloudPanel.getContext();
            readAloudPanel.startReadAloudService(new Intent(ctx, ReadAloudService.class));
        } else {
            readAloudPanel.registerAudioReceiver();
            readAloudPanel.sendAction(0);
        }
    }

    private void sendSkipForward() {
        sendAction(1);
    }

    private void sendSkipBack() {
        sendAction(2);
    }

    /**
     * Synchronized together with the flag so two show calls cannot wire duplicate listeners. Click
     * handlers capture the busy callback present now, or a lambda that does nothing if none is
     * set. A later show with a different callback does not change what these handlers call.
     */
    private synchronized void attachListeners() {
        if (listenersAttached) return;
        listenersAttached = true;
        Slider slider = (Slider) ViewFinder.find(this, ViewResIds.positionSlider);
        slider.addOnChangeListener(this::onPositionChanged);
        // While the thumb is held, onPositionChanged only updates the label; the seek is sent once
        // on release.
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                positionDragging = true;
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // Sends the final position with code 9; the slider's range is the track duration
                // in milliseconds, so the value is a millisecond offset.
                sendMessage(9, Math.round(slider.getValue()));
                positionDragging = false;
            }
        });
        ViewFinder.find(this, ViewResIds.settingsButton).setOnClickListener(view -> onSettingsClick(view));
        ViewFinder.find(this, ViewResIds.errorActionButton).setOnClickListener(view -> onVoiceChangeClick(view));
        ViewFinder.find(this, ViewResIds.selectVoiceButton).setOnClickListener(view -> onVoiceSelectClick(view));
        final View detailsClose = ViewFinder.find(this, ViewResIds.detailsClose);
        final View detailsOpen = ViewFinder.find(this, ViewResIds.detailsOpen);
        final View timerClose = ViewFinder.find(this, ViewResIds.timerClose);
        final View timerOpen = ViewFinder.find(this, ViewResIds.timerOpen);
        final View detailsView = ViewFinder.find(this, ViewResIds.detailsPanel);
        final View timerView = ViewFinder.find(this, ViewResIds.timerPanel);
        final TtsSettings settings = TtsSettings.get(getContext());
        // The same busy object is used by all four open and close handlers below.
        final BusyCallback busy = busyCallback != null
                ? busyCallback
                : b -> {};
        // Each open or close handler reports busy during its animation. It saves the panel mode at
        // the tap rather than when the animation ends.
        detailsClose.setOnClickListener(v -> {
            busy.onBusyChanged(true);
            TransitionHelper.animateOut(detailsView, false, () -> {
                detailsClose.setVisibility(GONE);
                detailsOpen.setVisibility(VISIBLE);
                busy.onBusyChanged(false);
            });
            settings.panelMode.set(TtsSettings.PanelMode.none);
        });
        // Opening details closes the timer panel without animation, so at most one sub-panel is
        // open.
        detailsOpen.setOnClickListener(v -> {
            busy.onBusyChanged(true);
            timerView.setVisibility(GONE);
            timerClose.setVisibility(GONE);
            timerOpen.setVisibility(VISIBLE);
            TransitionHelper.animateIn(detailsView, true, () -> {
                detailsClose.setVisibility(VISIBLE);
                detailsOpen.setVisibility(GONE);
                busy.onBusyChanged(false);
            });
            settings.panelMode.set(TtsSettings.PanelMode.details);
        });
        timerClose.setOnClickListener(v -> {
            busy.onBusyChanged(true);
            TransitionHelper.animateOut(timerView, false, () -> {
                timerClose.setVisibility(GONE);
                timerOpen.setVisibility(VISIBLE);
                busy.onBusyChanged(false);
            });
            settings.panelMode.set(TtsSettings.PanelMode.none);
        });
        timerOpen.setOnClickListener(v -> {
            selectTimerMode(busy, detailsView, detailsClose, detailsOpen, timerView, timerClose, timerOpen, settings, v);
        });

        // Restores the sub-panel saved in settings. In the timer case the timer open button is
        // INVISIBLE rather than GONE, as in selectTimerMode, so it keeps its space in the row.
        switch (settings.panelMode.get()) {
            case details:
                // details panel open
                detailsClose.setVisibility(VISIBLE);
                detailsOpen.setVisibility(GONE);
                timerClose.setVisibility(GONE);
                timerOpen.setVisibility(VISIBLE);
                detailsView.setVisibility(VISIBLE);
                timerView.setVisibility(GONE);
                break;
            case timer:
                // timer panel open
                detailsClose.setVisibility(GONE);
                detailsOpen.setVisibility(VISIBLE);
                timerClose.setVisibility(VISIBLE);
                timerOpen.setVisibility(INVISIBLE);
                detailsView.setVisibility(GONE);
                timerView.setVisibility(VISIBLE);
                break;
            default:
                // both panels closed
                detailsClose.setVisibility(GONE);
                detailsOpen.setVisibility(VISIBLE);
                timerClose.setVisibility(GONE);
                timerOpen.setVisibility(VISIBLE);
                detailsView.setVisibility(GONE);
                timerView.setVisibility(GONE);
                break;
        }

        ViewFinder.find(this, ViewResIds.backButton).setOnClickListener(v -> onSkipBackClick(v));
        ViewFinder.find(this, ViewResIds.forwardButton).setOnClickListener(v -> onSkipForwardClick(v));
        ViewFinder.find(this, ViewResIds.stopButton).setOnClickListener(v -> onStopClick(v));
        ViewFinder.find(this, ViewResIds.closeButton).setOnClickListener(this::onCloseClick);
        ViewFinder.find(this, ViewResIds.pauseButton).setOnClickListener(v -> onPauseClick(v));
        // settings is passed in so onPlayClick can read the auto-stop flag.
        ViewFinder.find(this, ViewResIds.playButton).setOnClickListener(v -> {
            onPlayClick(settings, v);
        });
        ViewFinder.find(this, ViewResIds.timerStartButton).setOnClickListener(v -> onTimerStartClick(v));
        ViewFinder.find(this, ViewResIds.timerCancelButton).setOnClickListener(v -> onTimerCancelClick(v));

        androidx.appcompat.widget.SwitchCompat autoStopSwitch = (SwitchCompat) ViewFinder.find(this, ViewResIds.autoTimerSwitch);
        // Uses a click listener rather than a checked-change listener, so this setChecked call
        // does not write the setting back.
        autoStopSwitch.setChecked(settings.autoStop.get());
        autoStopSwitch.setOnClickListener(v -> onAutoStopToggle(settings, autoStopSwitch, v));

        EditText sleepTimeEdit = (EditText) ViewFinder.find(this, ViewResIds.timerMinutesEdit);
        sleepTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text, and numbers too large for an int, all count as 0.
                int minutes;
                try {
                    minutes = Integer.parseInt(s.toString());
                } catch (Throwable e) {
                    minutes = 0;
                }
                // Only positive values are stored; otherwise the stored minutes appear as a hint
                // and the setting keeps its value. For "15", sleepMinutes becomes 15 and the
                // plural text for 15 is split at its number.
                if (minutes > 0) {
                    final int finalMinutes = minutes;
                    settings.sleepMinutes.set(finalMinutes);
                    // the plural text is split around the number to label the edit field on both sides
                    String[] parts = getResources().getQuantityString(PluralResIds.pluralId, finalMinutes).split("%d");
                    // Labels change only for two pieces. A placeholder at the very end yields one
                    // piece, because split drops trailing empty strings, and the labels are then
                    // left as they are.
                    if (parts.length == 2) {
                        ((TextView)ViewFinder.find(ReadAloudPanel.this, ViewResIds.timerPrefixText)).setText(parts[0].trim());
                        ((TextView)ViewFinder.find(ReadAloudPanel.this, ViewResIds.timerSuffixText)).setText(parts[1].trim());
                    }
                } else {
                    sleepTimeEdit.setHint(String.valueOf(settings.sleepMinutes.get()));
                }
                updateTimerLabel(isActive());
            }
        });
        // Set after the watcher is attached, so the watcher fills the prefix, suffix and timer
        // label from the stored value.
        sleepTimeEdit.setText(String.valueOf(settings.sleepMinutes.get()));

        final Slider speedSlider = (Slider) ViewFinder.find(this, ViewResIds.speedSlider);
        // The thumb label and the speed label use the same formatting.
        speedSlider.setLabelFormatter(this::formatSpeed);
        speedSlider.addOnChangeListener(this::onSpeedChanged);
        speedSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                speedDragging = true;
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // Clears the flag, then sends the rounded value with code 10 once for the whole
                // drag.
                speedDragging = false;
                sendMessage(10, Math.round(slider.getValue()));
            }
        });

        final Slider rateSlider = (Slider) ViewFinder.find(this, ViewResIds.rateSlider);
        // The label starts from the stored rate; the slider itself is set from settings only when
        // a ready status arrives.
        updateRateLabel(settings.rate.get());
        rateSlider.addOnChangeListener(this::onRateChanged);
        rateSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                // Each rate or pitch drag first sends the preferences-opening action, then the
                // rounded value on release through setSpeechRate or setPitch.
                sendPreferencesOpening();
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                setSpeechRate(Math.round(slider.getValue()));
            }
        });

        final Slider pitchSlider = (Slider) ViewFinder.find(this, ViewResIds.pitchSlider);
        updatePitchLabel(settings.pitch.get());
        pitchSlider.addOnChangeListener(this::onPitchChanged);
        pitchSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
                sendPreferencesOpening();
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // Pitch is sent only on release; during the drag onPitchChanged updates just the
                // label.
                setPitch(Math.round(slider.getValue()));
            }
        });
        ((TextView)ViewFinder.find(this, ViewResIds.languageText)).setText("");
        ((TextView)ViewFinder.find(this, ViewResIds.voiceText)).setText("");
    }

    /**
     * Timer version of the open handlers. The details open button is hidden instead of shown when
     * isModeAllowed is false. The timer open button turns INVISIBLE only after the animation
     * finishes.
     */
    private void selectTimerMode(BusyCallback busy, View detailsView, View detailsClose, View detailsOpen, View timerView, View timerClose, View timerOpen, TtsSettings settings, View v) {
        busy.onBusyChanged(true);
        detailsView.setVisibility(GONE);
        detailsClose.setVisibility(GONE);
        detailsOpen.setVisibility(isModeAllowed() ? VISIBLE : GONE);
        TransitionHelper.animateIn(timerView, true, () -> {
            timerClose.setVisibility(VISIBLE);
            timerOpen.setVisibility(INVISIBLE);
            busy.onBusyChanged(false);
        });
        settings.panelMode.set(TtsSettings.PanelMode.timer);
    }

    /**
     * Clears the shared messenger first, so any command sent from here on is dropped; then unbinds
     * and unregisters. Each step is guarded by its flag and wrapped, so a service or receiver that
     * is already gone does not stop the next step. Used by both release and onDetachedFromWindow.
     */
    private void releaseService() {
        Context context = getContext().getApplicationContext();
        TtsBookState.getInstance(context).messenger = null;
        try {
            if (serviceBound) {
                context.unbindService(serviceConnection);
            }
            serviceBound = false;
        } catch (Throwable ignored) {
        }
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(audioReceiver);
            }
            receiverRegistered = false;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Closes a session. Incrementing sessionId turns pending broadcasts and posted work into
     * no-ops, and the panel animates out. The busy callback receives true before both callbacks
     * are cleared, so each runs at most once per show. The progress timer is then stopped and the
     * service released.
     */
    private synchronized void release() {
        sessionId++;
        TransitionHelper.animateOut(this, false, null);
        Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            activity.findViewById(android.R.id.content).getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
        }
        if (busyCallback != null) {
            busyCallback.onBusyChanged(true);
            busyCallback = null;
        }
        if (onClose != null) {
            onClose.run();
            onClose = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        releaseService();
    }

    /**
     * Swaps the play and pause buttons and locks timer start while reading. readState in the
     * shared state is written only while the panel is visible, so updates reaching a hidden panel
     * leave it unchanged.
     */
    private void setActive(boolean active) {
        ViewFinder.find(this, ViewResIds.playButton).setVisibility(active ? GONE : VISIBLE);
        ViewFinder.find(this, ViewResIds.timerStartButton).setEnabled(!active);
        ViewFinder.find(this, ViewResIds.pauseButton).setVisibility(active ? VISIBLE : GONE);
        updateTimerLabel(active);
        if (getVisibility() == VISIBLE) {
            TtsBookState.getInstance(getContext()).readState =
                    active ? TtsBookState.TtsReadState.read : TtsBookState.TtsReadState.does_not_read;
        }
    }

    /**
     * Returns true for the two request codes this class starts activities with, 401 from
     * openSettings and 402 from openVoiceSelection. It sends action 8 or 101 respectively;
     * resultCode and resultData are not read.
     */
    public static boolean handleActivityResult(View view1, int requestCode, int resultCode, Intent resultData) {
        ReadAloudPanel readAloudPanel = findPanel(view1);
        switch (requestCode) {
            case 401:
                readAloudPanel.sendAction(8);
                return true;
            case 402:
                readAloudPanel.sendAction(101);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports the mode last applied by setAudioMode, from a show call or a status update.
     */
    public static boolean isAudioMode(View view) {
        return findPanel(view).audioMode;
    }

    /**
     * Opens in audio mode; the bundle reaches the service as the "audioRequest" extra.
     */
    public static void showWithBundle(View view, BusyCallback busyCb, Runnable afterClose, Bundle audioRequest) {
        showPanel(view, busyCb, afterClose, audioRequest, false);
    }

    /**
     * Needs the book from a status update; without one nothing happens. The book is serialized
     * into the intent, and any failure to start the activity is ignored.
     */
    private void openVoiceSelection() {
        Book book1 = book;
        if (book1 != null) {
            sendPreferencesOpening();
            try {
                Activity activity = ViewFinder.findActivity(ReadAloudPanel.this);
                Intent intent = new Intent(activity, SelectVoiceActivity.class);
                intent.putExtra("keyBook", BookSerializer.serialize(book1));
                activity.startActivityForResult(intent, 402);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns early when the mode is unchanged. A fresh panel starts with audioMode false, so a
     * first call with false leaves its views as they are. Otherwise it shows either the progress
     * and speed rows or the rate, pitch and voice rows, recomputes the details panel from the
     * saved mode and isModeAllowed, and swaps the skip icons and accessibility text.
     */
    private void setAudioMode(boolean audioMode1) {
        if (audioMode == audioMode1) return;
        audioMode = audioMode1;
        ViewFinder.find(this, ViewResIds.audioProgressPanel).setVisibility(audioMode ? VISIBLE : GONE);
        ViewFinder.find(this, ViewResIds.ttsRateRow).setVisibility(audioMode ? GONE : VISIBLE);
        ViewFinder.find(this, ViewResIds.ttsPitchRow).setVisibility(audioMode ? GONE : VISIBLE);
        ViewFinder.find(this, ViewResIds.ttsVoiceRow).setVisibility(audioMode ? GONE : VISIBLE);
        ViewFinder.find(this, ViewResIds.audioSpeedPanel).setVisibility(audioMode ? VISIBLE : GONE);
        final boolean detailsVisible = isModeAllowed() && TtsSettings.get(getContext()).panelMode.get() == TtsSettings.PanelMode.details;
        ViewFinder.find(this, ViewResIds.detailsPanel).setVisibility(detailsVisible ? VISIBLE : GONE);
        ViewFinder.find(this, ViewResIds.detailsOpen).setVisibility(isModeAllowed() && !detailsVisible ? VISIBLE : GONE);
        ViewFinder.find(this, ViewResIds.detailsClose).setVisibility(detailsVisible ? VISIBLE : GONE);
        ((ImageButton)ViewFinder.find(this, ViewResIds.backButton)).setImageResource(audioMode ? R$drawable.audio_replay_10 : R$drawable.tts_skip_back);
        ((ImageButton)ViewFinder.find(this, ViewResIds.forwardButton)).setImageResource(audioMode ? R$drawable.audio_forward_10 : R$drawable.tts_skip_forward);
        ViewFinder.find(this, ViewResIds.backButton).setContentDescription(getContext().getString(audioMode ? StringResIds.replay10Description : StringResIds.skipBackDescription));
        ViewFinder.find(this, ViewResIds.forwardButton).setContentDescription(getContext().getString(audioMode ? StringResIds.forward10Description : StringResIds.skipForwardDescription));
    }

    /**
     * Drops only the receiver; the binding stays, so resumeReading can register again and send
     * action 0.
     */
    public static void releaseAudioReceiver(View view) {
        findPanel(view).unregisterAudioReceiver();
    }

    /**
     * Applies one status Bundle on the UI thread; it is reached only from the receiver after the
     * session check. A missing status changes nothing.
     */
    private void applyStatus(Bundle message) {
        final TtsState status;
        status = (TtsState) message.getSerializable("keyStatus");
        if (status == null) {
            return;
        }
        synchronized (this) {
            // A finishing status does not read keyAudio, so the layout stays as it is for that
            // update.
            if (status != TtsState.finishing) {
                setAudioMode(message.getBoolean("keyAudio"));
            }
            if (audioMode) {
                if (!speedDragging) {
                    // Speed falls back to 100 when the key is missing.
                    int speedPercents = message.getInt("keyAudioSpeed", 100);
                    Slider slider = (Slider) ViewFinder.find(this, ViewResIds.speedSlider);
                    slider.setValue(speedPercents);
                    ((TextView) ViewFinder.find(this, ViewResIds.speedLabel)).setText(formatSpeed(speedPercents));
                }
                Slider progressSlider = (Slider) ViewFinder.find(this, ViewResIds.positionSlider);
                // Negative durations count as 0. The upper bound is kept at 1 or more and the
                // value clamped into [0, duration]. Example: duration 0 gives a range of 0 to 1
                // with value 0 and a disabled slider; position 5000 in a 4000 ms track puts the
                // thumb at 4000.
                int durationMs = Math.max(0, message.getInt("keyDuration"));
                progressSlider.setEnabled(status == TtsState.ready && durationMs > 0);
                if (!positionDragging) {
                    progressSlider.setValueTo(Math.max(1, durationMs));
                    progressSlider.setValue(Math.max(0, Math.min(durationMs, message.getInt("keyPosition"))));
                    // The label gets the unclamped position, so it can read past the duration
                    // while the thumb cannot.
                    updateProgressLabel(message.getInt("keyPosition"), durationMs);
                }
            }
            // Refreshed on every status, so voice selection uses the latest book.
            book = BookSerializer.deserialize(message.getString("keyBook"));
            final String voice = message.getString("keyVoice");
            // Voice and language keep their previous text when a status leaves them out.
            if (voice != null) {
                ((TextView)ViewFinder.find(this, ViewResIds.voiceText)).setText(voice);
            }
            final String language = message.getString("keyLanguage");
            if (language != null) {
                ((TextView)ViewFinder.find(this, ViewResIds.languageText)).setText(language);
            }
            switch (status) {
                case fatal_error:
                    showError(message.getInt("keyError"), /*showVoiceChange = */ false);
                    break;
                case system_error:
                    showError(message.getInt("keyError"), /*showVoiceChange = */ true);
                    break;
                case initializing:
                    setControlsEnabled(false, true);
                    break;
                case ready:
                    // While readState is off, a ready status is ignored and the controls stay as
                    // they were.
                    if (TtsBookState.getInstance(getContext()).readState == TtsBookState.TtsReadState.off) {
                        break;
                    }
                    final TtsSettings settings = TtsSettings.get(getContext());
                    ((Slider)ViewFinder.find(this, ViewResIds.rateSlider)).setValue(settings.rate.get());
                    ((Slider)ViewFinder.find(this, ViewResIds.pitchSlider)).setValue(settings.pitch.get());
                    // Used below to enable forward and play in speech mode.
                    final int currentParagraph = message.getInt("keyPara");
                    final int paragraphsNumber = message.getInt("keyParaNum");
                    ViewFinder.find(this, ViewResIds.errorPanel).setVisibility(GONE);
                    setControlsEnabled(true, false);
                    setActive(message.getBoolean("keyActive"));
                    // Re-entrant on the panel lock already held. The timer is created once and
                    // fires now and then every 1000 ms on its own thread. Each tick posts the
                    // label update to the UI thread.
                    synchronized (this) {
                        if (progressTimer == null) {
                            progressTimer = new Timer();
                            progressTimer.schedule(new TimerTask() {
                                private void tick() {
                                    updateTimerLabel(isActive());
                                }

                                @Override
                                public void run() {
                                    post(this::tick);
                                }
                            }, 0, 1000);
                        }
                    }
                    // In speech mode, forward and play are enabled only while the paragraph index
                    // is below the count. Paragraph 11 of 12 keeps them enabled; 12 of 12 disables
                    // both. Audio mode keeps them enabled.
                    ViewFinder.find(this, ViewResIds.forwardButton).setEnabled(
                            audioMode || currentParagraph < paragraphsNumber);
                    ViewFinder.find(this, ViewResIds.playButton).setEnabled(
                            audioMode || currentParagraph < paragraphsNumber);
                    break;
                default:
                    // Any status without its own case, finishing among them, stops reading and
                    // closes the panel.
                    stopReading();
            }
        } // synchronized fn applyStatus
    }

    /**
     * The session id is captured when the broadcast arrives and checked again when the posted
     * dispatch runs. A broadcast received before a show, release or detach, but dispatched after
     * it, is discarded.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        private void dispatch(int msgId, Bundle status) {
            if (msgId == sessionId) {
                applyStatus(status);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle status = intent.getExtras();
            final int msgId = sessionId;
            post(() -> dispatch(msgId, status));
        }
    };

    /**
     * Actions carry no argument, so arg1 is 0.
     */
    private void sendAction(int action) {
        sendMessage(action, 0);
    }

    // starts playback; when asked to, arms the sleep timer first
    private void startReading(boolean auto) {
        // With 15 minutes, timerEnd becomes now plus 900000 ms, which updateTimerLabel then counts
        // down.
        if (auto) {
            int minutes = TtsSettings.get(getContext()).sleepMinutes.get();
            TtsBookState.getInstance(getContext()).timerEnd =
                    System.currentTimeMillis() + 60000 * minutes;
        }
        sendAction(4);
    }

    /**
     * Only the bottom margin follows the insets; left and right are forced to 0. setLayoutParams
     * is skipped when nothing differs, because it requests a new layout, which would call
     * onGlobalLayout again.
     */
    private void applyBottomInset(Insets insets) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int bottomMargin = insets.bottom;
        if (layoutParams.leftMargin != 0 || layoutParams.rightMargin != 0 || layoutParams.bottomMargin != bottomMargin) {
            layoutParams.setMargins(0, 0, 0, bottomMargin);
            this.setLayoutParams(layoutParams);
        }
    }

    /**
     * The label always tracks the value. A user change outside a drag, such as a tap on the track,
     * is sent at once with code 10; drags send on release instead.
     */
    private void onSpeedChanged(Slider slider, float value, boolean fromUser) {
        ((TextView)ViewFinder.find(this, ViewResIds.speedLabel)).setText(formatSpeed(value));
        if (fromUser && !speedDragging) {
            sendMessage(10, Math.round(value));
        }
    }

    /** Slider change forwarders for the tts.audio slider listeners. */
    public static void forwardSpeedChanged(ReadAloudPanel panel, Slider slider, float value, boolean fromUser) {
        // Public static bridges so callers holding a panel reference can reach the private
        // handlers.
        panel.onSpeedChanged(slider, value, fromUser);
    }

    public static void forwardPositionChanged(ReadAloudPanel panel, Slider slider, float value, boolean fromUser) {
        panel.onPositionChanged(slider, value, fromUser);
    }

    public static void forwardRateChanged(ReadAloudPanel panel, Slider slider, float value, boolean fromUser) {
        panel.onRateChanged(slider, value, fromUser);
    }

    /** The panel has no volume slider: the fourth slider listener is the pitch slider's. */
    public static void forwardVolumeChanged(ReadAloudPanel panel, Slider slider, float value, boolean fromUser) {
        panel.onPitchChanged(slider, value, fromUser);
    }

    private void onSkipBackClick(View v) {
        sendSkipBack();
    }

    private void onSkipForwardClick(View v) {
        sendSkipForward();
    }

    private void onStopClick(View v) {
        stopReading();
    }

    private void onCloseClick(View v) {
        stopReading();
    }

    private void onPauseClick(View v) {
        sendPause();
    }

    /**
     * Arms a new timer only when auto-stop is on and no timer is running; a running one keeps its
     * end. With auto-stop on and timerEnd ten minutes ahead, play resumes and the countdown
     * continues unchanged.
     */
    private void onPlayClick(TtsSettings settings, View v) {
        Long timerEnd = TtsBookState.getInstance(getContext()).timerEnd;
        if (settings.autoStop.get() && (timerEnd == null || timerEnd < System.currentTimeMillis())) {
            startReading(true);
        } else {
            startReading(false);
        }
    }

    private void onTimerStartClick(View v) {
        // Always re-arms the timer from the stored minutes, replacing any running end.
        startReading(true);
    }

    /**
     * Pauses only while reading. It clears the end and redraws the label as inactive without
     * waiting for a status update.
     */
    private void onTimerCancelClick(View v) {
        if (isActive()) {
            sendPause();
        }
        TtsBookState.getInstance(getContext()).timerEnd = null;
        updateTimerLabel(false);
    }

    private void onAutoStopToggle(TtsSettings settings, androidx.appcompat.widget.SwitchCompat autoStopSwitch, View v) {
        settings.autoStop.set(autoStopSwitch.isChecked());
        updateTimerLabel(isActive());
    }

    /**
     * Only user moves are handled. Status-driven setValue calls pass fromUser false, so they never
     * send a seek back. The slider's upper bound serves as the duration in the label.
     */
    private void onPositionChanged(Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            updateProgressLabel(Math.round(value), Math.round(slider.getValueTo()));
            if (!positionDragging) {
                sendMessage(9, Math.round(value));
            }
        }
    }

    private void onSettingsClick(View v) {
        openSettings();
    }

    /**
     * Sent before opening settings, voice selection or a rate or pitch drag.
     */
    private void sendPreferencesOpening() {
        sendAction(7);
    }

    /**
     * Opens the system TTS settings, then stops reading and closes the panel.
     */
    private void onVoiceChangeClick(View v) {
        TtsHelper.openTtsSettings(ViewFinder.findActivity(ReadAloudPanel.this));
        stopReading();
    }

    private void onVoiceSelectClick(View v) {
        openVoiceSelection();
    }

    private void onRateChanged(Slider slider, float value, boolean fromUser) {
        updateRateLabel(value);
    }

    /**
     * Exponential mapping: 100 gives 1.0 and every 75 steps doubles or halves the rate, so 175
     * shows 2.0 and 25 shows 0.5.
     */
    private void updateRateLabel(float value) {
        final double realRate = Math.pow(2, (value - 100.0) / 75.0);
        ((TextView)ViewFinder.find(this, ViewResIds.rateLabel)).setText(String.format("%.1f", realRate));
    }

    private void onPitchChanged(Slider slider, float value, boolean fromUser) {
        updatePitchLabel(value);
    }

    /**
     * Linear mapping: 75 shows 1.0 and 125 shows 1.5.
     */
    private void updatePitchLabel(float value) {
        final float realPitch = (value + 25) / 100;
        ((TextView)ViewFinder.find(this, ViewResIds.pitchLabel)).setText(String.format("%.1f", realPitch));
    }

    /**
     * Keeps the current mode and starts the service at once, without the availability check or the
     * "selectTTS" extra.
     */
    public static void showAudio(View view, BusyCallback busyCb, Runnable afterClose) {
        showPanel(view, busyCb, afterClose, null, true);
    }

    /**
     * Sends the rounded pitch slider value with code 103.
     */
    private void setPitch(int pitch) {
        sendMessage(103, pitch);
    }

    /**
     * Sends the rounded rate slider value with code 102.
     */
    private void setSpeechRate(int rate) {
        sendMessage(102, rate);
    }

    /**
     * Request code 401 is matched in handleActivityResult; if the activity cannot be started, the
     * failure is ignored.
     */
    private void openSettings() {
        sendPreferencesOpening();
        final Intent intent = ActivityRoute.PREFERENCES.createIntent(getContext());
        intent.putExtra("open_screen", "tts");
        try {
            ViewFinder.findActivity(ReadAloudPanel.this).startActivityForResult(intent, 401);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Registered on the application context, so it stays until releaseService or
     * unregisterAudioReceiver removes it.
     */
    private void registerAudioReceiver() {
        if (receiverRegistered) return;
        Context context = getContext().getApplicationContext();
        context.registerReceiver(audioReceiver,
                BroadcastAction.READ_ALOUD_ON_UPDATE.intentFilter(context),
                4 /* not exported */);
        receiverRegistered = true;
    }

    private void unregisterAudioReceiver() {
        Context context = getContext().getApplicationContext();
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(audioReceiver);
            }
            receiverRegistered = false;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * From Android R, insets come from the activity's current window metrics in the window
     * manager. Otherwise, or when that gives nothing, the view's root insets are used, which can
     * be null.
     */
    private static WindowInsetsCompat getWindowInsets2(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsets windowInsets = ViewFinder.findActivity(view).getWindowManager().getCurrentWindowMetrics().getWindowInsets();
            if (windowInsets != null) {
                final WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets);
                if (windowInsetsCompat != null) {
                    return windowInsetsCompat;
                }
            }
        }
        return ViewCompat.getRootWindowInsets(view);
    }

    /**
     * Ends the session as release does, but without the animation and without running the close or
     * busy callbacks.
     */
    @Override
    protected void onDetachedFromWindow() {
        ++sessionId;
        releaseService();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        final Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            activity.findViewById(android.R.id.content).getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stores the messenger in the shared state, which is what sendMessage reads, and sends action
     * 0 as soon as the service connects. Disconnect leaves the messenger in place; releaseService
     * clears it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            TtsBookState.getInstance(getContext()).messenger = new Messenger(service);
            sendAction(0);
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Runs on every layout of the activity content. Unlike the initial placement in showPanel, it
     * adds the keyboard inset to the navigation bar inset, so the panel sits above an open
     * keyboard, for example while the timer minutes are edited.
     */
    @Override
    public void onGlobalLayout() {
        Activity activity = ViewFinder.findActivity(this);
        if (activity != null) {
            WindowInsetsCompat windowInsets = getWindowInsets2(activity.findViewById(android.R.id.content));
            if (windowInsets != null) {
                applyBottomInset(
                        windowInsets.getInsets(
                                WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.ime()));
            }
        }
    }
}
