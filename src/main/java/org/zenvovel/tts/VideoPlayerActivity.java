/*
 * Plays a list of video sources full screen in a SurfaceView. It tries each source in turn until
 * one prepares, and shows a closing dialog once none remain. Main-thread code owns the views and
 * the mirrored state (prepared, playing, position, duration), while every MediaPlayer call runs on
 * a dedicated HandlerThread through playbackHandler. Each attempt lives in a Playback object; the
 * volatile playback field names the current one, and posted tasks compare against it so work from
 * a released Playback is dropped. Lifecycle and surface callbacks meet in prepareIfReady, which
 * starts a new Playback only when the activity is resumed, the surface exists and none is running.
 */
package org.zenvovel.tts;

import tts.audio.StringResIds;

import media.MediaControls;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.md.MdStyleIds;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;
import org.zenvovel.theme.ThemeManager;
import org.zenvovel.tts.tts.TtsBookState;

/**
 * Serves as its own MediaController.MediaPlayerControl, answering the controller from main-thread
 * fields, and as the surface callback that starts and stops playback.
 */
public final class VideoPlayerActivity extends Activity
	implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

	/**
	 * Registered with requestAudioFocus in start and abandoned in onStop, so the same instance
	 * must be used for both calls.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener =
		focusChange -> onAudioFocusChanged(focusChange);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Hosts playbackHandler; started in onCreate and quit in onDestroy after the pending release
	 * task has run.
	 */
	private final HandlerThread handlerThread = new HandlerThread("EPUB video");

	/**
	 * Pauses when the system reports audio becoming noisy; registered in onStart and unregistered
	 * in onStop.
	 */
	private final BroadcastReceiver becomeNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};

	private FrameLayout frameLayout;
	private SurfaceView surfaceView;
	private ProgressBar progressBar;
	private MediaController controller;
	private AudioManager audioManager;
	private Handler playbackHandler;
	/**
	 * Source strings from the launching intent; onCreate finishes the activity when this is
	 * missing or empty, leaving playbackHandler null.
	 */
	private ArrayList<String> videoSources;

	/**
	 * Main-thread copy of the current Playback's readiness; gates toggleControls, seekTo, start
	 * and the buffer percentage.
	 */
	private boolean prepared;
	private boolean playing;
	/**
	 * Whether playback should begin as soon as a source is prepared; start sets it, while pause,
	 * completion and onStop clear it.
	 */
	private boolean autoPlay = true;
	/**
	 * Written on the main thread and read on the playback thread, hence volatile; null means no
	 * attempt is active.
	 */
	private volatile Playback playback;
	private int videoWidth;
	private int videoHeight;
	private boolean surfaceReady;
	private int duration;
	/**
	 * Milliseconds, refreshed every 250 ms by progressRunnable and used as the start offset of the
	 * next Playback.
	 */
	private int position;
	private boolean resumed;
	/**
	 * Playing state captured in onPause before pause clears it, so onSaveInstanceState can store
	 * it.
	 */
	private boolean wasPlaying;
	private AlertDialog dialog;

	/**
	 * One playback attempt bound to one surface. Its methods run on the playback thread unless
	 * they post to mainHandler, and each one checks isCurrentPlayer before touching shared state.
	 */
	private final class Playback {
		private final Surface surface;
		private final int startPosition;
		private MediaPlayer mediaPlayer;
		/**
		 * Index of the next source to try; advanced before each open, so a failure always moves on
		 * to the following source.
		 */
		private int sourceIndex;
		private boolean prepared;
		/**
		 * Holds the result of isSupportedFile for the current local source, or the verdict of
		 * onError; reported to finishPlayback once every source has failed.
		 */
		private boolean unsupportedCodec;

		/**
		 * Polls the player position on the playback thread and hands it to the main thread;
		 * release removes it, and it stops rescheduling itself once this attempt is no longer
		 * current or prepared.
		 */
		private final Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isCurrentPlayer() || !prepared) {
					return;
				}
				try {
					final int currentPosition = mediaPlayer.getCurrentPosition();
					mainHandler.post((Runnable) () -> {
						if (isCurrentPlayer()) {
							position = currentPosition;
						}
					});
				} catch (IllegalStateException ignored) {
				}
				playbackHandler.postDelayed(this, 250);
			}
		};

		Playback(Surface surface, int startPosition) {
			this.surface = surface;
			this.startPosition = startPosition;
		}

		private boolean isCurrentPlayer() {
			return playback == this;
		}

		void prepare() {
			// With every source used up, this attempt ends by posting finishPlayback with the last
			// codec verdict; release and the return below then stop it.
			if (isCurrentPlayer() && sourceIndex >= videoSources.size()) {
				boolean unsupported = unsupportedCodec;
				mainHandler.post(() -> finishPlayback(unsupported));
			}
			// Releases any previous player first, so at most one MediaPlayer per attempt is alive.
			release();
			if (!isCurrentPlayer() || sourceIndex >= videoSources.size()) {
				return;
			}
			unsupportedCodec = false;
			try {
				final Uri uri = Uri.parse(videoSources.get(sourceIndex++));
				final MediaPlayer player = new MediaPlayer();
				mediaPlayer = player;
				player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
					.build());
				player.setSurface(surface);
				player.setOnPreparedListener(p -> onPrepared(p));
				player.setOnCompletionListener(p -> onCompletion(p));
				player.setOnErrorListener((p, what, extra) -> onError(p, what, extra));
				// Network sources go straight to the player; everything else goes through the
				// local copy below.
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					player.setDataSource(uri.toString());
				} else {
					// Local sources are copied into an unlinked temporary file so the player gets a plain descriptor
					final UriFile source = UriFile.createFileByUri(VideoPlayerActivity.this, uri);
					// The file is unlinked right after opening; the open descriptor keeps its data
					// readable, and the finally block deletes it again in case unlinking was
					// skipped by an exception.
					File temp = File.createTempFile("epub-video-", ".tmp", getCacheDir());
					try (RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
						if (!temp.delete()) {
							throw new IOException("Cannot unlink video preparation file");
						}
						try (InputStream stream = source.openInputStream(
							"zip-entry".equals(source.scheme()) ? UriFile.ArchiveInfo.epubEntry : null
						)) {
							final byte[] buffer = new byte[65536];
							// The copy stops early when this attempt is replaced, so a long copy
							// does not delay a newer Playback.
							while (isCurrentPlayer()) {
								int count = stream.read(buffer);
								if (count <= 0) break;
								file.write(buffer, 0, count);
							}
						}
						if (!isCurrentPlayer()) {
							release();
							return;
						}
						// Gets true when no decoder accepts the first video track; only a later
						// error or exhaustion of sources reports it.
						unsupportedCodec = isSupportedFile(file.getFD(), file.length());
						player.setDataSource(file.getFD(), 0, file.length());
					} finally {
						temp.delete();
					}
				}
				// A newer attempt may have taken over during the blocking copy or open calls.
				if (!isCurrentPlayer()) {
					release();
					return;
				}
				player.prepareAsync();
			} catch (IOException | RuntimeException e) {
				unsupportedCodec = false;
				Log.w("EPUBVideo", "Cannot prepare video source", e);
				playbackHandler.post(this::prepare);
			}
		}

		void release() {
			playbackHandler.removeCallbacks(progressRunnable);
			prepared = false;
			final MediaPlayer player = mediaPlayer;
			if (player != null) {
				player.release();
				mediaPlayer = null;
			}
		}

		/**
		 * Ignores callbacks from a player this attempt has already replaced.
		 */
		private void onPrepared(MediaPlayer player) {
			if (!isCurrentPlayer() || mediaPlayer != player) {
				return;
			}
			prepared = true;
			final int videoDuration = player.getDuration();
			final int width = player.getVideoWidth();
			final int height = player.getVideoHeight();
			// Restores the saved position, for example after the surface was recreated or the
			// activity restored.
			if (startPosition > 0) {
				player.seekTo(startPosition);
			}
			// Main-thread state changes only after the duration and size are read here on the
			// playback thread.
			mainHandler.post(() -> {
				if (!isCurrentPlayer()) {
					return;
				}
				duration = videoDuration;
				videoWidth = width;
				videoHeight = height;
				resizeVideo();
				VideoPlayerActivity.this.prepared = true;
				progressBar.setVisibility(View.GONE);
				controller.setEnabled(true);
				if (autoPlay) {
					start();
				}
				// A timeout of 0 keeps the controls shown while paused; while playing they hide
				// after 3000 ms.
				controller.show(playing ? 3000 : 0);
			});
			// Starts the 250 ms position polling for this player.
			playbackHandler.post(progressRunnable);
		}

		private void onCompletion(MediaPlayer player) {
			mainHandler.post(() -> {
				if (!isCurrentPlayer()) {
					return;
				}
				playing = false;
				autoPlay = false;
				// Moves the reported position to the end so the controller's seek bar shows
				// completion.
				position = duration;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				controller.show(0);
			});
		}

		/**
		 * Returns true in every case, so the player treats the error as handled and does not also
		 * call onCompletion.
		 */
		private boolean onError(MediaPlayer player, int what, int extra) {
			if (!isCurrentPlayer() || mediaPlayer != player) {
				return true;
			}
			// Extra code -1010 marks the codec as unsupported; what 100 and the extra codes -1004,
			// -110 and -1007 clear the flag; other codes leave it as isSupportedFile set it.
			if (extra == -1010) {
				unsupportedCodec = true;
			} else if (what == 100
					|| extra == -1004
					|| extra == -110
					|| extra == -1007) {
				unsupportedCodec = false;
			}
			mainHandler.post(() -> {
				if (!isCurrentPlayer()) {
					return;
				}
				VideoPlayerActivity.this.prepared = false;
				playing = false;
				progressBar.setVisibility(View.VISIBLE);
				controller.setEnabled(false);
			});
			// Retrying is posted so it runs after this callback returns; onPlayerError skips it
			// when the player was already replaced.
			playbackHandler.post(() -> onPlayerError(player));
			return true;
		}

		private void onPlayerError(MediaPlayer player) {
			if (mediaPlayer == player) {
				prepare();
			}
		}

		/**
		 * Runs on the main thread once all sources have failed; the dialog it shows finishes the
		 * activity when dismissed.
		 */
		private void finishPlayback(boolean unsupportedCodec) {
			if (!isCurrentPlayer()) {
				return;
			}
			VideoPlayerActivity.this.prepared = false;
			playing = false;
			progressBar.setVisibility(View.GONE);
			controller.hide();
			showEndDialog(unsupportedCodec);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Fits the video inside the frame while keeping its aspect ratio. Example: frame 1080x1920 and
	 * video 1920x1080 give scale min(0.5625, 1.78) = 0.5625, so 1080x608 centred. It waits until
	 * both the video size and the frame width are known.
	 */
	private void resizeVideo() {
		if (videoWidth <= 0 || videoHeight <= 0 || frameLayout.getWidth() == 0) {
			return;
		}
		final float scale = Math.min(
			(float) frameLayout.getWidth() / videoWidth,
			(float) frameLayout.getHeight() / videoHeight);
		final int width = Math.max(1, Math.round(videoWidth * scale));
		final int height = Math.max(1, Math.round(videoHeight * scale));
		final FrameLayout.LayoutParams params =
			(FrameLayout.LayoutParams) surfaceView.getLayoutParams();
		// Skipping an unchanged size avoids a new layout pass, which would call onLayoutChange and
		// this method again.
		if (params.width == width && params.height == height) {
			return;
		}
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
			width, height, Gravity.CENTER));
	}

	// Returns true when no decoder on this device accepts the format of the first video track
	private static boolean isSupportedFile(FileDescriptor source, long length) {
		final MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(source, 0, length);
			// Only the first video track is checked, since the return after the codec loop ends
			// the track loop.
			for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
				final MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
				final String mime = trackFormat.getString(MediaFormat.KEY_MIME);
				if (mime == null || !mime.startsWith("video/")) {
					continue;
				}
				MediaFormat format = MediaFormat.createVideoFormat(
					mime,
					trackFormat.getInteger(MediaFormat.KEY_WIDTH),
					trackFormat.getInteger(MediaFormat.KEY_HEIGHT));
				// A profile from the container is used as is; for H.264 without one, the profile
				// is read from the codec data.
				if (trackFormat.containsKey(MediaFormat.KEY_PROFILE)) {
					format.setInteger(MediaFormat.KEY_PROFILE,
						trackFormat.getInteger(MediaFormat.KEY_PROFILE));
				} else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
					final ByteBuffer codecSpecificData =
						trackFormat.getByteBuffer("csd-0");
					// Expects the first codec data buffer to begin with a 4-byte start code
					// followed by a NAL header of type 7, the H.264 sequence parameter set, whose
					// next byte is profile_idc.
					if (codecSpecificData != null
							&& codecSpecificData.limit() >= 6
							&& codecSpecificData.get(0) == 0
							&& codecSpecificData.get(1) == 0
							&& codecSpecificData.get(2) == 0
							&& codecSpecificData.get(3) == 1
							&& (codecSpecificData.get(4) & 0x1f) == 7) {
						int profile = mapAvcProfile(codecSpecificData.get(5) & 0xff);
						if (profile != 0) {
							format.setInteger(MediaFormat.KEY_PROFILE, profile);
						}
					}
				}
				// Any decoder that accepts the format and either lists no profile levels, lists
				// the track's profile or has no profile to check returns false at once.
				for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
					if (codecInfo.isEncoder()
							|| !Arrays.asList(codecInfo.getSupportedTypes()).contains(mime)) {
						continue;
					}
					final MediaCodecInfo.CodecCapabilities capabilities =
						codecInfo.getCapabilitiesForType(mime);
					if (!capabilities.isFormatSupported(format)) {
						continue;
					}
					if (format.containsKey(MediaFormat.KEY_PROFILE)) {
						if (capabilities.profileLevels.length == 0) {
							return false;
						}
						for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
							if (profileLevel.profile == format.getInteger(MediaFormat.KEY_PROFILE)) {
								return false;
							}
						}
					} else {
						return false;
					}
				}
				return true;
			}
			// No video track at all counts as supported, and so does any failure to read the file.
			return false;
		} catch (IOException | RuntimeException ignored) {
			return false;
		} finally {
			extractor.release();
		}
	}

	/**
	 * Maps an H.264 profile_idc to the MediaCodecInfo constant; unknown values give 0, which the
	 * caller treats as no profile.
	 */
	private static int mapAvcProfile(int profileIdc) {
		switch (profileIdc) {
			case 66:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
			case 77:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
			case 88:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
			case 100:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
			case 110:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
			case 122:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
			case 244:
				return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
			default:
				return 0;
		}
	}

	/**
	 * Clears playback before anything else so every pending task of the old attempt sees it is no
	 * longer current; the release itself is posted so it runs after those tasks on the playback
	 * thread.
	 */
	private void releasePlayer() {
		final Playback current = playback;
		playback = null;
		prepared = false;
		playing = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (controller != null) {
			controller.setEnabled(false);
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (current != null) {
			playbackHandler.post(() -> current.release());
		}
	}

	private int dpToPx(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		videoSources = intent.getStringArrayListExtra("videoSources");
		if (videoSources == null || videoSources.isEmpty()) {
			finish();
			return;
		}
		// The saved playing state becomes autoPlay, so a restored activity resumes playing only if
		// it was playing when paused.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position");
			autoPlay = savedInstanceState.getBoolean("playing");
		}
		// Without the handler thread no lifecycle method touches the player; each checks
		// playbackHandler for null.
		handlerThread.start();
		playbackHandler = new Handler(handlerThread.getLooper());
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundColor(Color.BLACK);
		frameLayout.setFitsSystemWindows(true);

		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));

		progressBar = new ProgressBar(this);
		frameLayout.addView(progressBar, new FrameLayout.LayoutParams(
			dpToPx(48), dpToPx(48), Gravity.CENTER));

		ImageButton closeButton = new ImageButton(this);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setColorFilter(Color.WHITE);
		closeButton.setBackgroundColor(0x88000000);
		closeButton.setContentDescription(getString(StringResIds.closeVideoDescription));
		closeButton.setOnClickListener(view -> onCloseClick(view));
		frameLayout.addView(closeButton, new FrameLayout.LayoutParams(
			dpToPx(48), dpToPx(48), Gravity.TOP | Gravity.START));

		setContentView(frameLayout);

		controller = new MediaController(this);
		MediaControls.attachControls(controller);
		controller.setAnchorView(frameLayout);
		controller.setMediaPlayer(this);
		controller.setEnabled(false);
		surfaceView.setOnClickListener(view -> toggleControls(view));
		// The layout listener refits the video whenever the frame changes size, such as on
		// rotation.
		frameLayout.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(
			view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Any negative focus change, the loss kinds, pauses on the main thread.
	 */
	private void onAudioFocusChanged(int focusChange) {
		if (focusChange < 0) {
			mainHandler.post((Runnable) () -> pause());
		}
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		// Reports a full buffer once prepared and nothing before.
		return prepared ? 100 : 0;
	}

	@Override
	public int getCurrentPosition() {
		return position;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	private void onCloseClick(View view) {
		finish();
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	private void toggleControls(View view) {
		if (!prepared) {
			return;
		}
		if (controller.isShowing()) {
			controller.hide();
		} else {
			controller.show(playing ? 3000 : 0);
		}
	}

	private void onLayoutChange(View view, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		resizeVideo();
	}

	@Override
	protected void onDestroy() {
		if (playbackHandler != null) {
			releasePlayer();
			// Posted after the release task from releasePlayer, and quitSafely lets queued tasks
			// run, so the player is released before the thread stops.
			playbackHandler.post(() -> handlerThread.quitSafely());
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		wasPlaying = playing;
		resumed = false;
		if (playbackHandler != null) {
			controller.hide();
			pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		prepareIfReady();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", position);
		outState.putBoolean("playing", wasPlaying);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		resumed = true;
		if (playbackHandler == null) {
			return;
		}
		this.registerReceiver(becomeNoisyReceiver,
			new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
			4);
		prepareIfReady();
	}

	@Override
	protected void onStop() {
		resumed = false;
		// Clearing autoPlay makes the Playback created on return come back paused at the saved
		// position.
		autoPlay = false;
		if (playbackHandler != null) {
			unregisterReceiver(becomeNoisyReceiver);
			controller.hide();
			releasePlayer();
			audioManager.abandonAudioFocus(focusListener);
		}
		super.onStop();
	}

	@Override
	public void pause() {
		autoPlay = false;
		playing = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final Playback localPlayback = playback;
		if (localPlayback != null) {
			// The MediaPlayer call is posted to the playback thread; pausePlayback drops it if the
			// attempt was replaced or is not yet prepared.
			playbackHandler.post(() -> pausePlayback(localPlayback));
		}
	}

	private void pausePlayback(Playback localPlayback) {
		if (playback == localPlayback && localPlayback.prepared) {
			try {
				localPlayback.mediaPlayer.pause();
			} catch (IllegalStateException ignored) {
			}
		}
	}

	private void prepareIfReady() {
		// All four conditions must hold; each caller (onStart, onResume, surfaceCreated) supplies
		// one of them, and a running playback prevents a second attempt.
		if (!resumed || !surfaceReady || playback != null || playbackHandler == null) {
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		Playback localPlayback = new Playback(surfaceView.getHolder().getSurface(), position);
		playback = localPlayback;
		playbackHandler.post(() -> localPlayback.prepare());
	}

	@Override
	public void seekTo(int value) {
		final Playback localPlayback = playback;
		if (!prepared || localPlayback == null) {
			return;
		}
		// Clamps to the known duration: with duration 60000, 70000 becomes 60000 and -5 becomes 0.
		final int target = Math.max(0, Math.min(value, duration));
		position = target;
		playbackHandler.post(() -> seekPlayback(localPlayback, target));
	}

	private void seekPlayback(Playback localPlayback, int value) {
		if (playback == localPlayback && localPlayback.prepared) {
			localPlayback.mediaPlayer.seekTo(value);
		}
	}

	@Override
	public void start() {
		// Set even when not ready, so onPrepared starts playback later; start returns early also
		// when focus is refused, leaving playing false.
		autoPlay = true;
		final Playback localPlayback = playback;
		if (!prepared || localPlayback == null || !resumed) {
			return;
		}
		if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return;
		}
		// Sends a message with what 3 to the TTS service messenger, if one is bound, before video
		// playback begins.
		final Messenger messenger = TtsBookState.getInstance(this).messenger;
		if (messenger != null) {
			try {
				messenger.send(Message.obtain(null, 3));
			} catch (RemoteException ignored) {
			}
		}
		playing = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		playbackHandler.post(() -> startPlayback(localPlayback));
	}

	private void startPlayback(Playback localPlayback) {
		if (playback == localPlayback && localPlayback.prepared) {
			try {
				localPlayback.mediaPlayer.start();
			} catch (IllegalStateException ignored) {
				// A player in the wrong state is abandoned by preparing again, which moves to the
				// next source or ends playback.
				localPlayback.prepare();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		prepareIfReady();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The player must stop using the surface before it goes away; surfaceCreated may later
		// start a new attempt.
		releasePlayer();
	}

	private void onEndDialogOk(DialogInterface dialog, int which) {
		finish();
	}

	private void onEndDialogCancel(DialogInterface dialog) {
		finish();
	}

	private void onDialogShown(AlertDialog dialog, DialogInterface shownDialog) {
		ThemeButtons.styleDialogButton(this, dialog, 16);
	}

	private void showEndDialog(boolean unsupportedCodec) {
		// Shows at most one dialog and none while the activity is finishing or destroyed.
		if (dialog != null || isFinishing() || isDestroyed()) {
			return;
		}
		setTheme(MdStyleIds.dialogTheme);
		ThemeManager.applyThemeStyle(this);
		MaterialAlertDialogBuilder builder = new MonochromeDialogBuilder(this)
			.setTitle(unsupportedCodec ? getString(StringResIds.unsupportedVideoTitle) : null);
		int messageId = unsupportedCodec
			? StringResIds.unsupportedVideoMessage
			: StringResIds.videoErrorMessage;
		final AlertDialog endDialog = builder.setMessage(messageId)
			.setPositiveButton(StringResIds.videoDialogOk, (dialogInterface, which) -> onEndDialogOk(dialogInterface, which))
			.setOnCancelListener(dialogInterface -> onEndDialogCancel(dialogInterface))
			.create();
		endDialog.setOnShowListener(dialogInterface -> onDialogShown(endDialog, dialogInterface));
		dialog = endDialog;
		endDialog.show();
	}

}
