/*
 * Builds a title that ends in a '›' arrow, adding " ›" when the text lacks one, and draws that
 * last character at 1.25 times the surrounding text size; getArrowTitle applies this to a string
 * resource.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

abstract class ArrowSuffix {
	static CharSequence getArrowTitle(Context context) {
		return appendArrow(context.getText(ResourceIds.arrowTitle));
	}

	static CharSequence appendArrow(CharSequence value) {
		String text = value.toString();
		if (!text.endsWith("›")) {
			text = text + " ›";
		}
		SpannableString title = new SpannableString(text);
		int length = title.length();
		if (length != 0 && title.charAt(length - 1) == '›') {
			title.setSpan(
				new RelativeSizeSpan(1.25f),
				length - 1,
				length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
		}
		return title;
	}
}
