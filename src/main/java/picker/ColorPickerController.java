package picker;

import android.view.View;

import com.google.android.material.slider.Slider;

import org.zenvovel.md.MdViewIds;
import org.zenvovel.md.color.ColorPreviewView;

/**
 * An RGB colour picker over a view that holds a preview (MdViewIds.viewIdA) and three rows, red
 * (viewIdD), green (viewIdC) and blue (viewIdB), each with a 0..255 slider (viewIdE). getColor
 * gives the colour the sliders show once the user has moved one, else the colour it started with.
 */
public final class ColorPickerController {
	private Slider red;
	private Slider green;
	private Slider blue;
	private ColorPreviewView preview;
	private Integer color;

	/**
	 * Sets the sliders and the preview to the colour (null: no colour yet, shown as black).
	 */
	public void attachView(View view, Integer initialColor) {
		color = initialColor;
		preview = view.findViewById(MdViewIds.viewIdA);
		red = sliderIn(view, MdViewIds.viewIdD);
		green = sliderIn(view, MdViewIds.viewIdC);
		blue = sliderIn(view, MdViewIds.viewIdB);
		final int start = initialColor != null ? initialColor : 0xFF000000;
		red.setValue((start >> 16) & 0xFF);
		green.setValue((start >> 8) & 0xFF);
		blue.setValue(start & 0xFF);
		if (preview != null) {
			preview.setUpdatedColor(start);
		}
		final Slider.OnChangeListener listener = (slider, value, fromUser) -> {
			if (fromUser) {
				onSliderMoved();
			}
		};
		red.addOnChangeListener(listener);
		green.addOnChangeListener(listener);
		blue.addOnChangeListener(listener);
	}

	public Integer getColor() {
		return color;
	}

	private void onSliderMoved() {
		color = 0xFF000000 | ((int) red.getValue() << 16) | ((int) green.getValue() << 8) | (int) blue.getValue();
		if (preview != null) {
			preview.setUpdatedColor(color);
		}
	}

	private static Slider sliderIn(View view, int rowId) {
		return view.findViewById(rowId).findViewById(MdViewIds.viewIdE);
	}
}
