package prefsui;

import app.zalnemex.R;

/**
 * End labels of the progress contrast slider.
 */
public abstract class SliderLabels {
	public static int leftLabelResId = R.string.pref_progress_contrast_min;
	public static int rightLabelResId = R.string.pref_progress_contrast_max;
}
