/*
 * Base for row preferences whose expanded panel holds a Material slider between two text labels,
 * bound to a clamped int setting. Each bind sets the slider's range and value from the setting and
 * attaches a listener that calls back through forwardSliderChange. User moves are rounded, offered
 * to the change listener and, if it accepts them, written to the setting.
 */
package org.zenvovel.prefs;

import settings.ClampedIntSetting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.google.android.material.slider.Slider;

import preferences.Ids;
import preferences.Layouts;
import preferences.SliderChangeListener;

// Basisklasse für Einstellungen mit ausklappbarem Schieberegler und Beschriftungen an beiden Enden.
public abstract class InlineSliderPreference extends InlineControlPreference {
    final ClampedIntSetting sliderValue;
    private final int leftLabelResId;
    private final int rightLabelResId;

    protected InlineSliderPreference(
            Context context,
            AttributeSet attrs,
            ClampedIntSetting value,
            int leftLabelResId,
            int rightLabelResId) {
        super(context, attrs, Layouts.inlineSlider);
        sliderValue = value;
        this.leftLabelResId = leftLabelResId;
        this.rightLabelResId = rightLabelResId;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((TextView) holder.findViewById(Ids.sliderLeftLabel))
                .setText(leftLabelResId);
        ((TextView) holder.findViewById(Ids.sliderRightLabel))
                .setText(rightLabelResId);
        final Slider slider =
                (Slider) holder.findViewById(Ids.slider);
        // Listeners are cleared first so that a recycled view does not stack listeners and the
        // value set below reaches none of them.
        slider.clearOnChangeListeners();
        // The range comes from the setting's bounds and is set before the value, so the value
        // falls inside it.
        slider.setValueFrom(sliderValue.minValue);
        slider.setValueTo(sliderValue.maxValue);
        slider.setValue(sliderValue.getInt());
        slider.setContentDescription(getTitle());
        slider.addOnChangeListener(
                new SliderChangeListener(this));
    }

    private void applySliderValue(Slider slider, float value, boolean fromUser) {
        // Programmatic changes are ignored. A user value of 4.6 becomes 5, and the setting changes
        // only if the change listener accepts 5.
        if (!fromUser || !callChangeListener(Math.round(value))) {
            return;
        }
        sliderValue.setInt(Math.round(value));
    }

    /**
     * Static entry point through which the listener reaches the private handler.
     */
    public static void forwardSliderChange(
            InlineSliderPreference preference, Slider slider, float value, boolean fromUser) {
        preference.applySliderValue(slider, value, fromUser);
    }

}
