/*
 * Text view that wraps every compound drawable in a DisabledStateDrawable, through both the
 * absolute and the relative setters.
 */
package org.zenvovel.material;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class CheckerboardTextView extends AppCompatTextView {
	public CheckerboardTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null, already wrapped and ThemedDrawable inputs are returned unchanged, so repeated calls
	 * never nest wrappers.
	 */
	private static Drawable wrapCheckerboard(Drawable drawable) {
		if (drawable == null || drawable instanceof DisabledStateDrawable) {
			return drawable;
		}
		if (drawable instanceof ThemedDrawable) {
			return drawable;
		}
		return new DisabledStateDrawable(drawable);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(
			wrapCheckerboard(left),
			wrapCheckerboard(top),
			wrapCheckerboard(right),
			wrapCheckerboard(bottom));
	}

	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		super.setCompoundDrawablesRelative(
			wrapCheckerboard(start),
			wrapCheckerboard(top),
			wrapCheckerboard(end),
			wrapCheckerboard(bottom));
	}
}
