package org.zenvovel.tts.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import app.tts.DefaultEngine;
import app.tts.TtsEngine;
import position.TextPosition;
import settings.TtsSettings;

/**
 * The read-aloud state shared by the reader, the panel, the voice screen and the playback
 * service, one per process: whether reading is on, the messenger of the bound service, the
 * sleep-timer end, the reader view that shows the spoken range, and the installed speech engines
 * with the voices they offer per locale (found once, on the first whenAvailable).
 */
public final class TtsBookState {
	public enum TtsReadState {
		off,
		read,
		does_not_read
	}

	/**
	 * The reader view that shows what is being read.
	 */
	public interface Listener {
		/**
		 * Shows the range; highlighted when centered is set, and the page moves to it when
		 * forced or when it is not on the page.
		 */
		void scrollToRange(TextPosition rangeStart, TextPosition rangeEnd, boolean centered, boolean forced);

		/**
		 * Reading has ended: the highlighted range goes away.
		 */
		void onScrollEnd();
	}

	private static volatile TtsBookState ourInstance;

	public volatile TtsReadState readState = TtsReadState.off;
	public volatile Messenger messenger;
	/**
	 * Sleep-timer end in epoch ms; null when no timer runs.
	 */
	public volatile Long timerEnd;
	/**
	 * Voices per locale, ordered with the device language first; empty until the engines are
	 * found.
	 */
	public final TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>> localeMap =
		new TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>>(new TtsHelper.LocaleComparator());

	private final Context myContext;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private volatile Listener myWidget;

	private final ArrayList<Runnable> myPending = new ArrayList<Runnable>();
	// pairs of an initialized TextToSpeech and its TextToSpeech.EngineInfo
	private final ArrayList<Pair> myEngines = new ArrayList<Pair>();
	private boolean mySearchStarted;
	private boolean myReady;
	private TextToSpeech myProbe;
	private int myWaiting;

	private TtsBookState(Context context) {
		myContext = context;
	}

	public static TtsBookState getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (TtsBookState.class) {
				if (ourInstance == null) {
					ourInstance = new TtsBookState(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * A reader that shows the spoken text also starts the engine search, so that its read-aloud
	 * action finds out (isAvailable) whether speech can be had.
	 */
	public void setWidget(Listener widget) {
		myWidget = widget;
		if (widget != null) {
			final boolean startSearch;
			synchronized (this) {
				startSearch = !mySearchStarted;
				mySearchStarted = true;
			}
			if (startSearch) {
				myHandler.post(this::startSearch);
			}
		}
	}

	/**
	 * Shows the range being spoken in the reader view, on the main thread.
	 */
	public void savePosition(final TextPosition start, final TextPosition end, final boolean centered, final boolean forced) {
		final Listener widget = myWidget;
		if (widget == null) {
			return;
		}
		myHandler.post(() -> widget.scrollToRange(start, end, centered, forced));
	}

	/**
	 * The spoken range is no longer shown: the reader view drops its highlight.
	 */
	public void reset() {
		final Listener widget = myWidget;
		if (widget != null) {
			myHandler.post(widget::onScrollEnd);
		}
	}

	/**
	 * True once the engines are found and at least one of them started.
	 */
	public synchronized boolean isAvailable() {
		return myReady && !myEngines.isEmpty();
	}

	/**
	 * Runs the callback (on any thread) once the engines are found, at once if they already are.
	 */
	public void whenAvailable(Runnable callback) {
		final boolean startSearch;
		synchronized (this) {
			if (myReady) {
				startSearch = false;
			} else {
				myPending.add(callback);
				startSearch = !mySearchStarted;
				mySearchStarted = true;
				callback = null;
			}
		}
		if (callback != null) {
			callback.run();
		} else if (startSearch) {
			myHandler.post(this::startSearch);
		}
	}

	private void startSearch() {
		try {
			myProbe = new TextToSpeech(myContext, this::onProbeInit);
		} catch (Throwable t) {
			finishSearch();
		}
	}

	private void onProbeInit(int status) {
		final TextToSpeech probe = myProbe;
		myProbe = null;
		if (probe == null || status != TextToSpeech.SUCCESS) {
			if (probe != null) {
				probe.shutdown();
			}
			finishSearch();
			return;
		}
		List<TextToSpeech.EngineInfo> infos;
		try {
			infos = probe.getEngines();
		} catch (Throwable t) {
			infos = null;
		}
		if (infos == null || infos.isEmpty()) {
			// No engine list: the default engine that just started is the only one.
			final TextToSpeech.EngineInfo info = new TextToSpeech.EngineInfo();
			info.name = probe.getDefaultEngine();
			info.label = info.name;
			synchronized (this) {
				myEngines.add(new Pair(probe, info));
			}
			finishSearch();
			return;
		}
		probe.shutdown();
		synchronized (this) {
			myWaiting = infos.size();
		}
		for (final TextToSpeech.EngineInfo info : infos) {
			final TextToSpeech[] holder = new TextToSpeech[1];
			final TextToSpeech.OnInitListener listener = engineStatus -> onEngineInit(holder, info, engineStatus);
			try {
				synchronized (holder) {
					holder[0] = new TextToSpeech(myContext, listener, info.name);
				}
			} catch (Throwable t) {
				onEngineInit(holder, info, TextToSpeech.ERROR);
			}
		}
	}

	private void onEngineInit(TextToSpeech[] holder, TextToSpeech.EngineInfo info, int status) {
		final TextToSpeech tts;
		synchronized (holder) {
			tts = holder[0];
		}
		final boolean last;
		synchronized (this) {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				myEngines.add(new Pair(tts, info));
			} else if (tts != null) {
				tts.shutdown();
			}
			last = --myWaiting == 0;
		}
		if (last) {
			finishSearch();
		}
	}

	private void finishSearch() {
		final ArrayList<Runnable> pending;
		synchronized (this) {
			localeMap.clear();
			if (!myEngines.isEmpty()) {
				localeMap.putAll(TtsEngine.buildVoiceMap(myContext, new ArrayList<Pair>(myEngines)));
			}
			myReady = true;
			pending = new ArrayList<Runnable>(myPending);
			myPending.clear();
		}
		for (Runnable r : pending) {
			r.run();
		}
	}

	/**
	 * The voices offered for a locale, best first; empty when there are none.
	 */
	public synchronized List<TtsEngine> enginesFor(TtsHelper.LocaleInfo locale) {
		final ArrayList<TtsEngine> list = localeMap.get(locale);
		return list != null ? new ArrayList<TtsEngine>(list) : Collections.<TtsEngine>emptyList();
	}

	/**
	 * The voice to use for a locale: the one stored as its default if it is still offered, else
	 * the offered voice closest to the locale, else the system default engine for it.
	 */
	public TtsEngine resolveEngine(Locale locale) {
		final List<TtsEngine> offered = enginesFor(new TtsHelper.LocaleInfo(locale));
		final TtsEngine stored = TtsEngine.parse(TtsSettings.getInstance(myContext).forLocale(locale).get());
		TtsEngine best = null;
		int bestScore = -1;
		for (TtsEngine engine : offered) {
			final int score = stored != null ? stored.matchScore(engine) : new DefaultEngine(locale).matchScore(engine);
			if (score > bestScore) {
				best = engine;
				bestScore = score;
			}
		}
		if (best != null) {
			return best;
		}
		return stored != null ? stored : new DefaultEngine(locale);
	}

	/**
	 * A started engine of the voice's package set up for the voice, or null when that engine was
	 * not found or is not ready.
	 */
	public TextToSpeech createSpeech(TtsEngine voice) {
		TextToSpeech speech = null;
		synchronized (this) {
			for (Pair pair : myEngines) {
				final TextToSpeech.EngineInfo info = (TextToSpeech.EngineInfo) pair.second;
				if (voice.packageName == null || voice.packageName.equals(info.name)) {
					speech = (TextToSpeech) pair.first;
					break;
				}
			}
		}
		if (speech != null) {
			voice.configureSpeech(speech);
		}
		return speech;
	}
}
