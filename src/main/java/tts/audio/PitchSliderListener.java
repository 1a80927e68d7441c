/*
 * Passes each slider change, with its value and user flag, to ReadAloudPanel.forwardRateChanged
 * together with the panel given at construction.
 */
package tts.audio;

import com.google.android.material.slider.Slider;

import org.zenvovel.tts.ReadAloudPanel;

public final class PitchSliderListener implements Slider.OnChangeListener {
	public final ReadAloudPanel panel;

	public PitchSliderListener(ReadAloudPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onValueChange(Slider slider, float value, boolean fromUser) {
		ReadAloudPanel.forwardRateChanged(panel, slider, value, fromUser);
	}
}
