/*
 * Checks that the wallpaper stored in the current color profile can still be loaded and normalizes
 * its form. Relative wallpaper paths become asset URIs, absolute paths become converted URIs, and
 * content URIs get their persistable permission taken again. When that permission cannot be taken,
 * it asks the user to pick the image again and reports false; takePermission records a URI passed
 * to it once its permission is taken.
 */
package app.actions;

import app.files.UriConverter;
import app.reader.display.ColorProfile;
import settings.StringSetting;

import android.content.Intent;
import android.net.Uri;

import org.zenvovel.filesystem.UriFile;

public abstract class ImageUriHelper {
    /**
     * Returns false only when the re-pick dialog is shown. For example "wallpapers/paper.jpg" is
     * stored as "asset:/wallpapers/paper.jpg" and returns true, while an unrecognized value such
     * as "http:/x" falls through to reset and also returns true.
     */
    public static boolean resolveImageUri(ReaderActivityBase readerActivityBase) {
        Uri uri;
        UriFile uriFile;
        ColorProfile colorProfile = ColorProfile.fromSettings(readerActivityBase);
        StringSetting stringSetting = colorProfile.wallpaper;
        String string = stringSetting.getString();
        if ("".equals(string) || string.startsWith("asset:/") || string.startsWith("file:/")) {
            return true;
        }
        if (string.startsWith("wallpapers/")) {
            stringSetting.setString("asset:/" + string);
            return true;
        }
        // An absolute path the converter cannot map stays as it is, still starting with "/", and
        // so ends in the reset at the bottom.
        if (string.startsWith("/") && (uri = UriConverter.toContentUri(readerActivityBase, string)) != null) {
            string = uri.toString();
            stringSetting.setString(string);
            // A converted content URI continues into the branch below; any other scheme ends in
            // the reset.
            if ("file".equals(uri.getScheme())) {
                return true;
            }
        }
        if (string.startsWith("content:/")) {
            UriFile fileByUri = null;
            try {
                uri = Uri.parse(string);
                fileByUri = UriFile.createFileByUri(readerActivityBase, uri);
                readerActivityBase.getContentResolver().takePersistableUriPermission(uri, 1);
                return true;
            } catch (Exception e) {
                // Permission is lost: ask the user to pick the image again
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                intent.addFlags(65);
                uriFile = fileByUri;
                try {
                    // A failure to find the containing folder is ignored, so the picker opens
                    // without an initial location.
                    intent.putExtra("android.provider.extra.INITIAL_URI", uriFile.containingFolder().uri);
                } catch (Exception unused) {
                }
                String shortName = uriFile != null ? uriFile.getShortName() : null;
                String message = (shortName == null || "".equals(shortName)) ? readerActivityBase.getString(StringRes.stringResP) : readerActivityBase.getString(StringRes.stringResQ, shortName);
                // The dialog cannot be cancelled, so OK is the only way out; it launches the
                // picker with request code 26 for the activity's result handling.
                new org.zenvovel.md.MonochromeDialogBuilder(readerActivityBase).setTitle(StringRes.stringResR).setMessage(message).setIcon(0).setCancelable(false).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> readerActivityBase.startActivityForResult(intent, 26)).create().show();
                return false;
            }
        }
        stringSetting.reset();
        return true;
    }

    /**
     * The wallpaper setting is written only after the permission call succeeds, so on failure it
     * keeps its old value.
     */
    static void takePermission(ReaderActivityBase readerActivityBase, Uri uri) {
        try {
            readerActivityBase.getContentResolver().takePersistableUriPermission(uri, 1);
            ColorProfile.fromSettings(readerActivityBase).wallpaper.setString(uri.toString());
        } catch (Exception unused) {
        }
    }
}
