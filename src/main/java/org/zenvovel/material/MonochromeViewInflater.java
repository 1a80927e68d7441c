/*
 * View inflater built on Material's inflater. AppCompat calls one of its create methods for each
 * matching widget tag. Each override builds the usual widget through super, passes it through
 * DeviceUtils.fixView and casts it back to the declared type. The cast requires fixView to return
 * a view of the same class, or a ClassCastException follows. SeekBar is the exception: it becomes
 * a DrawDelegateView and never goes through fixView. @Keep stops code shrinking from removing or
 * renaming the class, since AppCompat can create a view inflater from a class name given in the
 * theme.
 */
package org.zenvovel.material;

import util.DeviceUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatToggleButton;

import com.google.android.material.theme.MaterialComponentsViewInflater;

@Keep
public final class MonochromeViewInflater extends MaterialComponentsViewInflater {
	@Override
	protected AppCompatAutoCompleteTextView createAutoCompleteTextView(Context context, AttributeSet attrs) {
		return (AppCompatAutoCompleteTextView) DeviceUtils.fixView(super.createAutoCompleteTextView(context, attrs));
	}

	@Override
	protected AppCompatButton createButton(Context context, AttributeSet attrs) {
		return (AppCompatButton) DeviceUtils.fixView(super.createButton(context, attrs));
	}

	@Override
	protected AppCompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
		return (AppCompatCheckBox) DeviceUtils.fixView(super.createCheckBox(context, attrs));
	}

	@Override
	protected AppCompatCheckedTextView createCheckedTextView(Context context, AttributeSet attrs) {
		return (AppCompatCheckedTextView) DeviceUtils.fixView(super.createCheckedTextView(context, attrs));
	}

	@Override
	protected AppCompatEditText createEditText(Context context, AttributeSet attrs) {
		return (AppCompatEditText) DeviceUtils.fixView(super.createEditText(context, attrs));
	}

	@Override
	protected AppCompatMultiAutoCompleteTextView createMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		return (AppCompatMultiAutoCompleteTextView) DeviceUtils.fixView(super.createMultiAutoCompleteTextView(context, attrs));
	}

	@Override
	protected AppCompatRadioButton createRadioButton(Context context, AttributeSet attrs) {
		return (AppCompatRadioButton) DeviceUtils.fixView(super.createRadioButton(context, attrs));
	}

	@Override
	protected AppCompatSeekBar createSeekBar(Context context, AttributeSet attrs) {
		// Skips super entirely, so the base SeekBar setup and fixView are both bypassed for this
		// widget.
		return new DrawDelegateView(context, attrs);
	}

	@Override
	protected AppCompatTextView createTextView(Context context, AttributeSet attrs) {
		return (AppCompatTextView) DeviceUtils.fixView(super.createTextView(context, attrs));
	}

	@Override
	protected AppCompatToggleButton createToggleButton(Context context, AttributeSet attrs) {
		return (AppCompatToggleButton) DeviceUtils.fixView(super.createToggleButton(context, attrs));
	}

}
