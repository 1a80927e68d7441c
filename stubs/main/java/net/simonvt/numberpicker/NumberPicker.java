/*
 * Stand-in for net.simonvt.numberpicker.NumberPicker (net.simonvt:android-numberpicker 1.0.0, a
 * back-port of the platform number picker, published on Maven Central only as an apklib, which
 * Maven cannot use). It replaces the library class by the platform android.widget.NumberPicker,
 * which has the same API (setMinValue, setMaxValue, setValue, getValue, setWrapSelectorWheel),
 * plus setFadingEdge, the call that app.actions.NumberPickerDialog makes under its shrunk name a0.
 * Layouts name this class for the picker view.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Turns the vertical fading edges above and below the selected value on or off, and sets
	 * their length in pixels (at least 0). Off, the wheel shows its neighbouring values without
	 * the grey gradient, which suits a software layer and e-ink screens.
	 */
	public void setFadingEdge(boolean enabled, int length) {
		setVerticalFadingEdgeEnabled(enabled);
		setFadingEdgeLength(Math.max(0, length));
	}
}
