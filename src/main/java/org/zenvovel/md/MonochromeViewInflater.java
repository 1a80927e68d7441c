/*
 * AppCompat view inflater that lets the Material inflater build each widget and then passes it
 * through MediaControls.applyMonochrome before returning it. The seek bar is the only exception:
 * it is replaced by an MdSeekBar and never goes through the parent method or applyMonochrome.
 * @Keep marks the class for code shrinkers to leave in place.
 */
package org.zenvovel.md;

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

import display.MediaControls;

/**
 * View inflater that passes the created widgets through the monochrome styling.
 */
@Keep
public final class MonochromeViewInflater extends MaterialComponentsViewInflater {

    /**
     * Each override casts the result of applyMonochrome back to the widget type, so
     * applyMonochrome must return a view of that same type, usually the one it was given; any
     * other type would throw ClassCastException during inflation.
     */
    @Override
    protected AppCompatAutoCompleteTextView createAutoCompleteTextView(Context context, AttributeSet attrs) {
        return (AppCompatAutoCompleteTextView) MediaControls.applyMonochrome(super.createAutoCompleteTextView(context, attrs));
    }

    @Override
    protected AppCompatButton createButton(Context context, AttributeSet attrs) {
        return (AppCompatButton) MediaControls.applyMonochrome(super.createButton(context, attrs));
    }

    @Override
    protected AppCompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
        return (AppCompatCheckBox) MediaControls.applyMonochrome(super.createCheckBox(context, attrs));
    }

    @Override
    protected AppCompatCheckedTextView createCheckedTextView(Context context, AttributeSet attrs) {
        return (AppCompatCheckedTextView) MediaControls.applyMonochrome(super.createCheckedTextView(context, attrs));
    }

    @Override
    protected AppCompatEditText createEditText(Context context, AttributeSet attrs) {
        return (AppCompatEditText) MediaControls.applyMonochrome(super.createEditText(context, attrs));
    }

    @Override
    protected AppCompatMultiAutoCompleteTextView createMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        return (AppCompatMultiAutoCompleteTextView) MediaControls.applyMonochrome(super.createMultiAutoCompleteTextView(context, attrs));
    }

    @Override
    protected AppCompatRadioButton createRadioButton(Context context, AttributeSet attrs) {
        return (AppCompatRadioButton) MediaControls.applyMonochrome(super.createRadioButton(context, attrs));
    }

    @Override
    protected AppCompatSeekBar createSeekBar(Context context, AttributeSet attrs) {
        // MdSeekBar is built from the same context and attributes that the parent inflater would
        // have used.
        return new MdSeekBar(context, attrs);
    }

    @Override
    protected AppCompatTextView createTextView(Context context, AttributeSet attrs) {
        return (AppCompatTextView) MediaControls.applyMonochrome(super.createTextView(context, attrs));
    }

    @Override
    protected AppCompatToggleButton createToggleButton(Context context, AttributeSet attrs) {
        return (AppCompatToggleButton) MediaControls.applyMonochrome(super.createToggleButton(context, attrs));
    }
}
