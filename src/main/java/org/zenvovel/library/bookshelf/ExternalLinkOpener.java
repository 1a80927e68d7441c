/*
 * Opens a URL through UrlHelper for the activity, and does nothing when the URL is null or empty.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.text.TextUtils;

import org.zenvovel.common.UrlHelper;

abstract class ExternalLinkOpener {
	static void openUrl(Activity activity, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		UrlHelper.openUrl(activity, url);
	}
}
