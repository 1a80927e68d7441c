/*
 * Range preference for text thickness whose row layout includes a preview view. The view is held
 * weakly after each bind and redrawn whenever the range value changes.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import java.lang.ref.WeakReference;

import resources.Layouts;
import resources.NookScreen;
import resources.ViewIds;

public final class TextThicknessPreference extends RangePreference {
	public TextThicknessPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(Layouts.textThicknessPreference);
	}

	/**
	 * Weak, so a row view the list no longer uses can still be collected; it holds null until the
	 * first bind.
	 */
	private WeakReference thicknessView = new WeakReference<View>(null);

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final View thicknessViewCandidate = holder.findViewById(ViewIds.thicknessPreview);
		thicknessView = new WeakReference<>(thicknessViewCandidate);
		// The preview is shown or hidden together with the range controls.
		thicknessViewCandidate.setVisibility(holder.findViewById(ViewIds.rangeControls).getVisibility());
		thicknessViewCandidate.requestLayout();
		thicknessViewCandidate.invalidate();
	}

	@Override
	protected String formatValue(int displayValue) {
		// Zero is labelled as the default thickness; any other value is put into the formatted
		// thickness string.
		if (displayValue == 0) {
			return getContext().getString(NookScreen.thicknessDefault);
		} else {
			return getContext().getString(NookScreen.thicknessValue, displayValue);
		}
	}

	@Override
	protected void onRangeChanged() {
		final View view = (View)thicknessView.get();
		// The view may be missing if the row was never bound or has been collected, in which case
		// nothing is redrawn.
		if (view != null) {
			view.invalidate();
		}
	}
}
