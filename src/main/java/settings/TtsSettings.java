/*
 * Wraps ContentConfigStore settings in small typed holders: IntOption over clamped ints,
 * BoolOption, StringOption and EnumOption. Each holder forwards get and set to one underlying
 * setting. One lazily built instance holds the fixed options in group "TTS". Per-locale voice
 * options are made on demand in group "TTS:voices". Callers get the instance through getInstance
 * or get and then read or write the public fields.
 */
package settings;

import android.content.Context;

import java.util.Locale;

/**
 * The read-aloud options, one set per process: speech rate and pitch (the player turns a rate of
 * 100 and a pitch of 75 into normal speed and pitch), the pauses it inserts, how far it queues
 * ahead, the sleep timer, the panel that was left open, and the voice chosen per locale (stored as
 * the JSON text of an app.tts.TtsEngine).
 */
public final class TtsSettings {
	/**
	 * Volatile for the double-checked lock in getInstance, so a thread that sees a non-null value
	 * also sees all the final fields set.
	 */
	private static volatile TtsSettings ourInstance;

	public enum PanelMode {
		none,
		details,
		timer
	}

	public final IntOption rate;
	public final IntOption pitch;
	public final IntOption sentencePause;
	public final IntOption paragraphPause;
	public final IntOption delayAfterChunk;
	public final IntOption delayAfterParagraph;
	public final BoolOption skipBlank;
	public final BoolOption skipEmpty;
	public final BoolOption lookAhead;
	public final BoolOption preload;
	public final BoolOption rememberPosition;
	public final BoolOption pauseOnDisconnect;
	public final BoolOption autoStop;
	public final IntOption sleepMinutes;
	public final EnumOption<PanelMode> panelMode;

	private final ContentConfigStore myStore;

	private TtsSettings(Context context) {
		myStore = ContentConfigStore.getInstance(context);
		// Rate and pitch are created with bounds 0 and 400 and defaults 100 and 75. The four pause
		// and delay options use bounds 0 and 10000 with default 0.
		rate = new IntOption(myStore.newClampedIntSetting("TTS", "rate", 0, 400, 100));
		pitch = new IntOption(myStore.newClampedIntSetting("TTS", "pitch", 0, 400, 75));
		sentencePause = new IntOption(myStore.newClampedIntSetting("TTS", "sentencePause", 0, 10000, 0));
		paragraphPause = new IntOption(myStore.newClampedIntSetting("TTS", "paragraphPause", 0, 10000, 0));
		delayAfterChunk = new IntOption(myStore.newClampedIntSetting("TTS", "delayAfterChunk", 0, 10000, 0));
		delayAfterParagraph = new IntOption(myStore.newClampedIntSetting("TTS", "delayAfterParagraph", 0, 10000, 0));
		skipBlank = new BoolOption(myStore.newBooleanSetting("TTS", "skipBlank", false));
		skipEmpty = new BoolOption(myStore.newBooleanSetting("TTS", "skipEmpty", false));
		lookAhead = new BoolOption(myStore.newBooleanSetting("TTS", "lookAhead", true));
		preload = new BoolOption(myStore.newBooleanSetting("TTS", "preload", true));
		rememberPosition = new BoolOption(myStore.newBooleanSetting("TTS", "rememberPosition", true));
		pauseOnDisconnect = new BoolOption(myStore.newBooleanSetting("TTS", "pauseOnDisconnect", true));
		autoStop = new BoolOption(myStore.newBooleanSetting("TTS", "autoStop", false));
		// The only option with a lower bound of 1 rather than 0; the default is 15 and the upper
		// bound 999.
		sleepMinutes = new IntOption(myStore.newClampedIntSetting("TTS", "sleepMinutes", 1, 999, 15));
		panelMode = new EnumOption<PanelMode>(myStore.newEnumSetting("TTS", "panelMode", PanelMode.none));
	}

	public static TtsSettings getInstance(Context context) {
		if (ourInstance == null) {
			synchronized (TtsSettings.class) {
				if (ourInstance == null) {
					// Built from the application context, so the process-wide instance holds no
					// reference to the caller's activity.
					ourInstance = new TtsSettings(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	/**
	 * An alias of getInstance; both return the same instance.
	 */
	public static TtsSettings get(Context context) {
		return getInstance(context);
	}

	/**
	 * The voice stored as the default for books in this locale; empty text when none was chosen.
	 */
	public StringOption forLocale(Locale locale) {
		// Builds a new StringSetting on every call, keyed by Locale.toString(); for example,
		// Locale.US gives "en_US", so "en" and "en_US" are separate entries.
		return new StringOption(myStore.newStringSetting("TTS:voices", locale.toString(), ""));
	}

	/**
	 * The private constructor means only TtsSettings creates these holders; the other three
	 * holders follow the same pattern.
	 */
	public static final class IntOption {
		private final ClampedIntSetting mySetting;

		private IntOption(ClampedIntSetting setting) {
			mySetting = setting;
		}

		public int get() {
			return mySetting.getInt();
		}

		public void set(int value) {
			mySetting.setInt(value);
		}
	}

	public static final class BoolOption {
		private final BooleanSetting mySetting;

		private BoolOption(BooleanSetting setting) {
			mySetting = setting;
		}

		public boolean get() {
			return mySetting.isEnabled();
		}

		public void set(boolean value) {
			mySetting.setEnabled(value);
		}
	}

	public static final class StringOption {
		private final StringSetting mySetting;

		private StringOption(StringSetting setting) {
			mySetting = setting;
		}

		public String get() {
			return mySetting.getString();
		}

		public void set(String value) {
			// Null is stored as the empty string, the same value forLocale uses as its default
			// when no voice was chosen.
			mySetting.setString(value != null ? value : "");
		}
	}

	public static final class EnumOption<E extends Enum<E>> {
		private final EnumSetting mySetting;

		private EnumOption(EnumSetting setting) {
			mySetting = setting;
		}

		/**
		 * The cast is not checked at run time because E is erased; a wrong type would only fail
		 * where the caller uses the result as E.
		 */
		@SuppressWarnings("unchecked")
		public E get() {
			return (E) mySetting.getEnum();
		}

		public void set(E value) {
			mySetting.setEnum(value);
		}
	}
}
