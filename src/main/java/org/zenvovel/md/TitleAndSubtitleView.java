/*
 * Builds a vertical LinearLayout in code holding two single-line TextViews, an 18 sp title above a
 * 14 sp subtitle. Both lines are cut with an ellipsis at the end when too long. The subtitle
 * starts hidden, and each call of setTitleAndSubtitle shows or hides it depending on whether its
 * text is empty.
 */
package org.zenvovel.md;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A two-line title: the title on top, a smaller subtitle below it that is hidden when empty.
 */
public class TitleAndSubtitleView extends LinearLayout {
	private final TextView myTitle;
	private final TextView mySubtitle;

	public TitleAndSubtitleView(Context context) {
		this(context, null);
	}

	public TitleAndSubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		myTitle = newLine(context, 18);
		mySubtitle = newLine(context, 14);
		addView(myTitle);
		addView(mySubtitle);
		// Hidden from the start, so a view whose texts are never set takes up the height of the
		// title line only.
		mySubtitle.setVisibility(View.GONE);
	}

	private static TextView newLine(Context context, int sizeSp) {
		final TextView view = new TextView(context);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		return view;
	}

	public void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
		myTitle.setText(title);
		mySubtitle.setText(subtitle);
		// A null or empty subtitle becomes GONE, so the title moves up into the space the subtitle
		// left.
		mySubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
	}
}
