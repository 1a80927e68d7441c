/*
 * Builds one MediaPlayer at a time from the request's source list and reports changes through the
 * base player's notifyStateChanged. The constructor starts preparing the first source;
 * prepareAsync finishes in onPrepared, which applies the stored speed, while a player error moves
 * on to the next source and, if audio was playing, polls until that source is prepared and then
 * starts it. The base class's start, pause and stop hooks drive the player and the one-second tick
 * on the main-looper handler. Methods touching myPlayer and myPrepared hold the object's lock.
 */
package org.zenvovel.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import settings.ClampedIntSetting;
import tts.audio.PlaybackParamsFactory;
import tts.audio.StringResIds;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.tts.tts.TtsBookState;

/**
 * Plays the audio that a book embeds (its audio element's sources) in place of speech. The
 * request carries the book ("keyBook") and the source URIs ("keyAudioSources"); the first source
 * that the media player can prepare is played. Skipping moves 10 seconds, command 9 seeks to a
 * position in ms and command 10 sets the speed in percent (the audio speed preference). While it
 * plays, the state is sent every second, and the sleep timer (TtsBookState.timerEnd) pauses it.
 */
final class AudioRequestPlayer extends BaseTtsPlayer {
	private static final int SKIP_MS = 10000;

	private final Book myBook;
	private final ArrayList<String> mySources;
	private final ClampedIntSetting mySpeed;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final Runnable myTick = this::onTick;

	private int mySourceIndex;
	private MediaPlayer myPlayer;
	private TtsUriFile myDataSource;
	private volatile boolean myPrepared;
	private volatile boolean myFailed;

	AudioRequestPlayer(Context context, Bundle request) {
		super(context);
		myBook = BookSerializer.deserialize(request.getString("keyBook"));
		final ArrayList<String> sources = request.getStringArrayList("keyAudioSources");
		mySources = sources != null ? sources : new ArrayList<String>();
		mySpeed = TtsSpeed.getSpeedPreference(context);
		prepareNextSource();
	}

	/**
	 * Releases the current player and prepares the next source; when none is left, playback has
	 * failed.
	 */
	private synchronized void prepareNextSource() {
		releasePlayer();
		while (mySourceIndex < mySources.size()) {
			// The index is advanced before the attempt, so a source that fails is not retried by
			// this loop; a later call goes on from the next one, e.g. with three sources where the
			// first throws and the second prepares, the index ends at 2.
			final Uri uri = Uri.parse(mySources.get(mySourceIndex++));
			final MediaPlayer player = new MediaPlayer();
			try {
				player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build());
				player.setOnPreparedListener(this::onPrepared);
				player.setOnCompletionListener(p -> onCompletion());
				player.setOnErrorListener((p, what, extra) -> onError(what, extra));
				// Web URIs are passed as strings; any other scheme is opened through UriFile and
				// kept in myDataSource so that releasePlayer or the catch below can close it.
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					player.setDataSource(uri.toString());
				} else {
					myDataSource = new TtsUriFile(UriFile.createFileByUri(context, uri));
					player.setDataSource(myDataSource);
				}
				// myPlayer is set before prepareAsync so that onPrepared's identity check accepts
				// this player's callback.
				myPlayer = player;
				player.prepareAsync();
				return;
			} catch (Exception e) {
				Log.w("AudioRequestPlayer", "Cannot prepare audio source " + uri, e);
				// The failed player and its data source are released before the loop tries the
				// next source.
				player.release();
				closeDataSource();
			}
		}
		// Reached when no source is left to try; failures that happen after prepareAsync arrive
		// through onError instead.
		myFailed = true;
		notifyStateChanged();
	}

	private synchronized void onPrepared(MediaPlayer player) {
		// Drops a prepared callback from a player that has since been replaced or released.
		if (player != myPlayer) {
			return;
		}
		myPrepared = true;
		applySpeed(mySpeed.getInt());
		notifyStateChanged();
	}

	private synchronized boolean onError(int what, int extra) {
		Log.w("AudioRequestPlayer", "Media player error " + what + "/" + extra);
		final boolean wasPlaying = playing;
		myPrepared = false;
		prepareNextSource();
		if (wasPlaying && !myFailed) {
			// the next source starts once it is prepared
			myHandler.post(this::startWhenPrepared);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}

	private void startWhenPrepared() {
		if (myFailed) {
			return;
		}
		if (myPrepared) {
			startPlayback();
		} else {
			// Polls every 100 ms on the main handler; the polling stops once every source has
			// failed.
			myHandler.postDelayed(this::startWhenPrepared, 100);
		}
	}

	private void onCompletion() {
		// At the end the player is paused and rewound, so the next start plays from the beginning
		// instead of sitting at the end.
		pausePlayback();
		synchronized (this) {
			if (myPlayer != null && myPrepared) {
				myPlayer.seekTo(0);
			}
		}
		notifyStateChanged();
	}

	/**
	 * Once a second while playing: pauses when the sleep timer has run out, else sends the
	 * position.
	 */
	private void onTick() {
		if (!playing) {
			return;
		}
		final TtsBookState state = TtsBookState.getInstance(context);
		final Long timerEnd = state.timerEnd;
		// The timer counts as expired up to one second early because the tick runs once a second;
		// a timerEnd 500 ms away pauses now rather than after it has passed.
		if (timerEnd != null && timerEnd < System.currentTimeMillis() + 1000) {
			state.timerEnd = null;
			pausePlayback();
			return;
		}
		notifyStateChanged();
		// The tick reposts itself only while playing; onPlaybackPaused and onPlaybackStopped
		// remove it.
		myHandler.postDelayed(myTick, 1000);
	}

	private synchronized void applySpeed(int percents) {
		if (myPlayer == null || !myPrepared) {
			return;
		}
		final boolean wasPlaying = myPlayer.isPlaying();
		try {
			final PlaybackParams params = PlaybackParamsFactory.createPlaybackParams();
			myPlayer.setPlaybackParams(params.setSpeed(TtsSpeed.toPlaybackRate(percents)));
			// setPlaybackParams starts a paused player; it is paused again.
			if (!wasPlaying && myPlayer.isPlaying()) {
				myPlayer.pause();
			}
		} catch (RuntimeException e) {
			Log.w("AudioRequestPlayer", "Cannot set the speed", e);
		}
	}

	private synchronized void seekTo(int positionMs) {
		if (myPlayer != null && myPrepared) {
			// getDuration can be negative when the duration is unknown, so it is floored at 0 and
			// the target is kept within 0..duration; at 5000 ms, skipping back 10000 gives -5000,
			// which seeks to 0.
			final int duration = Math.max(0, myPlayer.getDuration());
			myPlayer.seekTo(Math.max(0, Math.min(duration, positionMs)));
		}
		notifyStateChanged();
	}

	private synchronized int currentPosition() {
		return myPlayer != null && myPrepared ? myPlayer.getCurrentPosition() : 0;
	}

	private synchronized void releasePlayer() {
		myPrepared = false;
		if (myPlayer != null) {
			myPlayer.release();
			myPlayer = null;
		}
		closeDataSource();
	}

	private void closeDataSource() {
		if (myDataSource != null) {
			try {
				myDataSource.close();
			} catch (Exception e) {
				// ignore
			}
			myDataSource = null;
		}
	}

	@Override
	protected Book getBook() {
		return myBook;
	}

	@Override
	protected String getTitle() {
		return myBook != null ? myBook.getTitle() : null;
	}

	@Override
	protected void skipToNext() {
		seekTo(currentPosition() + SKIP_MS);
	}

	@Override
	protected void skipToPrevious() {
		seekTo(currentPosition() - SKIP_MS);
	}

	@Override
	protected boolean isReady() {
		return myPrepared;
	}

	@Override
	protected void prepareForPlayback() {
		// Only a player released by onPlaybackStopped is prepared again, starting over from the
		// first source; after every source failed nothing is retried.
		if (!myPrepared && myPlayer == null && !myFailed) {
			mySourceIndex = 0;
			prepareNextSource();
		}
	}

	@Override
	protected synchronized void onPlaybackStarted() {
		if (myPlayer != null && myPrepared) {
			myPlayer.start();
			// Removing before posting keeps a single pending tick when playback is started
			// repeatedly.
			myHandler.removeCallbacks(myTick);
			myHandler.postDelayed(myTick, 1000);
		}
	}

	@Override
	protected synchronized void onPlaybackPaused() {
		myHandler.removeCallbacks(myTick);
		if (myPlayer != null && myPrepared && myPlayer.isPlaying()) {
			myPlayer.pause();
		}
	}

	@Override
	protected void onPlaybackStopped() {
		// Clears every pending tick and startWhenPrepared retry, and also cancels the sleep timer.
		myHandler.removeCallbacksAndMessages(null);
		TtsBookState.getInstance(context).timerEnd = null;
		releasePlayer();
	}

	@Override
	protected Bundle buildStatusBundle() {
		if (myBook == null) {
			return buildErrorBundle(StringResIds.noBook, true);
		}
		// The error bundle stands in for the whole status, so no position or duration is reported.
		if (myFailed) {
			return buildErrorBundle(StringResIds.audioError, true);
		}
		final Bundle bundle = super.buildStatusBundle();
		bundle.putBoolean("keyAudio", true);
		bundle.putString("keyBook", BookSerializer.serialize(myBook));
		bundle.putInt("keyAudioSpeed", mySpeed.getInt());
		synchronized (this) {
			// Duration and position read as 0 until a source is prepared.
			bundle.putInt("keyDuration", myPlayer != null && myPrepared ? Math.max(0, myPlayer.getDuration()) : 0);
		}
		bundle.putInt("keyPosition", currentPosition());
		return bundle;
	}

	@Override
	protected void handleCommand(int code, int param) {
		switch (code) {
			case 9:
				seekTo(param);
				return;
			case 10:
				mySpeed.setInt(param);
				applySpeed(mySpeed.getInt());
				notifyStateChanged();
				return;
		}
		// Codes other than 9 and 10 go to the base class.
		super.handleCommand(code, param);
	}
}
