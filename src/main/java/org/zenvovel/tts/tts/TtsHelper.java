/*
 * Picks the locale, voice and system settings screen used for reading a book aloud. findLocale
 * turns a book's language code into a Locale, and loadVoiceForBook and saveVoiceForBook use that
 * locale to read and write voices in two places: a per-book library option and a per-locale
 * setting. LocaleInfo wraps a Locale for display and compares by three-letter code.
 * LocaleComparator sorts LocaleInfo items with the device's default language first.
 */
package org.zenvovel.tts.tts;

import settings.TtsSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import app.tts.DefaultEngine;
import app.tts.TtsEngine;

import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;

public abstract class TtsHelper {
    /**
     * Default region for a few language codes, so that a bare language such as "fr" becomes a full
     * locale with a country.
     */
    private static final HashMap languageRegionMap = new HashMap();

    static {
        TtsHelper.languageRegionMap.put("en", "US");
        TtsHelper.languageRegionMap.put("bn", "BD");
        TtsHelper.languageRegionMap.put("es", "ES");
        TtsHelper.languageRegionMap.put("fr", "FR");
        TtsHelper.languageRegionMap.put("zh", "CN");
    }

    /**
     * A null or "other" language falls back to the device locale. For example, "fr" on an en_US
     * device gives fr_FR from the map, and "de" gives a region-less Locale("de"). The
     * device-language check compares the code as given, but the map lookup lower-cases it first.
     */
    static Locale findLocale(String bookLanguage) {
        Locale locale = Locale.getDefault();
        if (bookLanguage == null || "other".equals(bookLanguage)) {
            return locale;
        }
        try {
            if (bookLanguage.equals(locale.getLanguage())) {
                return locale;
            }
            String region = (String)TtsHelper.languageRegionMap.get(bookLanguage.toLowerCase());
            if (region != null) {
                return new Locale(bookLanguage, region);
            }
            return new Locale(bookLanguage);
        } catch (Exception ex) {
            ex.printStackTrace();
            return locale;
        }
    }

    public static int checkLanguageAvailability(TextToSpeech tts, Locale locale) {
        try {
            // Any exception from the engine is reported as LANG_NOT_SUPPORTED rather than passed
            // to the caller.
            return tts.isLanguageAvailable(locale);
        } catch (Throwable t) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    /**
     * Priority order: the voice stored for the book, then the setting for the book's locale, then
     * a DefaultEngine for that locale.
     */
    static TtsEngine loadVoiceForBook(Context context, Book book) {
        // The per-book option is tried first; if it is missing or cannot be parsed, parse returns
        // null and the per-locale setting is used.
        String bookTtsData = LibraryClient.getInstance(context).getOption(book, "bookTTSData");
        TtsEngine parsed = TtsEngine.parse(bookTtsData);
        if (parsed != null) {
            return parsed;
        }
        Locale locale = findLocale(book.getLanguage());
        TtsEngine defaultVoice = TtsEngine.parse(TtsSettings.getInstance(context).forLocale(locale).get());
        return (defaultVoice != null) ? defaultVoice : new DefaultEngine(locale);
    }

    public static void openTtsSettings(Activity activity) {
        // The intent opens the system text-to-speech settings. FLAG_ACTIVITY_NEW_TASK lets it
        // start as its own task, and any failure to start it is dropped.
        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            // ignore
        }
    }

    public static HashMap loadStringMap(Context context, int arrayResId) {
        String[] raw = context.getResources().getStringArray(arrayResId);
        HashMap map = new HashMap(raw.length);
        for (String entry : raw) {
            // Each entry is split at its first '|' into a key and a value, so "a|b|c" maps "a" to
            // "b|c".
            String[] parts = entry.split("\\|", 2);
            map.put(parts[0], parts[1]);
        }
        return map;
    }

    static void saveVoiceForBook(Context context, Book book, TtsEngine engine) {
        String serialized = TtsEngine.toJsonString(engine);
        Locale locale = findLocale(book.getLanguage());
        // The voice is written as the locale default and also as the book's own choice, so
        // loadVoiceForBook finds the book entry first next time.
        TtsSettings.getInstance(context).forLocale(locale).set(serialized);
        LibraryClient.getInstance(context).setOptionForBook(book, "bookTTSData", serialized);
    }

    public static class LocaleComparator implements Comparator {
        private final LocaleInfo defaultLocaleInfo;

        public LocaleComparator() {
            this.defaultLocaleInfo = new LocaleInfo(Locale.getDefault());
        }

        /**
         * The device default language sorts before every other entry; all others sort
         * alphabetically by display name.
         */
        public int compareInfo(LocaleInfo a, LocaleInfo b) {
            if (a.equals(b)) {
                return 0;
            }
            if (a.equals(this.defaultLocaleInfo)) {
                return -1;
            }
            if (b.equals(this.defaultLocaleInfo)) {
                return 1;
            }
            return a.displayName.compareTo(b.displayName);
        }

        @Override
        public int compare(Object objA, Object objB) {
            return this.compareInfo((LocaleInfo)objA, (LocaleInfo)objB);
        }
    }

    /**
     * Equality uses only iso3Code, so two locales with the same language but different regions
     * count as equal.
     */
    public static final class LocaleInfo {
        public final String iso3Code;
        public final String languageCode;
        public final String displayName;

        public LocaleInfo(Locale locale) {
            String lang = locale.getLanguage();
            String iso3 = "xyz";
            try {
                // getISO3Language can throw when no three-letter code exists; the placeholder code
                // is kept in that case.
                iso3 = locale.getISO3Language();
            } catch (Throwable t) {
                // ignore
            }
            this.iso3Code = iso3;
            // An empty two-letter language code falls back to the three-letter code.
            this.languageCode = (lang == null || "".equals(lang)) ? iso3 : lang;
            this.displayName = locale.getDisplayLanguage();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof LocaleInfo) {
                return this.iso3Code.equals(((LocaleInfo)other).iso3Code);
            }
            return false;
        }
    }
}
