/*
 * Foreground service that owns one BaseTtsPlayer at a time and relays control to it from bound
 * clients (Messenger messages), media-button intents, and broadcasts for noisy audio, book opening
 * and control codes. onStartCommand picks or replaces the player: an AudioRequestPlayer for an
 * "audioRequest" bundle, otherwise an engine-backed TtsPlaybackService or the fallback TtsPlayer.
 * Through PlayerListener the service refreshes its notification, holds a wake lock only while
 * playing, broadcasts status, and stops itself when playback stops.
 */
package org.zenvovel.tts;

import tts.audio.TtsState;

import ttscommon.TextModel;
import ttscommon.TtsEngineLookup;
import settings.TtsSettings;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.BookIntents;
import org.zenvovel.tts.tts.TtsBookState;
import org.zenvovel.tts.tts.TtsPlaybackService;
import org.zenvovel.tts.tts.TtsPlayer;

import routes.BroadcastAction;

public class ReadAloudService extends Service implements BaseTtsPlayer.PlayerListener {
	/**
	 * Guards wake-lock creation and release, which run from listener callbacks as well as from
	 * onDestroy.
	 */
	private final Object lock = new Object();
	/**
	 * Set once the player has reported stop. After that, status reports finishing and the
	 * notification is not refreshed until a new player is made.
	 */
	private volatile boolean stopped = false;
	private volatile BaseTtsPlayer player;
	private volatile PowerManager.WakeLock wakeLock;

	private BaseTtsPlayer getPlayer() {
		return this.player;
	}

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getPlayer() != null) {
				getPlayer().pausePlayback();
			}
		}
	};

	/**
	 * Stops the current player when a different book is opened. Nothing happens if either book is
	 * unknown or the ids match.
	 */
	private final BroadcastReceiver bookOpenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseTtsPlayer player = getPlayer();
			AbstractBook playerBook = player != null ? player.getBook() : null;
			AbstractBook newBook = BookIntents.bookFromIntent(intent);
			if (playerBook != null && newBook != null && playerBook.getId() != newBook.getId())
				player.stopPlayback();
		}
	};

	/**
	 * Control codes that the headset and Bluetooth receivers broadcast ("serviceControlAction"),
	 * handled like the panel's messages.
	 */
	private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int code = intent.getIntExtra("serviceControlCode", 0);
			if (code != 0 && getPlayer() != null) {
				getPlayer().handleCommand(code, 0);
			}
		}
	};

	/** Registered while the service runs: ACTION_HEADSET_PLUG reaches only registered receivers. */
	private final HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();

	private final Messenger messenger = new Messenger(new ServiceHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return this.messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Enters the foreground with an empty notification before registering receivers, so the
		// service is foreground before any player exists.
		startForegroundNotification(null);

		this.registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"), 2);

		this.registerReceiver(bookOpenReceiver,
				BroadcastAction.READ_ALOUD_ON_BOOK_OPEN.intentFilter(this), 2);

		this.registerReceiver(controlReceiver, new IntentFilter("serviceControlAction"), 4);
		this.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), 4);
	}

	@Override
	public void onDestroy() {
		// The listener is detached before stopping so the player's onStop2 does not call back into
		// a service that is already being destroyed.
		if (this.player != null) {
			this.player.assignListener(null);
			this.player.stopPlayback();
		}
		unregisterReceiver(noisyReceiver);
		unregisterReceiver(bookOpenReceiver);
		unregisterReceiver(controlReceiver);
		unregisterReceiver(headsetReceiver);
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle audioRequest = null;
		startForegroundNotification(null);

		if (intent != null) {
			audioRequest = intent.getBundleExtra("audioRequest");
		}

		boolean forceTTS = (intent != null && intent.getBooleanExtra("selectTTS", false));

		// Because && binds tighter than ||, selectTTS matters only when the current player is an
		// AudioRequestPlayer. E.g. a running TtsPlayer with selectTTS=true and no bundle keeps the
		// existing player. The old player is detached before it is stopped so its stop does not
		// end this service.
		if (audioRequest != null || this.player == null || forceTTS && (this.player instanceof AudioRequestPlayer)) {
			if (this.player != null) {
				this.player.assignListener(null);
				this.player.stopPlayback();
				releaseWakeLock();
			}
			this.stopped = false;
			if (audioRequest != null) {
				TtsSettings settings = TtsSettings.get((Context) this);
				TtsBookState state = TtsBookState.getInstance((Context) this);
				// With auto-stop on, the timer end is now plus sleepMinutes in milliseconds; e.g.
				// 15 minutes adds 900000. Otherwise the end is cleared to null.
				state.timerEnd = settings.autoStop.get() ? Long.valueOf(
						System.currentTimeMillis() + (settings.sleepMinutes.get() * 60000L)) : null;
				this.player = (BaseTtsPlayer) new AudioRequestPlayer((Context) this, audioRequest);
			} else {
				TextModel engine = TtsEngineLookup.find((Context) this);
				this.player = (engine != null)
						? (BaseTtsPlayer) new TtsPlaybackService((Context) this, engine)
						: (BaseTtsPlayer) new TtsPlayer((Context) this);
			}

			TtsBookState.getInstance((Context) this).readState = TtsBookState.TtsReadState.does_not_read;

			this.player.setListener(this);
			broadcastStatus();
		}

		if (this.player != null && intent != null &&
				"android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
			Parcelable param = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");

			if (param instanceof KeyEvent) {
				KeyEvent ev = (KeyEvent) param;
				// Only the first key-down is acted on, so a held button does not fire repeatedly.
				// Play (126) toggles only when paused, pause (127) only pauses, and play/pause
				// (85) toggles. Other keys go to the media session's own handling.
				if (ev.getAction() == 0 && ev.getRepeatCount() == 0) {
					switch (ev.getKeyCode()) {
						case 126:
						case 127:
						case 85:
						case 86:
						case 87:
						case 88:
							switch (ev.getKeyCode()) {
								case 85:
									this.player.togglePlayPause();
									break;
								case 126:
									if (!this.player.playing) {
										this.player.togglePlayPause();
									}
									break;
								case 127:
									this.player.pausePlayback();
									break;
								case 86:
									this.player.stopPlayback();
									break;
								case 87:
									this.player.skipToNext();
									break;
								case 88:
									this.player.skipToPrevious();
									break;
							}
							break;
						default:
							Log.d("MediaButtonReceiver", "using default handler for keycode: " + ev.getKeyCode());
							MediaButtonReceiver.handleIntent(this.player.getMediaSession(), intent);
							break;
					}
				}
			}
		}
		if (!this.stopped) {
			startForegroundNotification(this.player);
		}

		// Returns 2 (not sticky) when stopped or serving an audio request, so the system does not
		// recreate the service for those cases; otherwise returns 1 (sticky).
		return (this.stopped || this.player instanceof AudioRequestPlayer) ? 2 : 1;
	}

	@Override
	public void onStateChanged() {
		startForegroundNotification(this.player);
		broadcastStatus();
	}

	@Override
	public void onPause2() {
		releaseWakeLock();
	}

	@Override
	public void onPlay2() {
		acquireWakeLock();
	}

	/**
	 * The stopped guard makes this run once, and stopSelf follows the final finishing broadcast.
	 */
	@Override
	public void onStop2() {
		if (this.stopped)
			return;
		releaseWakeLock();
		stopForeground(true);
		this.stopped = true;
		broadcastStatus();
		stopSelf();
	}

	private void acquireWakeLock() {
		synchronized (this.lock) {
			if (this.wakeLock == null) {
				this.wakeLock = ((PowerManager) getSystemService("power"))
						.newWakeLock(1, "FBReader:TTSWakeLock");
				this.wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		synchronized (this.lock) {
			if (this.wakeLock != null) {
				this.wakeLock.release();
				this.wakeLock = null;
			}
		}
	}

	/**
	 * A stopped service reports finishing first. Otherwise it reports the player's own status, or
	 * initializing when there is no player yet.
	 */
	private Bundle buildStatusBundle() {
		if (this.stopped) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("keyStatus", TtsState.finishing);
			return bundle;
		}
		if (this.player != null) {
			return this.player.buildStatusBundle();
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("keyStatus", TtsState.initializing);
		return bundle;
	}

	private void broadcastStatus() {
		Intent intent = BroadcastAction.READ_ALOUD_ON_UPDATE.newIntent((Context) this);
		intent.putExtras(buildStatusBundle());
		sendBroadcast(intent);
	}

	private void startForegroundNotification(BaseTtsPlayer player) {
		// Failures to post the notification are caught and ignored, and the service carries on.
		try {
			if (player == null) {
				startForeground(101, TtsNotifications.buildPlaybackNotification((Context) this, null, null, false));
			} else {
				startForeground(101, TtsNotifications.buildPlaybackNotification((Context) this, player.getBook(),
						player.getTitle(), player.playing));
			}
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Message what 0 sends no command but still triggers a status broadcast, so a client can ask
	 * for the current state. arg1 is passed to handleCommand as its argument.
	 */
	class ServiceHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			if (msg.what != 0 && getPlayer() != null) {
				getPlayer().handleCommand(msg.what, msg.arg1);
			}
			ReadAloudService.broadcastStatusUpdate((ReadAloudService) ReadAloudService.this);
		}
	}

	private static void broadcastStatusUpdate(ReadAloudService service) {
		service.broadcastStatus();
	}
}
