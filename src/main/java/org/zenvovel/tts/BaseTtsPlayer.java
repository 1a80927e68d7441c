/*
 * Drives read-aloud playback for a subclass that supplies the book, title, readiness and the
 * actual output. Requests come from the media session callback, the audio-focus listener and
 * handleCommand codes. All of them pass through startPlayback, pausePlayback and stopPlayback,
 * which keep the playing flag, the session's playback state, the shared TtsBookState read state
 * and the subclass hooks in step before telling the listener. FocusState records whether playback
 * should come back after a focus loss or a suspend. stopPlayback is terminal: it releases the
 * session, and later start calls do nothing.
 */
package org.zenvovel.tts;

import tts.audio.AudioFocusRequestFactory;
import tts.audio.TtsState;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

import org.zenvovel.book.Book;
import org.zenvovel.tts.tts.TtsBookState;

public abstract class BaseTtsPlayer {
	protected final Context context;
	private final AudioManager audioManager;
	private final MediaSessionCompat mediaSession;
	/**
	 * Play maps to play and pause to pause, so system controls and the in-service key handling
	 * act the same way.
	 */
	private final MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			return super.onMediaButtonEvent(mediaButtonEvent);
		}

		@Override
		public void onPause() {
			pausePlayback();
		}

		@Override
		public void onPlay() {
			startPlayback();
		}

		@Override
		public void onSkipToNext() {
			skipToNext();
		}

		@Override
		public void onSkipToPrevious() {
			skipToPrevious();
		}

		@Override
		public void onStop() {
			stopPlayback();
		}
	};

	/**
	 * Builds and activates the media session once per player. It starts in state 2 (paused), so
	 * system controls offer play before anything has been spoken.
	 */
	protected BaseTtsPlayer(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService("audio");

		ComponentName mediaButtonReceiver = new ComponentName(context.getApplicationContext(), MediaButtonReceiver.class);
		this.mediaSession = new MediaSessionCompat(context.getApplicationContext(), "someFBTTSTag", mediaButtonReceiver,
				null);
		this.mediaSession.setCallback(this.mediaCallback);
		this.mediaSession.setFlags(3);

		Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
		mediaButtonIntent.setClass(context, MediaButtonReceiver.class);
		int flag = (Build.VERSION.SDK_INT >= 31) ? 67108864 : 0;
		PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, flag);
		this.mediaSession.setMediaButtonReceiver(mbrIntent);

		updatePlaybackState(2);
		this.mediaSession.setActive(true);
	}

	/**
	 * Tracks two independent interruptions, a transient focus loss and an explicit suspend, plus
	 * whether playback should restart once both have ended. pendingResume is captured only when
	 * the first interruption begins, so an overlapping second one cannot overwrite it with the
	 * already-paused playing=false. Example: while playing, a brief focus loss sets
	 * pendingResume=true and pauses, then a suspend keeps it true; resuming clears suspended, but
	 * shouldResume stays false until focus returns.
	 */
	public class FocusState {
		private boolean transientLoss = false;
		private boolean suspended = false;
		private boolean pendingResume = false;

		boolean isUninterrupted() {
			return (!this.transientLoss && !this.suspended);
		}

		void clearPendingResume() {
			this.pendingResume = false;
		}

		boolean shouldResume() {
			return (isUninterrupted() && this.pendingResume);
		}

		void reset() {
			this.transientLoss = false;
			this.suspended = false;
			this.pendingResume = false;
		}

		void setTransientLoss(boolean value) {
			if (value && isUninterrupted()) {
				this.pendingResume = BaseTtsPlayer.this.playing;
			}
			this.transientLoss = value;
		}

		protected FocusState() {
		}

		public void setSuspended(boolean value) {
			if (value && isUninterrupted()) {
				this.pendingResume = BaseTtsPlayer.this.playing;
			}
			this.suspended = value;
		}
	}

	protected final FocusState focusState = new FocusState();
	protected volatile boolean playing = false;
	private boolean released;
	private AudioFocusRequest focusRequest;
	/**
	 * Codes -3 and -2 are the platform's transient losses and arm an automatic resume. Code -1, a
	 * permanent loss, clears the transient flag and only pauses. Code 1, regained focus, restarts
	 * only if playback was running when the interruption began and no suspend is still active. Any
	 * other code is ignored.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
		switch (focusChange) {
			case -3:
			case -2:
				this.focusState.setTransientLoss(true);
				pausePlayback();
				break;
			case -1:
				this.focusState.setTransientLoss(false);
				pausePlayback();
				break;
			case 1:
				this.focusState.setTransientLoss(false);
				if (this.focusState.shouldResume()) {
					this.focusState.clearPendingResume();
					startPlayback();
				}
				break;
		}
	};

	public interface PlayerListener {
		void onStateChanged();

		void onPause2();

		void onPlay2();

		void onStop2();
	}

	private int requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= 26) {
			return requestAudioFocusApi26();
		}
		return requestAudioFocusLegacy();
	}

	/**
	 * The built request is kept in focusRequest because stopPlayback needs that same object to
	 * abandon focus on API 26 and later.
	 */
	private int requestAudioFocusApi26() {
		AudioAttributes attrs = (new AudioAttributes.Builder()).setUsage(1)
				.setContentType(1)
				.build();

		this.focusRequest = AudioFocusRequestFactory.createFocusRequestBuilder(1)
				.setAudioAttributes(attrs)
				.setOnAudioFocusChangeListener(this.focusChangeListener)
				.build();

		return this.audioManager.requestAudioFocus(this.focusRequest);
	}

	private int requestAudioFocusLegacy() {
		return this.audioManager.requestAudioFocus(this.focusChangeListener, 3, 1);
	}

	private void updatePlaybackState(int state) {
		PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();

		// State 3 is playing. Its mask 567 differs from 565 only by the value 2, so the pause
		// action is offered only while playing. Position is reported as unknown (-1) with speed 0.
		if (state == 3) {
			playbackStateBuilder.setActions(567L);
		} else {
			playbackStateBuilder.setActions(565L);
		}
		playbackStateBuilder.setState(state, -1L, 0.0F);
		this.mediaSession.setPlaybackState(playbackStateBuilder.build());
	}

	protected abstract Book getBook();

	protected abstract String getTitle();

	protected abstract void skipToNext();

	protected abstract void skipToPrevious();

	protected Bundle buildStatusBundle() {
		Bundle bundle = new Bundle();
		if (isReady()) {
			bundle.putSerializable("keyStatus", TtsState.ready);
			bundle.putBoolean("keyActive", this.playing);
		} else {
			bundle.putSerializable("keyStatus", TtsState.initializing);
		}
		return bundle;
	}

	protected Bundle buildErrorBundle(int code, boolean isFatal) {
		Bundle bundle = new Bundle();
		TtsState status = isFatal ? TtsState.fatal_error : TtsState.system_error;
		bundle.putSerializable("keyStatus", status);
		bundle.putInt("keyError", code);
		return bundle;
	}

	protected abstract boolean isReady();

	protected abstract void prepareForPlayback();

	protected abstract void onPlaybackStarted();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackStopped();

	MediaSessionCompat getMediaSession() {
		return this.mediaSession;
	}

	/**
	 * Codes arrive from the service's Messenger and from control broadcasts. Code 3 also resets
	 * FocusState, so a pending automatic resume is dropped and a user pause stays paused. Codes 7
	 * and 8 are the suspend and resume pair that do go through FocusState. Unknown codes do
	 * nothing, and argument is not read here.
	 */
	protected void handleCommand(int cmd, int argument) {
		switch (cmd) {
			case 1:
				skipToNext();
				break;
			case 2:
				skipToPrevious();
				break;
			case 3:
				this.focusState.reset();
				pausePlayback();
				break;
			case 4:
				startPlayback();
				break;
			case 5:
				togglePlayPause();
				break;
			case 6:
				stopPlayback();
				break;
			case 7:
				suspendPlayback();
				break;
			case 8:
				prepareForPlayback();
				resumePlayback();
				break;
		}
	}

	protected void assignListener(PlayerListener listener) {
		this.listener = listener;
	}

	protected void setListener(PlayerListener listener) {
		assignListener(listener);
	}

	private volatile PlayerListener listener;

	void suspendPlayback() {
		this.focusState.setSuspended(true);
		pausePlayback();
	}

	protected void resumePlayback() {
		this.focusState.setSuspended(false);
		if (this.focusState.shouldResume()) {
			this.focusState.clearPendingResume();
			startPlayback();
		}
	}

	protected void notifyStateChanged() {
		if (this.listener != null) {
			this.listener.onStateChanged();
		}
	}

	/**
	 * Returns early once released, while already playing, or before the subclass is ready. A fresh
	 * start forgets any earlier interruption. playing is set before the focus result is checked,
	 * and it is rolled back with read state does_not_read when the result is not 1 (granted). The
	 * listener gets onStateChanged either way.
	 */
	protected void startPlayback() {
		if (this.released || this.playing || !isReady())
			return;

		this.focusState.reset();
		int focusGain = requestAudioFocus();
		this.playing = true;

		TtsBookState.getInstance(this.context).readState = TtsBookState.TtsReadState.read;

		if (focusGain == 1) {
			updatePlaybackState(3);
			onPlaybackStarted();
			if (this.listener != null) {
				this.listener.onPlay2();
			}
		} else {
			this.playing = false;
			TtsBookState.getInstance(this.context).readState = TtsBookState.TtsReadState.does_not_read;
			Log.e("audiomanager", "cannot get focus");
		}
		notifyStateChanged();
	}

	/**
	 * Acts only when actually playing and ready, so repeated pauses from focus, noisy-audio and
	 * control paths reach the subclass and listener once.
	 */
	protected void pausePlayback() {
		if (!this.playing || !isReady())
			return;
		this.playing = false;
		TtsBookState.getInstance(this.context).readState = TtsBookState.TtsReadState.does_not_read;
		updatePlaybackState(2);
		onPlaybackPaused();
		if (this.listener != null) {
			this.listener.onPause2();
		}
		notifyStateChanged();
	}

	/**
	 * One-way shutdown. The pause runs first while released is still false, and then released
	 * blocks every later start. Focus is abandoned through the stored request on API 26 and later
	 * when one exists, otherwise through the listener. The read state ends as off, after the
	 * subclass and listener callbacks.
	 */
	void stopPlayback() {
		if (this.released)
			return;
		pausePlayback();
		this.released = true;
		if (Build.VERSION.SDK_INT >= 26 && this.focusRequest != null) {
			this.audioManager.abandonAudioFocusRequest(this.focusRequest);
		} else {
			this.audioManager.abandonAudioFocus(this.focusChangeListener);
		}
		this.mediaSession.release();
		onPlaybackStopped();
		if (this.listener != null) {
			this.listener.onStop2();
		}
		TtsBookState.getInstance(this.context).readState = TtsBookState.TtsReadState.off;
	}

	void togglePlayPause() {
		if (this.playing) {
			pausePlayback();
		} else {
			startPlayback();
		}
	}
}
