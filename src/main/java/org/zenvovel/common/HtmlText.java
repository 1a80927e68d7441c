package org.zenvovel.common;

import android.text.Html;

/**
 * This class provides the means for displaying text with formatting tags and clickable link spans.
 */
public abstract class HtmlText {
	/**
	 * Parses HTML and makes its links open through UrlHelper.openUrl.
	 */
	public static CharSequence toHtmlText(String text) {
		return UrlHelper.withClickableLinks(Html.fromHtml(text));
	}
}
