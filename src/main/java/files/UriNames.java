package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The name of a file as the user knows it: the provider's display name for a content URI, the
 * last path segment otherwise.
 */
public abstract class UriNames {
	public static String displayName(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("content".equals(uri.getScheme())) {
			try (Cursor cursor = context.getContentResolver().query(
					uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					final String name = cursor.getString(0);
					if (name != null && !name.isEmpty()) {
						return name;
					}
				}
			} catch (RuntimeException ignored) {
				// A provider that is gone or refuses the query falls back to the path.
			}
		}
		final String segment = uri.getLastPathSegment();
		return segment != null ? segment : uri.toString();
	}
}
