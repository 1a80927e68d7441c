package app.files;

import settings.BooleanSetting;
import settings.ContentConfigStore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

// Provides methods to work with storage providers and content:// URIs
// approriately for different Android versions and devices.
public abstract class SchemeSupport {

    public static boolean isScopedStorage() {
        // API level 29 is Android 10, where scoped storage starts.
        return Build.VERSION.SDK_INT >= 29;
    }

    private static BooleanSetting getFileSchemeFallbackSetting(Context context) {
        return ContentConfigStore.getInstance(context)
                .newBooleanSetting("Files", "fileSchemeFallback", false);
    }

    public static boolean hasDocumentTreeActivity(Context context) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.getPackageManager())
                != null;
    }

    public static boolean needsContentUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        // Nested archive entries are unwrapped first, so an entry inside an archive on a local
        // file counts as file-scheme.
        return !isContentSchemeEnabled(context) ||
                !"file".equals(UriHelper.getRootArchiveUri(uri).getScheme());
    }

    public static boolean isContentSchemeEnabled(Context context) {
        // The fallback setting overrides everything: when it is on, the result is false; otherwise
        // the result is true on API 29 and later, or on earlier levels when "useContentScheme" is
        // on.
        return !getFileSchemeFallbackSetting(context).isEnabled() && (isScopedStorage()
                || getUseContentSchemeSetting(context).isEnabled());
    }

    public static BooleanSetting getUseContentSchemeSetting(Context context) {
        return ContentConfigStore.getInstance(context)
                .newBooleanSetting("Files", "useContentScheme", false);
    }

    // Turns on the file scheme fallback setting.
    public static void enableFileSchemeFallback(Context context) {
        getFileSchemeFallbackSetting(context).setEnabled(true);
    }
}
