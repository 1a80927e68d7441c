/*
 * Forwards every value change of a color slider to EditStyleActivity.onColorSliderChanged, which
 * acts only on user-made changes.
 */
package org.zenvovel.app.bookmark;

import com.google.android.material.slider.Slider;

public final class ColorSliderListener implements Slider.OnChangeListener {

    public final EditStyleActivity activity;

    public ColorSliderListener(EditStyleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        EditStyleActivity.onColorSliderChanged(activity, slider, value, fromUser);
    }
}
