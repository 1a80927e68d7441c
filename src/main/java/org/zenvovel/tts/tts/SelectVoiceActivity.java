/*
 * Shows a preference screen where the user picks the text-to-speech language and voice for one
 * book, sets speech rate and pitch, plays a sample sentence and can open the system speech
 * settings. The activity reads the book from the "keyBook" intent extra and hosts the nested
 * Fragment, which waits for TtsBookState to become available before building its preferences on
 * the UI thread. The fragment's myVoice is the shared state. A language change re-resolves it, the
 * voice list is rebuilt from the engines for its locale, and the sample is spoken with it. Every
 * language or voice change is saved for the book.
 */
package org.zenvovel.tts.tts;

import tts.audio.LayoutResIds;
import tts.audio.StringResIds;
import tts.audio.StyleResIds;

import settings.TtsSettings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Book;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.md.MdViewIds;
import org.zenvovel.md.MdLayoutIds;
import org.zenvovel.md.ThemedDrawables;
import org.zenvovel.tts.R$drawable;

public class SelectVoiceActivity extends BaseActivity {
	private Book myBook;

	@Override
	protected int layoutId() {
		return MdLayoutIds.fragmentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the extra is missing or does not deserialize, the activity closes before any title or
		// fragment is set up, so the fragment can rely on myBook being set.
		myBook = BookSerializer.deserialize(getIntent().getStringExtra("keyBook"));
		if (myBook == null) {
			finish();
			return;
		}

		// The subtitle is set only when an action bar exists, because getSupportActionBar may
		// return null.
		setTitle(this.getText(StringResIds.selectVoiceTitle).toString());
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(myBook.getTitle());
		}

		getSupportFragmentManager().beginTransaction()
			.replace(
				MdViewIds.fragmentContainer,
				new Fragment()
			)
			.commit();
	}

	public static final class Fragment extends PreferenceFragmentCompat {
		/**
		 * Maps a language code to a sample sentence; requestSample looks entries up here before
		 * asking the speech engine for one.
		 */
		private HashMap myTexts;
		/**
		 * The voice currently chosen for the book, first set in setupPreferences. Its toString is
		 * the entry value in the voice list, and the low 16 bits of that string's hash serve as
		 * the sample request code.
		 */
		private app.tts.TtsEngine myVoice;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			final SelectVoiceActivity baseActivity = (SelectVoiceActivity) requireActivity();
			myTexts = TtsHelper.loadStringMap(baseActivity, LayoutResIds.layoutId);
			final TtsBookState state = TtsBookState.getInstance(baseActivity);
			// The preference objects are built on the UI thread via runOnUiThread, and nothing is
			// built if the activity has no book.
			state.whenAvailable(() -> {
				final Book book = getBook(baseActivity);
				if (book != null) {
					baseActivity.runOnUiThread(() -> setupPreferences(baseActivity, book));
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The request code is recomputed from the current myVoice, so a result for a voice
			// that has since changed is ignored; masking with 0xffff keeps the code within
			// 0..65535, the same mask used in requestSample.
			if (requestCode != (myVoice.toString().hashCode() & 0xffff) || data == null) {
				return;
			}
			synchronized (this) {
				final String sampleText = data.getStringExtra("sampleText");
				if (sampleText != null) {
					findPreference("tts:voice:sample").setSummary(sampleText);
				}
			}
		}

		private void setupPreferences(SelectVoiceActivity baseActivity, Book book) {
			addPreferencesFromResource(StyleResIds.styleId);

			{
				final app.tts.TtsEngine voice = TtsHelper.loadVoiceForBook(baseActivity, book);
				final TtsBookState state = TtsBookState.getInstance(baseActivity);
				// A DefaultEngine is replaced by the concrete engine that TtsBookState resolves
				// for its locale, the same way the playback service does it.
				myVoice = (voice instanceof app.tts.DefaultEngine) ? state.resolveEngine(voice.locale) : voice;
				final ListPreference languagePreference = (ListPreference) findPreference("tts:voice:language");
				final ListPreference voicePreference = (ListPreference) findPreference("tts:voice:voice");
				// One runnable refills the voice list both at setup and after a language change.
				final Runnable updateList = () -> updateVoiceList(state, voicePreference);
				{
					// Both arrays are filled in the same keySet iteration, so codes[i] and
					// names[i] always describe the same locale.
					final CharSequence[] codes = new CharSequence[state.localeMap.size()];
					final CharSequence[] names = new CharSequence[state.localeMap.size()];
					int index = 0;
					for (TtsHelper.LocaleInfo locale : (Set<TtsHelper.LocaleInfo>) state.localeMap.keySet()) {
						codes[index] = locale.languageCode;
						names[index++] = locale.displayName;
					}
					languagePreference.setEntryValues(codes);
					languagePreference.setEntries(names);
				}
				// The summary shows the display name of the selected code, or an empty string when
				// the stored value is not among the entries.
				languagePreference.setSummaryProvider(preference -> {
					final int index = languagePreference.findIndexOfValue(languagePreference.getValue());
					return index >= 0 ? languagePreference.getEntries()[index] : "";
				});
				languagePreference.setOnPreferenceChangeListener((preference, newValue) -> onLanguageChanged(state, baseActivity, updateList, preference, newValue));
				// Setting the value in code does not run the change listener, so this only
				// preselects the voice's language without saving anything.
				languagePreference.setValue(new TtsHelper.LocaleInfo(myVoice.locale).languageCode);

				voicePreference.setSummaryProvider(preference -> voicePreference.getValue());
				voicePreference.setOnPreferenceChangeListener((preference, newValue) -> onVoiceChanged(state, baseActivity, preference, newValue));

				updateList.run();
			}

			{
				final Preference samplePreference = findPreference("tts:voice:sample");
				samplePreference.setOnPreferenceClickListener(preference -> onSampleClicked(baseActivity, preference));
				samplePreference.setIcon(ThemedDrawables.getTintedDrawable(baseActivity, R$drawable.tts_play_sample, android.R.attr.textColorSecondary));
				// The sample shown first matches the book's current voice language.
				requestSample(myVoice.locale.getLanguage());
			}

			{
				final TtsSettings settings = TtsSettings.getInstance(baseActivity);
				{
					final SeekBarPreference preference = (SeekBarPreference) findPreference("tts:voice:rate");
					preference.setValue(settings.rate.get());
					// Rate 100 gives 2^0 = 1.0, 175 gives 2^1 = 2.0 and 25 gives 0.5, so every 75
					// steps doubles or halves the speed.
					preference.setSummary(String.format("%.1f", 1.0 * Math.pow(2.0, (settings.rate.get() - 100.0) / 75.0)));
					preference.setOnPreferenceChangeListener((p, newValue) -> {
						final int rate = (Integer) newValue;
						settings.rate.set(rate);
						p.setSummary(String.format("%.1f", 1.0 * Math.pow(2.0, (rate - 100.0) / 75.0)));
						return true;
					});
				}
				{
					final SeekBarPreference preference = (SeekBarPreference) findPreference("tts:voice:pitch");
					preference.setValue(settings.pitch.get());
					// Pitch 75 shows (75 + 25) / 100 = 1.0 and 175 shows 2.0; the same formula
					// feeds setPitch in speakSample.
					preference.setSummary(String.format("%.1f", 1.0f * (settings.pitch.get() + 25) / 100));
					preference.setOnPreferenceChangeListener((p, newValue) -> {
						final int pitch = (Integer) newValue;
						settings.pitch.set(pitch);
						p.setSummary(String.format("%.1f", 1.0f * (pitch + 25) / 100));
						return true;
					});
				}
			}

			findPreference("tts:voice:system").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					TtsHelper.openTtsSettings(baseActivity);
					return true;
				}
			});
		}

		private void updateVoiceList(TtsBookState state, ListPreference voicePreference) {
			// Only engines for myVoice's locale are listed; entries and values are the same
			// strings, and the current voice is then selected by its toString.
			final java.util.List<app.tts.TtsEngine> list = state.enginesFor(new TtsHelper.LocaleInfo(myVoice.locale));
			final String[] voices = new String[list.size()];
			int index = 0;
			for (app.tts.TtsEngine voice : list) {
				voices[index++] = voice.toString();
			}
			voicePreference.setEntryValues(voices);
			voicePreference.setEntries(voices);
			voicePreference.setValue(myVoice.toString());
		}

		private boolean onLanguageChanged(TtsBookState state, SelectVoiceActivity baseActivity, Runnable updateList, Preference preference, Object newValue) {
			// Returning false rejects the change. Picking the language already in use changes
			// nothing and saves nothing.
			if (!(newValue instanceof String)) return false;
			final String language = (String) newValue;
			if (language.equals(new TtsHelper.LocaleInfo(myVoice.locale).languageCode)) return false;
			// The locale is built from the language code alone, so resolveEngine chooses the
			// engine for that language.
			myVoice = state.resolveEngine(new Locale(language));
			requestSample(language);
			saveVoiceSettings(baseActivity);
			updateList.run();
			return true;
		}

		private boolean onVoiceChanged(TtsBookState state, SelectVoiceActivity baseActivity, Preference preference, Object newValue) {
			// If no engine's string matches the new value, myVoice stays as it was, but the
			// settings are still saved and the change is accepted.
			for (app.tts.TtsEngine voice : (List<app.tts.TtsEngine>) state.enginesFor(new TtsHelper.LocaleInfo(myVoice.locale))) {
				if (voice.toString().equals(newValue)) {
					myVoice = voice;
					break;
				}
			}
			saveVoiceSettings(baseActivity);
			return true;
		}

		private boolean onSampleClicked(SelectVoiceActivity baseActivity, Preference preference) {
			// The summary holds the sample text, from myTexts or from the engine's reply in
			// onActivityResult.
			final CharSequence text = preference.getSummary();
			if (text != null) {
				final String sample = text.toString();
				speakSample(baseActivity, myVoice, sample);
			}
			return true;
		}

		private void requestSample(String lang) {
			final String sample = (String) myTexts.get(lang);
			if (sample != null) {
				findPreference("tts:voice:sample").setSummary(sample);
			} else {
				final Locale locale = myVoice.locale;
				final Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
				intent.putExtra("language", locale.getLanguage());
				intent.putExtra("country", locale.getCountry());
				intent.putExtra("variant", locale.getVariant());
				intent.setPackage(myVoice.packageName);
				try {
					startActivityForResult(intent, myVoice.toString().hashCode() & 0xFFFF);
				} catch (ActivityNotFoundException e) {
				}
			}
		}

		private void speakSample(SelectVoiceActivity activity, app.tts.TtsEngine voice, String text) {
			final TtsBookState state = TtsBookState.getInstance(activity);
			// Each sample gets its own TextToSpeech from TtsBookState; null means the engine could
			// not be created, and the user sees an error toast.
			final TextToSpeech tts = state.createSpeech(voice);
			if (tts == null) {
				Toast.makeText(activity, StringResIds.ttsInitError, Toast.LENGTH_LONG).show();
			} else {
				voice.configureSpeech(tts);
				final TtsSettings settings = TtsSettings.getInstance(activity);
				// Rate and pitch use the same formulas as the preference summaries and the
				// playback service, so the sample sounds like real playback; QUEUE_FLUSH cuts off
				// a sample still playing.
				tts.setSpeechRate((float) Math.pow(2.0, (settings.rate.get() - 100.0) / 75.0));
				tts.setPitch(1.0f * (settings.pitch.get() + 25) / 100);
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}

		private void saveVoiceSettings(SelectVoiceActivity baseActivity) {
			// The book comes from the hosting activity, which is how the settings stay tied to the
			// book being read.
			TtsHelper.saveVoiceForBook(baseActivity, getBook(baseActivity), myVoice);
		}
	}

	/**
	 * Static accessor that lets the fragment's callbacks read the activity's book.
	 */
	static Book getBook(SelectVoiceActivity activity) {
		return activity.myBook;
	}
}
