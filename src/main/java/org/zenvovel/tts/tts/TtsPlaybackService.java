/*
 * Reads a book's text model aloud with Android TextToSpeech, one paragraph at a time, as a
 * BaseTtsPlayer. reinitialize loads the book's voice, creates the engine and clamps the starting
 * paragraph. Speaking begins only once both onInit has succeeded (initialized) and the paragraph
 * setup has run (ready), whichever comes last. Each paragraph is split into TextChunks, and every
 * utterance id is a prefix plus a chunk index, so engine callbacks map back to chunks. onStart
 * records the reading position, and onDone queues the next chunk or moves on to the next paragraph
 * that has text. Engine callbacks and player commands both change the chunk and paragraph state
 * under lock.
 */
package org.zenvovel.tts.tts;

import tts.audio.AnimatorResIds;
import tts.audio.StringResIds;

import ttscommon.TextModel;
import settings.TtsSettings;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import toc.TocTree;

import java.util.List;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.text.TextDatabase.ParagraphElement;
import org.zenvovel.text.TextDatabase.TextElement;
import org.zenvovel.tts.BaseTtsPlayer;

import position.StoredPosition;
import position.TextPosition;

public class TtsPlaybackService extends BaseTtsPlayer implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	/**
	 * Utterance ids are this prefix followed by a chunk index; index -1 marks pauses that must not
	 * move the reading position.
	 */
	private static final String UTT_PREFIX = "FBReaderPremiumSourceTTS";

	private final ProgressListener progressListener;
	private final Object lock;
	private final TextModel model;

	/**
	 * Starts at -1 until updateParagraphIndex runs, and can reach paragraphCount, which means
	 * reading has passed the last paragraph.
	 */
	private int paragraphIndex;
	private int paragraphCount;
	/**
	 * Chunks of the current paragraph; the array is empty when nothing is loaded or no paragraph
	 * with text is left.
	 */
	private TextChunk[] chunks;
	private int chunkIndex;
	private volatile TextToSpeech tts;
	private volatile app.tts.TtsEngine voice;
	/**
	 * Character offset of the paragraph's last text element, used as the end of its last chunk;
	 * Integer.MAX_VALUE when unknown.
	 */
	private int chunkEnd = Integer.MAX_VALUE;
	private volatile boolean initialized;
	private volatile boolean ready;
	private volatile boolean initFailed;

	public TtsPlaybackService(Context context, TextModel model) {
		super(context);
		this.progressListener = new ProgressListener();
		this.lock = new Object();
		this.model = model;
		this.paragraphIndex = -1;
		this.chunks = new TextChunk[0];
		this.chunkIndex = 0;
		this.initialized = false;
		this.ready = false;
		this.initFailed = false;
		playStartSound(context);
	}

	private void releaseEngine() {
		// Resets the shared TtsBookState; each chunk step calls this before moving.
		TtsBookState.getInstance(context).reset();
	}

	private void reinitialize() {
		synchronized (lock) {
			initialized = false;
			ready = false;
			initFailed = false;
			// Any old engine is shut down first. If there is no book or the model is empty, tts
			// stays null and ready stays false, so nothing can start.
			if (tts != null) {
				try {
					tts.shutdown();
				} catch (Throwable ignored) {
				}
				tts = null;
			}

			final Book book = getBook();
			if (book != null && model.size() != 0) {
				final app.tts.TtsEngine voice = TtsHelper.loadVoiceForBook(context, book);
				final TtsBookState state = TtsBookState.getInstance(context);
				this.voice = voice instanceof app.tts.DefaultEngine ? state.resolveEngine(voice.locale) : voice;
				// The engine reports back through onInit on this object, which sets initialized.
				this.tts = this.voice.createTts(context, this);
				updateParagraphIndex();
			}
		}
	}

	private toc.TextModel getContents() {
		return model.getContents();
	}

	@Override
	protected Book getBook() {
		return model.getBook();
	}

	private void nextChunk() {
		synchronized (lock) {
			releaseEngine();
			// The step stays inside the paragraph while chunks remain. Otherwise it moves to the
			// next paragraph's first chunk, and at paragraphCount it does nothing.
			if (chunkIndex < chunks.length - 1) {
				++chunkIndex;
				speakCurrentChunk();
			} else if (paragraphIndex < paragraphCount) {
				++paragraphIndex;
				loadChunks();
				chunkIndex = 0;
				speakCurrentChunk();
			}
		}
	}

	private void previousChunk() {
		synchronized (lock) {
			releaseEngine();
			if (chunkIndex > 0) {
				--chunkIndex;
				speakCurrentChunk();
			} else if (paragraphIndex > 0) {
				findPreviousParagraph();
				loadChunks();
				// If the earlier paragraph yields no chunks this becomes -1, which speakChunk
				// tolerates because it returns early for an empty array.
				chunkIndex = chunks.length - 1;
				speakCurrentChunk();
			}
		}
	}

	private void findPreviousParagraph() {
		chunks = new TextChunk[0];
		try {
			// Past the end, the index is clamped back to paragraphCount so the backward scan
			// starts from the last paragraph.
			if (paragraphIndex > paragraphCount) {
				paragraphIndex = paragraphCount;
			}

			// The scan stops at the nearest earlier paragraph with a text element other than a
			// single space; if none is found, paragraphIndex is left unchanged.
			for (int i = paragraphIndex - 1; i >= 0; --i) {
				final List<ParagraphElement> textElements = model.getParagraph(i);
				for (ParagraphElement element : textElements) {
					if (element instanceof TextElement && !" ".equals(((TextElement) element).text)) {
						paragraphIndex = i;
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void speakCurrentChunk() {
		speakChunk(chunkIndex);
	}

	private void speakChunk(int chunk) {
		// Nothing is spoken here; the span of the chunk is recorded as the reading position in the
		// library and in TtsBookState.
		synchronized (lock) {
			if (chunks.length == 0) {
				releaseEngine();
				return;
			}
			// The index is clamped into range, so with 3 chunks an index of -1 becomes 0 and an
			// index of 7 becomes 2.
			chunk = (chunk < 0) ? 0 : (chunk >= chunks.length ? chunks.length - 1 : chunk);
			// With offsets 0, 12 and 30, chunk 1 spans 12..29, and chunk 2 ends at chunkEnd.
			int end = chunk < chunks.length - 1 ? chunks[chunk + 1].offset - 1 : chunkEnd;
			final TextPosition chunkPosition = (chunk <= 0)
				? new TextPosition(paragraphIndex, 0, 0)
				: new TextPosition(paragraphIndex, chunks[chunk].offset, 0);
			final TextPosition chunkEndPosition = new TextPosition(paragraphIndex, end, 0);
			final AbstractBook book = getBook();
			if (book != null) {
				LibraryClient.getInstance(context).storePosition(book.getId(), new StoredPosition(
					chunkPosition,
					null,
					System.currentTimeMillis()
				));
			}
			TtsBookState.getInstance(context).savePosition(
				chunkPosition,
				chunkEndPosition,
				TtsSettings.getInstance(context).rememberPosition.get(),
				chunkPosition.getCharIndex() == 0 && chunkPosition.getElementIndex() == 0
			);
		}
	}

	private static void playStartSound(Context context) {
		// Null from create means the sound could not be loaded; otherwise the player frees itself
		// when it finishes.
		final MediaPlayer player = MediaPlayer.create(context, AnimatorResIds.animatorId);
		if (player != null) {
			player.setOnCompletionListener(mp -> mp.release());
			player.start();
		}
	}

	private void startSpeaking() {
		final TtsSettings settings;

		synchronized (lock) {
			// Returns unless both the engine callback and the paragraph setup have completed.
			if (!initialized || !ready) return;
			settings = TtsSettings.getInstance(context);
			tts.setOnUtteranceProgressListener(progressListener);
			tts.setSpeechRate((float) Math.pow(2.0, (settings.rate.get() - 100.0) / 75.0));
			tts.setPitch(1.0f * (settings.pitch.get() + 25) / 100);
			voice.configureSpeech(tts);
		}

		// This call takes the lock again, which a Java monitor allows, then re-splits the
		// paragraph and records the position.
		syncChunkIndex();
		notifyStateChanged();
	}

	private void onMarker(String information) {
		synchronized (lock) {
			// Runs when an utterance starts and records its chunk's position; silences queued with
			// index -1 are skipped.
			if (playing && information != null && information.startsWith(UTT_PREFIX)) {
				int index = Integer.parseInt(information.substring(UTT_PREFIX.length()));
				if (index >= 0) {
					speakChunk(index);
				}
			}
		}
	}

	private static int findLastOffset(List<ParagraphElement> elements) {
		// Returns the number of the last TextElement, or Integer.MAX_VALUE if the paragraph has
		// none.
		int offset = Integer.MAX_VALUE;
		for (ParagraphElement element : elements) {
			if (element instanceof TextElement) {
				offset = ((TextElement) element).number;
			}
		}
		return offset;
	}

	private int playSilence(long durationInMs, int index) {
		// The silence is queued behind pending speech, and its id carries the index so that its
		// completion is handled like a chunk's.
		return tts.playSilentUtterance(durationInMs, TextToSpeech.QUEUE_ADD, UTT_PREFIX + index);
	}

	private void loadChunks() {
		synchronized (lock) {
			// Without an engine, chunk and paragraph state are left untouched.
			if (tts == null) return;
			chunkEnd = Integer.MAX_VALUE;
			List<ParagraphElement> elements = null;
			boolean loaded = false;
			chunkIndex = 0;
			chunks = new TextChunk[0];
			// Paragraphs with no text, or whose only text elements are single spaces, are skipped
			// by advancing paragraphIndex. If none has text, the loop ends at paragraphCount with
			// an empty chunk array.
			for (; paragraphIndex < paragraphCount; ++paragraphIndex) {
				elements = model.getParagraph(paragraphIndex);
				for (ParagraphElement element : elements) {
					if (element instanceof TextElement) {
						if (!" ".equals(((TextElement)element).text)) {
							loaded = true;
							break;
						}
					}
				}
				if (loaded) {
					break;
				}
			}
			if (loaded && paragraphIndex < paragraphCount) {
				chunkEnd = findLastOffset(elements);
				// The splitter is given the engine, so chunking is redone whenever the paragraph
				// is reloaded.
				chunks = new SentenceSplitter(context).split(elements, tts);
			}
			notifyStateChanged();
		}
	}

	@Override
	protected Bundle buildStatusBundle() {
		final Book book = getBook();
		// Error states take precedence over playback details; playback fields are added only once
		// the engine and paragraph are ready.
		if (book == null) {
			return buildErrorBundle(StringResIds.noBook, true);
		}
		if (initFailed) {
			return buildErrorBundle(StringResIds.ttsInitError, false);
		}
		final Bundle answer = super.buildStatusBundle();
		answer.putString("keyBook", org.zenvovel.book.BookSerializer.serialize(book));
		if (isReady()) {
			if (voice != null) {
				answer.putString("keyVoice", voice.toString());
				answer.putString("keyLanguage", new TtsHelper.LocaleInfo(voice.locale).displayName);
			}
			answer.putInt("keyPara", paragraphIndex);
			answer.putInt("keyParaNum", paragraphCount);
			answer.putString("keyChapter", getTitle());
		}
		return answer;
	}

	@Override
	protected String getTitle() {
		final toc.TextModel contents = getContents();
		if (contents == null) {
			return null;
		}
		// The chapter title is the table-of-contents entry for the current paragraph, or null when
		// there is none.
		final TocTree entry = contents.getElement(paragraphIndex);
		return (entry != null) ? entry.title : null;
	}

	@Override
	protected void skipToNext() {
		if (!isReady()) return;
		synchronized (lock) {
			// Pausing stops the engine and drops queued utterances; starting again queues from the
			// new chunk.
			final boolean wasPlaying = tts.isSpeaking();
			if (wasPlaying) {
				pausePlayback();
			}
			nextChunk();
			if (wasPlaying) {
				startPlayback();
			}
		}
	}

	@Override
	protected void skipToPrevious() {
		if (!isReady()) return;
		synchronized (lock) {
			// Being past the last paragraph counts as playing, so stepping back from the end
			// resumes reading.
			final boolean wasPlaying = tts.isSpeaking() || paragraphIndex >= paragraphCount;
			if (wasPlaying) {
				pausePlayback();
			}
			previousChunk();
			if (wasPlaying) {
				startPlayback();
			}
		}
	}

	private void restartPlayback() {
		synchronized (lock) {
			focusState.setSuspended(false);
			reinitialize();
		}
	}

	@Override
	protected void handleCommand(int code, int param) {
		switch (code) {
			// Code 101 rebuilds the engine; codes 102 and 103 store a new rate or pitch and
			// resume; any other code goes to the base player.
			case 101:
				restartPlayback();
				return;
			case 102:
				if (!isReady()) return;
				setRate(param);
				resumePlayback();
				return;
			case 103:
				if (!isReady()) return;
				setPitch(param);
				resumePlayback();
				return;
		}
		super.handleCommand(code, param);
	}

	private void updateParagraphIndex() {
		paragraphCount = model.size();
		// The model's index is clamped to the valid paragraphs, so 500 with 120 paragraphs becomes
		// 119, and a negative index becomes 0.
		paragraphIndex = Math.max(0, Math.min(model.getParagraphIndex(), paragraphCount - 1));
		if (!ready) {
			ready = true;
			// isReady also requires initialized, so if onInit has not arrived yet, speaking starts
			// from onInit instead.
			if (isReady()) {
				startSpeaking();
			}
		}
	}

	private void setPitch(int pitch) {
		TtsSettings.getInstance(context).pitch.set(pitch);
		if (tts != null) {
			tts.setPitch((pitch + 25.0f) / 100);
		}
	}

	private void setRate(int rate) {
		TtsSettings.getInstance(context).rate.set(rate);
		if (tts != null) {
			tts.setSpeechRate((float) Math.pow(2.0, (rate - 100.0) / 75.0));
		}
	}

	@Override
	protected void setListener(PlayerListener listener) {
		super.setListener(listener);
		// Attaching a listener rebuilds the engine and restarts initialization.
		reinitialize();
	}

	@Override
	protected boolean isReady() {
		synchronized (lock) {
			return initialized && ready;
		}
	}

	@Override
	protected void prepareForPlayback() {
		syncChunkIndex();
	}

	/**
	 * Finds the correct indices of {@link #chunkIndex} and {@link #paragraphIndex} for continue playback
	 */
	private void syncChunkIndex() {
		// If the old offset was 15 and the new split gives offsets 0, 10 and 20, chunk 1 is chosen
		// because the next chunk starts after 15; with no current chunk the method returns before
		// reloading.
		synchronized (lock) {
			if (chunkIndex >= chunks.length) {
				return;
			}
			final int chunkOffset = chunks[chunkIndex].offset;
			loadChunks();
			for (int i = 0; i < chunks.length; ++i) {
				if (
					i == chunks.length - 1 ||
					chunks[i].offset == chunkOffset ||
					chunks[i + 1].offset > chunkOffset
				) {
					chunkIndex = i;
					break;
				}
			}
			speakCurrentChunk();
		}
	}

	private int speakText(String text, int index) {
		// Text made only of non-word characters, such as "—", is treated as empty.
		if (text.matches("\\W+")) text = "";
		text = text.trim();
		final int len = text.length();
		// When the voice reports its language quirk, a period right after a letter is dropped, so
		// "Hello." is sent as "Hello".
		if (len >= 2 && text.charAt(len - 1) == '.' && Character.isLetter(text.charAt(len - 2)) && voice.hasLanguageQuirk()) {
			text = text.substring(0, len - 1);
		}
		if (text.length() > 0) {
			final int result = tts.speak(text, TextToSpeech.QUEUE_ADD, null, UTT_PREFIX + index);
			// If the engine rejects the utterance, playback pauses; otherwise the configured pause
			// after a chunk is queued with index -1.
			if (result != TextToSpeech.SUCCESS) {
				pausePlayback();
			} else {
				final TtsSettings settings = TtsSettings.getInstance(context);
				final int delay = settings.delayAfterChunk.get();
				if (delay > 0) {
					playSilence(delay, -1);
				}
			}
			return result;
		} else {
			// An empty chunk is replaced by 50 ms of silence that carries its index, so its
			// completion still advances reading.
			return playSilence(50, index);
		}
	}

	@Override
	public void onInit(int status) {
		// A failure sets initFailed, which buildStatusBundle reports; a repeated success is
		// ignored once initialized is set.
		if (status != TextToSpeech.SUCCESS) {
			initFailed = true;
			initialized = false;
			notifyStateChanged();
		} else if (!initialized) {
			initialized = true;
			if (isReady()) {
				startSpeaking();
			}
		}
	}

	@Override
	public void onUtteranceCompleted(String information) {
		synchronized (lock) {
			if (playing && information != null && information.startsWith(UTT_PREFIX)) {
				final int index = Integer.parseInt(information.substring(UTT_PREFIX.length()));
				if (index < 0) {
					return;
				}
				final TtsBookState state = TtsBookState.getInstance(context);
				// Once timerEnd is past or less than a second away, it is cleared and playback
				// pauses instead of advancing.
				if (state.timerEnd != null && state.timerEnd < System.currentTimeMillis() + 1000) {
					state.timerEnd = null;
					pausePlayback();
					return;
				}
				// The finished chunk's index is compared against the array, and chunkIndex now
				// points at the chunk already queued ahead.
				++chunkIndex;
				final TtsSettings settings = TtsSettings.getInstance(context);
				if (index == chunks.length - 1) {
					final int paragraphDelay = settings.delayAfterParagraph.get();
					if (paragraphDelay > 0) {
						playSilence(paragraphDelay, -1);
					}
					// loadChunks skips blank paragraphs and resets chunkIndex to 0. Reaching the
					// end pauses playback; otherwise the new paragraph's first chunk is queued.
					while (true) {
						++paragraphIndex;
						loadChunks();
						if (paragraphIndex >= paragraphCount) {
							pausePlayback();
							return;
						}
						if (chunks.length == 0) {
							continue;
						}
						if (chunkIndex < chunks.length) {
							speakText(chunks[chunkIndex].text, chunkIndex);
						}
						break;
					}
				}
				speakCurrentChunk();
				// Unless both lookAhead and preload are set, one chunk after the current one is
				// kept queued, so there is no gap between sentences.
				if (settings.lookAhead.get() && settings.preload.get()) {
					pausePlayback();
				} else if (chunkIndex < chunks.length - 1) {
					speakText(chunks[chunkIndex + 1].text, chunkIndex + 1);
				}
			}
			notifyStateChanged();
		}
	}

	@Override
	protected void onPlaybackStarted() {
		synchronized (lock) {
			// A reload is tried when no chunk is current; if there is still none, playback ends up
			// paused instead of starting.
			if (chunkIndex >= chunks.length) {
				loadChunks();
			}
			if (chunkIndex >= chunks.length) {
				playing = false;
				onPlaybackPaused();
				return;
			}
			final TtsSettings settings = TtsSettings.getInstance(context);
			speakCurrentChunk();
			// The current chunk is queued first, followed by its successor under the same
			// lookAhead and preload rule as onUtteranceCompleted.
			speakText(chunks[chunkIndex].text, chunkIndex);
			if (!settings.lookAhead.get() || !settings.preload.get()) {
				if (chunkIndex < chunks.length - 1) {
					speakText(chunks[chunkIndex + 1].text, chunkIndex + 1);
				}
			}
		}
	}

	@Override
	protected void onPlaybackPaused() {
		synchronized (lock) {
			if (tts != null) {
				try {
					// stop drops every queued utterance but keeps the engine for a later resume.
					tts.stop();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	@Override
	protected void onPlaybackStopped() {
		// Stopping clears any sleep timer, shuts down the engine and closes the model, so starting
		// again needs reinitialize.
		TtsBookState.getInstance(context).timerEnd = null;
		releaseEngine();
		synchronized (lock) {
			initialized = false;
			ready = false;
			if (tts != null) {
				try {
					tts.shutdown();
				} catch (Throwable ignored) {
				}
				tts = null;
			}

			model.close();

			ttscommon.TtsEngineLookup.releaseAll();
		}
	}

	private class ProgressListener extends UtteranceProgressListener {
		@Override
		public void onDone(String utteranceId) {
			// The caller's Binder identity is cleared while the callback runs and restored
			// afterwards, even if the handler throws.
			final long token = Binder.clearCallingIdentity();
			try {
				onUtteranceCompleted(utteranceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public void onError(String utteranceId) {
		}

		@Override
		public void onStart(String utteranceId) {
			// Start events take the same path, with identity cleared, into onMarker.
			final long token = Binder.clearCallingIdentity();
			try {
				TtsPlaybackService.this.onMarker(utteranceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}
	}
}
