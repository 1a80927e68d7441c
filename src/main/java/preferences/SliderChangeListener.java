/*
 * Forwards each value change of a Material slider, with its fromUser flag, to the static
 * InlineSliderPreference.forwardSliderChange together with the preference given at construction.
 */
package preferences;

import com.google.android.material.slider.Slider;

import org.zenvovel.prefs.InlineSliderPreference;

/**
 * Passes a slider's value changes on to its InlineSliderPreference.
 */
public final class SliderChangeListener implements Slider.OnChangeListener {
	private final InlineSliderPreference preference;

	public SliderChangeListener(InlineSliderPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onValueChange(Slider slider, float value, boolean fromUser) {
		InlineSliderPreference.forwardSliderChange(preference, slider, value, fromUser);
	}
}
