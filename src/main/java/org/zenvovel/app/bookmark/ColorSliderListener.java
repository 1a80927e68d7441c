package org.zenvovel.app.bookmark;

import com.google.android.material.slider.f_2;
import com.google.android.material.slider.g_2;

/**
 * Passes slider changes to the owning EditStyleActivity, which ignores any change the user did not
 * make.
 */
public final class ColorSliderListener implements g_2.a_2 {

    public final EditStyleActivity activity;

    public ColorSliderListener(EditStyleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object slider, float value, boolean fromUser) {
        f_2.a(this, slider, value, fromUser);
    }

    @Override
    public final void b(g_2 slider, float value, boolean fromUser) {
        EditStyleActivity.onColorSliderChanged(activity, slider, value, fromUser);
    }
}
