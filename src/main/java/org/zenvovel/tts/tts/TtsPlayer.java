/*
 * Reads a book aloud sentence by sentence with an Android TextToSpeech engine. Text comes from
 * TextDatabase one paragraph at a time. loadSentences splits a paragraph with SentenceSplitter and
 * maps each sentence to a TextPosition. Playback is ready only after two events, in either order:
 * onInit reports engine success and loadBookState restores the saved paragraph. Whichever happens
 * second calls onEngineReady, which applies rate and pitch and resyncs. While playing, one
 * sentence is spoken and the next is queued. Each utterance completion advances sentenceIndex or
 * paragraphIndex, queues the following sentence and saves the reading position. All of this state
 * is guarded by lock.
 */
package org.zenvovel.tts.tts;

import app.position.BookModel;
import position.StoredPosition;
import app.position.BookmarkRequests;
import app.position.PositionJson;

import position.TextPosition;

import toc.TextModel;

import tts.audio.AnimatorResIds;
import tts.audio.StringResIds;

import settings.TtsSettings;

import app.tts.DefaultEngine;
import app.tts.TtsEngine;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Iterator;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.format.BookException;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.text.TextDatabase;
import org.zenvovel.tts.BaseTtsPlayer;

public class TtsPlayer extends BaseTtsPlayer implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    private volatile Book currentBook;
    private BookModel positionTracker;
    private final TextDatabase textLoader;
    private volatile TextModel chapterIndex;
    private int paragraphIndex;
    private int paragraphCount;
    private volatile TextDatabase.BookText textModel;
    /**
     * Sentences of the current paragraph; sentencePositions holds the start position of each entry
     * at the same index.
     */
    private TextChunk[] sentences;
    private TextPosition[] sentencePositions;
    private int sentenceIndex;
    /**
     * Index of the sentence most recently handed to the engine, which can be one ahead of
     * sentenceIndex.
     */
    private int highlightedSentence;
    private volatile TtsEngine voiceData;
    private volatile TextToSpeech tts;
    private final SpeechListener progressListener = new SpeechListener();
    /**
     * Position just after the last character of the current paragraph's last text element; it is
     * the end of the paragraph's final sentence.
     */
    private TextPosition endPosition;
    private final Object lock;
    private volatile boolean initialized;
    private volatile boolean bookReady;
    private volatile boolean initFailed;

    private class SpeechListener extends UtteranceProgressListener {
        @Override
        public void onDone(String utteranceId) {
            // The completion callback comes from the engine. The caller's Binder identity is
            // cleared while the player handles it and is restored afterwards, even if handling
            // throws.
            long identityToken = Binder.clearCallingIdentity();
            try {
                TtsPlayer.this.onUtteranceCompleted(utteranceId);
            } finally {
                Binder.restoreCallingIdentity(identityToken);
            }
        }

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

    public TtsPlayer(Context context) {
        super(context);
        // Stays at -1 until loadBookState sets the restored paragraph.
        this.paragraphIndex = -1;
        this.sentences = new TextChunk[0];
        this.sentencePositions = new TextPosition[0];
        this.sentenceIndex = 0;
        this.highlightedSentence = -1;
        this.lock = new Object();
        this.initialized = false;
        this.bookReady = false;
        this.initFailed = false;
        this.textLoader = new TextDatabase(context);
        playStartSound(context);
    }

    private void resetPlaybackState() {
        TtsBookState.getInstance(context).reset();
    }

    /**
     * Shuts down any existing engine and resolves the voice for the current book. It then creates
     * a new engine with this object as its init listener, so onInit comes back later. If either
     * the book or its text is missing, tts stays null and both readiness flags stay false.
     */
    private void reinitialize() {
        synchronized (this.lock) {
            this.initialized = false;
            this.bookReady = false;
            this.initFailed = false;
            if (this.tts != null) {
                try {
                    this.tts.shutdown();
                } catch (Throwable t) {
                    // ignore
                }
                this.tts = null;
            }
            Book book = this.getBook();
            TextDatabase.BookText bookText = this.getTextModel();
            if (book != null && bookText != null) {
                TtsEngine engine = TtsHelper.loadVoiceForBook(this.context, book);
                // A DefaultEngine is replaced by the default engine kept for its locale.
                if (engine instanceof DefaultEngine) {
                    this.voiceData = TtsBookState.getInstance(this.context).resolveEngine(engine.locale);
                } else {
                    this.voiceData = engine;
                }
                this.tts = this.voiceData.createTts(this.context, this);
                this.loadBookState(book, bookText);
            }
        }
    }

    /**
     * Inside a paragraph this only moves forward one sentence. At the last sentence it moves to
     * the next paragraph, and loadSentences skips blank paragraphs and sets sentenceIndex back to
     * 0. Once paragraphIndex reaches paragraphCount, sentences are empty and speakCurrentSentence
     * only resets state.
     */
    private void nextSentence() {
        synchronized (this.lock) {
            resetPlaybackState();
            if (this.sentenceIndex < this.sentences.length - 1) {
                this.sentenceIndex++;
                speakCurrentSentence();
            } else if (this.paragraphIndex < this.paragraphCount) {
                this.paragraphIndex++;
                loadSentences();
                this.sentenceIndex = 0;
                speakCurrentSentence();
            }
        }
    }

    /**
     * Searches backward from the paragraph before the current one for a paragraph with a text
     * element other than a single space. Non-text elements fail the cast and are skipped. For
     * example, from paragraph 5, where 4 is blank and 3 has text, paragraphIndex becomes 3. If
     * nothing is found, the clamped index is kept.
     */
    private void moveToNonBlankParagraph() {
        this.sentences = new TextChunk[0];
        try {
            if (this.paragraphIndex > this.paragraphCount) {
                this.paragraphIndex = this.paragraphCount;
            }
            TextDatabase.BookText bookText = this.getTextModel();
            for (int i = this.paragraphIndex - 1; i >= 0; --i) {
                List list = bookText.readParagraph(i);
                Iterator iterator = list.iterator();
                boolean nonBlank = false;
                while (iterator.hasNext()) {
                    TextDatabase.ParagraphElement element = (TextDatabase.ParagraphElement)iterator.next();
                    try {
                        TextDatabase.TextElement textElement = (TextDatabase.TextElement)element;
                        if (!" ".equals(textElement.text)) {
                            nonBlank = true;
                            break;
                        }
                    } catch (ClassCastException ex) {
                        // ignore
                    }
                }
                if (nonBlank) {
                    this.paragraphIndex = i;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void previousSentence() {
        synchronized (this.lock) {
            resetPlaybackState();
            if (this.sentenceIndex > 0) {
                this.sentenceIndex--;
                this.speakCurrentSentence();
            } else if (this.paragraphIndex > 0) {
                this.moveToNonBlankParagraph();
                this.loadSentences();
                // Stepping back into a paragraph lands on its last sentence.
                this.sentenceIndex = this.sentences.length - 1;
                this.speakCurrentSentence();
            }
        }
    }

    /**
     * Speaks nothing itself: it records where the current sentence starts and ends. When the
     * position index can map the start, it also stores a bookmark in the library. It returns early
     * when the sentence and position arrays are empty or differ in length, or when either end
     * cannot be found.
     */
    private void speakCurrentSentence() {
        synchronized (this.lock) {
            TextPosition endPos;
            if (this.sentences.length == 0 || this.sentencePositions.length != this.sentences.length) {
                resetPlaybackState();
                return;
            }
            if (this.sentenceIndex >= this.sentences.length) {
                this.sentenceIndex = this.sentences.length - 1;
            }
            if (this.sentenceIndex < 0) {
                this.sentenceIndex = 0;
            }
            // The first sentence starts at the very start of the paragraph, so any leading
            // non-text elements are included.
            TextPosition startPos = (this.sentenceIndex == 0) ? new TextPosition(this.paragraphIndex, 0, 0) : this.sentencePositions[this.sentenceIndex];
            if (this.sentenceIndex < this.sentences.length - 1) {
                // The end is just before the next sentence's element. If the next sentence starts
                // at element 4, the end is (paragraph, 3, Integer.MAX_VALUE), the end of element
                // 3.
                endPos = positionBeforeEnd(this.sentencePositions[this.sentenceIndex + 1]);
            } else {
                endPos = this.endPosition;
            }
            if (startPos == null || endPos == null) {
                resetPlaybackState();
                return;
            }
            if (this.positionTracker != null) {
                BookmarkRequests.NavigationTarget target = new BookmarkRequests.NavigationTarget(null, startPos);
                app.position.TextPosition saved = this.positionTracker.positionIndex.positionAt(target);
                StoredPosition bookmark = saved != null ? new StoredPosition(startPos, PositionJson.toJson(saved), System.currentTimeMillis()) : null;
                if (bookmark != null) {
                    LibraryClient libraryClient = LibraryClient.getInstance(this.context);
                    libraryClient.storePositionWithData(this.getBook().getId(), bookmark);
                }
            }
            // The last flag tells the store whether the sentence begins its paragraph.
            TtsBookState.getInstance(this.context).savePosition(startPos, endPos, TtsSettings.getInstance(this.context).rememberPosition.get(), this.sentenceIndex == 0);
        }
    }

    private static void playStartSound(Context context) {
        MediaPlayer player = MediaPlayer.create(context, AnimatorResIds.animatorId);
        if (player != null) {
            // The player is released when the sound finishes; create returns null if the sound
            // cannot be loaded, and then nothing plays.
            player.setOnCompletionListener(mp -> mp.release());
            player.start();
        }
    }

    private TextDatabase.BookText getTextModel() {
        if (this.textModel == null) {
            this.textModel = this.textLoader.findModel(null);
        }
        return this.textModel;
    }

    /**
     * Returns unless both the engine and the book are ready. The listener, rate, pitch and voice
     * settings are applied to the engine under the lock before the position is resynced.
     */
    private void onEngineReady() {
        synchronized (this.lock) {
            if (!this.initialized || !this.bookReady) {
                return;
            }
            TtsSettings settings = TtsSettings.getInstance(this.context);
            this.tts.setOnUtteranceProgressListener(this.progressListener);
            // The rate doubles with every 75 steps above 100
            this.tts.setSpeechRate((float)Math.pow(2.0, ((double)settings.rate.get() - 100.0) / 75.0));
            // Pitch 75 gives 1.0, the engine's normal pitch.
            this.tts.setPitch((settings.pitch.get() + 25.0f) / 100.0f);
            this.voiceData.configureSpeech(this.tts);
        }
        this.syncToPosition();
        this.notifyStateChanged();
    }

    private TextPosition findLastTextPosition(List paragraphElements) {
        for (int i = paragraphElements.size() - 1; i >= 0; --i) {
            TextDatabase.ParagraphElement element = (TextDatabase.ParagraphElement)paragraphElements.get(i);
            if (element instanceof TextDatabase.TextElement) {
                // The character offset is the text length, which points after the last character.
                return new TextPosition(this.paragraphIndex, i, ((TextDatabase.TextElement)element).text.length());
            }
        }
        return null;
    }

    private int playSilence(final long durationMs, final int utteranceIndex) {
        // Queue mode 1 adds the silence after what is already queued. Index -1 is used for pauses,
        // and onUtteranceCompleted ignores negative indexes.
        return this.tts.playSilentUtterance(durationMs, 1, "FBReaderPremiumTTS" + utteranceIndex);
    }

    private static TextPosition positionBeforeEnd(TextPosition pos) {
        if (pos != null) {
            return new TextPosition(pos.getParagraphIndex(), pos.getElementIndex() - 1, Integer.MAX_VALUE);
        }
        return null;
    }

    /**
     * Moves forward from paragraphIndex to the first paragraph with a text element other than a
     * single space. It then splits that paragraph and computes positions. If no such paragraph
     * remains, the arrays stay empty, endPosition stays null and paragraphIndex ends at
     * paragraphCount.
     */
    private void loadSentences() {
        synchronized (this.lock) {
            if (this.tts == null) {
                return;
            }
            TextDatabase.BookText bookText = this.getTextModel();
            if (bookText == null) {
                return;
            }
            List paragraphElements = null;
            this.sentences = new TextChunk[0];
            this.sentencePositions = new TextPosition[0];
            this.endPosition = null;
            boolean hasContent = false;
            this.sentenceIndex = 0;
            while (this.paragraphIndex < this.paragraphCount) {
                paragraphElements = bookText.readParagraph(this.paragraphIndex);
                for (Object e : paragraphElements) {
                    if (e instanceof TextDatabase.TextElement) {
                        TextDatabase.TextElement te = (TextDatabase.TextElement)e;
                        if (!" ".equals(te.text)) { hasContent = true; break; }
                    }
                }
                if (hasContent) break;
                ++this.paragraphIndex;
            }
            if (hasContent && this.paragraphIndex < this.paragraphCount) {
                // The split is given the engine, so reloading after an engine change can produce
                // different sentences.
                this.sentences = new SentenceSplitter(this.context).split(paragraphElements, this.tts);
                this.sentencePositions = this.computeSentencePositions(paragraphElements, this.sentences);
                this.endPosition = this.findLastTextPosition(paragraphElements);
            }
            this.notifyStateChanged();
        }
    }

    private void stopAndRestart() {
        synchronized (this.lock) {
            this.focusState.setSuspended(false);
            this.reinitialize();
        }
    }

    /**
     * Each sentence is placed at the first text element whose number is at least the sentence's
     * offset. For element numbers 0, 10 and 25 and sentence offsets 0 and 12, sentence 0 maps to
     * element 0 and sentence 1 to element 2. Sentences past every element stay null.
     */
    private TextPosition[] computeSentencePositions(List paragraphElements, TextChunk[] sentences) {
        TextPosition[] positions = new TextPosition[sentences.length];
        int sentenceIdx = 0;
        for (int i = 0; i < paragraphElements.size() && sentenceIdx < sentences.length; ++i) {
            TextDatabase.ParagraphElement element = (TextDatabase.ParagraphElement)paragraphElements.get(i);
            if (element instanceof TextDatabase.TextElement) {
                final int textOffset = ((TextDatabase.TextElement)element).number;
                while (sentenceIdx < sentences.length && textOffset >= sentences[sentenceIdx].offset) {
                    positions[sentenceIdx] = new TextPosition(this.paragraphIndex, i, 0);
                    ++sentenceIdx;
                }
            }
        }
        return positions;
    }

    private void loadBookState(Book book, TextDatabase.BookText bookText) {
        try {
            // Without a position index, saved positions cannot be restored and reading starts at
            // paragraph 0.
            this.positionTracker = this.textLoader.readPositionIndex(book);
        } catch (BookException e) {
            this.positionTracker = null;
        }
        LibraryClient libraryClient = LibraryClient.getInstance(this.context);
        StoredPosition stored = libraryClient.getStoredPositionWithData(book.getId());
        BookmarkRequests.NavigationTarget target = null;
        if (this.positionTracker != null && stored != null) {
            // A stored JSON position is preferred; a plain stored position is used only when there
            // is no JSON.
            target = stored.positionJson != null
                ? this.positionTracker.positionIndex.targetAt(PositionJson.parse(stored.positionJson))
                : stored.position != null ? new BookmarkRequests.NavigationTarget(null, stored.position) : null;
        }
        this.paragraphIndex = (target != null) ? target.getIndex().paragraphIndex : 0;
        // A position saved without JSON gets it filled in now, so later restores can use the JSON
        // path.
        if (target != null && stored.positionJson == null) {
            app.position.TextPosition textPos = this.positionTracker.positionIndex.positionAt(target);
            if (textPos != null) {
                libraryClient.enrichPosition(book.getId(), stored, PositionJson.toJson(textPos));
            }
        }
        this.paragraphCount = bookText.size;
        // If the engine has already reported success, this call completes readiness.
        if (!this.bookReady) {
            this.bookReady = true;
            if (this.isReady()) {
                this.onEngineReady();
            }
        }
    }

    private void setPitch(int pitch) {
        TtsSettings.getInstance(this.context).pitch.set(pitch);
        if (this.tts != null) {
            this.tts.setPitch((pitch + 25.0f) / 100.0f);
        }
    }

    /**
     * The setting is saved even when no engine exists, so the next engine picks it up in
     * onEngineReady.
     */
    private void setSpeechRate(int rate) {
        TtsSettings.getInstance(this.context).rate.set(rate);
        if (this.tts != null) {
            this.tts.setSpeechRate((float)Math.pow(2.0, ((double)rate - 100.0) / 75.0));
        }
    }

    private int speakText(String text, int index) {
        // Text made only of non-word characters, such as "...", is treated as empty.
        if (text.matches("\\W+")) {
            text = "";
        }
        text = text.trim();
        // When the voice reports a quirk, a final period after a letter is dropped: "Dr. Smith."
        // becomes "Dr. Smith".
        if (text.length() >= 2
                && text.charAt(text.length() - 1) == '.'
                && Character.isLetter(text.charAt(text.length() - 2))
                && this.voiceData.hasLanguageQuirk()) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.length() > 0) {
            int result = this.speakQueued(text, index);
            if (result == TextToSpeech.SUCCESS) {
                TtsSettings settings = TtsSettings.getInstance(this.context);
                final int pause = settings.sentencePause.get();
                if (pause > 0) {
                    // The configured pause after each sentence is queued as a silence with index
                    // -1.
                    this.playSilence(pause, -1);
                }
            } else {
                // When the engine rejects the text, playback is paused instead of skipping ahead.
                this.pausePlayback();
            }
            return result;
        }
        // Empty text still queues a short silence under the sentence's index, so its completion
        // advances playback.
        return this.playSilence(50L, index);
    }

    private int speakQueued(String text, int index) {
        return this.tts.speak(text, 1, null, "FBReaderPremiumTTS" + index);
    }

    /**
     * Reloads the current paragraph, possibly re-split, and finds the sentence that held the old
     * sentence's offset. With new offsets 0, 40 and 90 and an old offset of 50, it picks index 1
     * because 90 > 50. It then saves that position. It does nothing when sentenceIndex is past the
     * end, for example when sentences are empty.
     */
    private void syncToPosition() {
        synchronized (this.lock) {
            if (this.sentenceIndex >= this.sentences.length) {
                return;
            }
            int targetOffset = this.sentences[this.sentenceIndex].offset;
            this.loadSentences();
            for (int i = 0; i < this.sentences.length; ++i) {
                if (i == this.sentences.length - 1 || this.sentences[i].offset == targetOffset || this.sentences[i + 1].offset > targetOffset) {
                    this.sentenceIndex = i;
                    break;
                }
            }
            this.speakCurrentSentence();
        }
    }

    private TextModel getChapterIndex() {
        if (this.chapterIndex == null) {
            this.chapterIndex = this.textLoader.loadToc();
        }
        return this.chapterIndex;
    }

    @Override
    protected Book getBook() {
        if (this.currentBook == null) {
            this.currentBook = this.textLoader.readBook();
        }
        return this.currentBook;
    }

    @Override
    protected String getTitle() {
        TextModel model = this.getChapterIndex();
        if (model == null) {
            return null;
        }
        TextDatabase.BookText bookText = this.getTextModel();
        if (bookText == null) {
            return null;
        }
        int idx = this.paragraphIndex;
        // Skips forward past paragraphs whose getLength equals that of the paragraph before, then
        // looks up the contents entry at that index.
        while (idx < this.paragraphCount) {
            if (bookText.getLength(idx) == bookText.getLength(idx - 1)) {
                ++idx;
            } else {
                break;
            }
        }
        final toc.TocTree element = model.getElement(idx);
        return (element != null) ? element.title : null;
    }

    @Override
    protected Bundle buildStatusBundle() {
        Book book = this.getBook();
        if (book == null) {
            // Error bundles come first: a missing book, then a failed engine start. Voice and
            // position details are added only once both readiness flags are set.
            return this.buildErrorBundle(StringResIds.noBookOpened, true);
        }
        if (this.initFailed) {
            return this.buildErrorBundle(StringResIds.ttsInitFailed, false);
        }
        Bundle bundle = super.buildStatusBundle();
        bundle.putString("keyBook", BookSerializer.serialize(book));
        if (this.isReady()) {
            TtsSettings.getInstance(this.context);
            if (this.voiceData != null) {
                bundle.putString("keyVoice", String.valueOf(this.voiceData));
                bundle.putString("keyLanguage", new TtsHelper.LocaleInfo(this.voiceData.locale).displayName);
            }
            bundle.putInt("keyPara", this.paragraphIndex);
            bundle.putInt("keyParaNum", this.paragraphCount);
            bundle.putString("keyChapter", this.getTitle());
        }
        return bundle;
    }

    @Override
    protected void skipToNext() {
        if (!this.isReady()) {
            return;
        }
        synchronized (this.lock) {
            // Speech is stopped before moving and restarted afterwards, so queued audio from the
            // old sentence is not played.
            final boolean wasPlaying = this.tts.isSpeaking();
            if (wasPlaying) {
                this.pausePlayback();
            }
            this.nextSentence();
            if (wasPlaying) {
                this.startPlayback();
            }
        }
    }

    @Override
    protected void skipToPrevious() {
        if (!this.isReady()) {
            return;
        }
        synchronized (this.lock) {
            // Being at or past the last paragraph also counts as playing, so stepping back from
            // the end starts speech again.
            final boolean wasPlaying = this.tts.isSpeaking() || this.paragraphIndex >= this.paragraphCount;
            if (wasPlaying) {
                this.pausePlayback();
            }
            this.previousSentence();
            if (wasPlaying) {
                this.startPlayback();
            }
        }
    }

    @Override
    protected void handleCommand(int command, int value) {
        switch (command) {
            // Command 103 sets the pitch, 102 sets the rate and 101 rebuilds the engine; other
            // commands go to the base class.
            case 103: {
                if (!this.isReady()) {
                    return;
                }
                this.setPitch(value);
                this.resumePlayback();
                break;
            }
            case 102: {
                if (!this.isReady()) {
                    return;
                }
                this.setSpeechRate(value);
                this.resumePlayback();
                break;
            }
            case 101: {
                this.stopAndRestart();
                break;
            }
            default: {
                super.handleCommand(command, value);
                break;
            }
        }
    }

    @Override
    protected void setListener(BaseTtsPlayer.PlayerListener listener) {
        super.setListener(listener);
        // Each new listener rebuilds the engine and reloads the book position.
        this.reinitialize();
    }

    @Override
    protected boolean isReady() {
        synchronized (this.lock) {
            return this.initialized && this.bookReady;
        }
    }

    @Override
    protected void prepareForPlayback() {
        this.syncToPosition();
    }

    @Override
    public void onInit(final int status) {
        // A failed start sets initFailed, which buildStatusBundle reports as an error.
        if (status != TextToSpeech.SUCCESS) {
            this.initFailed = true;
            this.initialized = false;
            this.notifyStateChanged();
            return;
        }
        // Only the first successful callback counts. Readiness continues here if the book was
        // loaded first.
        if (!this.initialized) {
            this.initialized = true;
            if (this.isReady()) {
                this.onEngineReady();
            }
        }
    }

    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        synchronized (this.lock) {
            // Only ids with the player's prefix are handled, and only while playing.
            if (this.playing && utteranceId != null && utteranceId.startsWith("FBReaderPremiumTTS")) {
                final int index = Integer.parseInt(utteranceId.substring("FBReaderPremiumTTS".length()));
                // Negative indexes mark queued pauses, which do not advance playback.
                if (index < 0) {
                    return;
                }
                final TtsBookState bookData = TtsBookState.getInstance(this.context);
                final Long silenceUntil = bookData.timerEnd;
                // The sleep timer stops playback once its end is less than a second away.
                if (silenceUntil != null && silenceUntil < System.currentTimeMillis() + 1000L) {
                    bookData.timerEnd = null;
                    this.pausePlayback();
                    return;
                }
                ++this.sentenceIndex;
                TtsSettings settings = TtsSettings.getInstance(this.context);
                // The finished utterance was the last sentence of its paragraph. After the
                // paragraph pause, paragraphs are loaded until one has sentences; at the end of
                // the book playback pauses. loadSentences sets sentenceIndex to 0, so sentence 0
                // of the new paragraph is queued.
                if (index == this.sentences.length - 1) {
                    final int pause = settings.paragraphPause.get();
                    if (pause > 0) {
                        this.playSilence(pause, -1);
                    }
                    TextChunk[] sentences;
                    do {
                        ++this.paragraphIndex;
                        this.loadSentences();
                        if (this.paragraphIndex >= this.paragraphCount) {
                            this.pausePlayback();
                            return;
                        }
                        sentences = this.sentences;
                    } while (sentences.length == 0);
                    if (this.sentenceIndex < sentences.length) {
                        this.speakText(sentences[this.sentenceIndex].text, this.sentenceIndex);
                        this.highlightedSentence = this.sentenceIndex;
                    }
                }
                this.speakCurrentSentence();
                // With both skip settings on, playback pauses after each sentence instead of
                // queueing the next one.
                if (settings.skipBlank.get() && settings.skipEmpty.get()) {
                    this.pausePlayback();
                } else if (this.sentenceIndex < this.sentences.length - 1) {
                    // Queue the following sentence while the current one is being spoken
                    final int next = this.sentenceIndex + 1;
                    this.highlightedSentence = next;
                    this.speakText(this.sentences[next].text, next);
                }
            }
            this.notifyStateChanged();
        }
    }

    @Override
    protected void onPlaybackStarted() {
        synchronized (this.lock) {
            // If sentenceIndex is past the end of the paragraph, it is reloaded first;
            // loadSentences also sets sentenceIndex to 0.
            if (this.sentenceIndex >= this.sentences.length) {
                this.loadSentences();
            }
            if (this.sentenceIndex < this.sentences.length) {
                TtsSettings settings = TtsSettings.getInstance(this.context);
                this.speakCurrentSentence();
                this.speakText(this.sentences[this.sentenceIndex].text, this.sentenceIndex);
                this.highlightedSentence = this.sentenceIndex;
                // A second sentence is queued at once so speech continues without a gap, unless
                // both skip settings are on.
                if ((!settings.skipBlank.get() || !settings.skipEmpty.get()) && this.highlightedSentence < this.sentences.length - 1) {
                    ++this.highlightedSentence;
                    this.speakText(this.sentences[this.highlightedSentence].text, this.highlightedSentence);
                }
            } else {
                // With nothing left to read, the playing flag is cleared and the engine stopped.
                this.playing = false;
                this.onPlaybackPaused();
            }
        }
    }

    @Override
    protected void onPlaybackPaused() {
        synchronized (this.lock) {
            if (this.tts != null) {
                try {
                    // stop drops both the current utterance and everything queued, including
                    // queued pauses.
                    this.tts.stop();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    @Override
    protected void onPlaybackStopped() {
        TtsBookState.getInstance(this.context).timerEnd = null;
        this.resetPlaybackState();
        synchronized (this.lock) {
            // Both flags are cleared and the engine is released, so reinitialize must run before
            // playback can start again.
            this.initialized = false;
            this.bookReady = false;
            if (this.tts != null) {
                try {
                    this.tts.shutdown();
                } catch (Throwable t) {
                    // ignore
                }
                this.tts = null;
            }
        }
    }
}
