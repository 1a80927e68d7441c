/*
 * Caps this layout's width at a preferred dimension resource; otherwise it measures as a normal
 * RelativeLayout.
 */
package org.zenvovel.tts;

import tts.audio.DimenResIds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class PlayerOptionsLayout extends RelativeLayout {
	public PlayerOptionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int dimenId = DimenResIds.dimenId;
		int preferredWidth = getResources().getDimensionPixelSize(dimenId);

		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

		int newWidth;
		// An unspecified width becomes at-most the preferred size. Otherwise the smaller of
		// preferred and available keeps the given mode. E.g. with preferred 360 px, exactly 300
		// gives exactly 300, and at-most 500 gives at-most 360.
		if (mode == MeasureSpec.UNSPECIFIED) {
			newWidth = preferredWidth;
		} else {
			newWidth = Math.min(preferredWidth, maxWidth);
		}

		int measureMode = (mode == MeasureSpec.UNSPECIFIED) ? MeasureSpec.AT_MOST : mode;

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, measureMode);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
