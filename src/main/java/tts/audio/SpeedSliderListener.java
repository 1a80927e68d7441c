package tts.audio;

import org.zenvovel.tts.ReadAloudPanel;

public final class SpeedSliderListener implements com.google.android.material.slider.g_2.a_2 {
	public final ReadAloudPanel panel;

	public SpeedSliderListener(ReadAloudPanel panel) {
		this.panel = panel;
	}

	@Override
	public void a(Object obj, float value, boolean fromUser) {
		com.google.android.material.slider.f_2.a(this, obj, value, fromUser);
	}

	@Override
	public final void b(com.google.android.material.slider.g_2 slider, float value, boolean fromUser) {
		// Every change, whether made by the user or not, is forwarded to forwardSpeedChanged.
		ReadAloudPanel.forwardSpeedChanged(panel, slider, value, fromUser);
	}
}
