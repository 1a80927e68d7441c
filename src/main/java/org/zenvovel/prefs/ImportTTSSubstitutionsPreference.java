/*
 * Preference row that opens the system document picker for any file type so that a TTS
 * substitutions file can be chosen, and whose summary shows the current number of substitutions.
 * The picker is started on the hosting activity with request code 1753. saveUriAndImport persists
 * read access to a chosen URI, stores it in the TTS settings and imports from it.
 */
package org.zenvovel.prefs;

import tts.TtsSettings;

import tts.TtsSubstitutions;

import util.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferences.Strings;

// Einstellungselement zum Import einer TTS-Ersetzungsdatei über die Dokumentauswahl.
public class ImportTTSSubstitutionsPreference extends Preference {
    public ImportTTSSubstitutionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public void onClick() {
        final Activity activity = ViewFinder.findActivity(getContext());
        // In any host other than a PreferenceActivity the click does nothing.
        if (activity instanceof PreferenceActivity) {
            final Intent intent =
                    new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(
                    intent, 1753);
        }
    }

    @Override
    public CharSequence getSummary() {
        // The summary is computed on every call, so it shows the current count whenever it is
        // read.
        return getContext().getString(
                Strings.ttsSubstitutionsSummary,
                TtsSubstitutions.getInstance(getContext()).count());
    }

    /**
     * Persisting the permission and storing the URI are best-effort: any throwable is swallowed,
     * and the import from the URI still runs.
     */
    static void saveUriAndImport(Context context, Uri uri) {
        try {
            context.getContentResolver()
                    .takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            TtsSettings.getInstance(context).substitutionsUri.setString(uri.toString());
        } catch (Throwable ignored) {
        }
        TtsSubstitutions.getInstance(context).importFrom(uri);
    }
}
