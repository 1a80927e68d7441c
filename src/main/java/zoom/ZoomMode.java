package zoom;

/**
 * How the plugin view scales a page: mode 0 free (pinch), 1 whole page, 2 fit width, 3 fit
 * height, 4 fixed percent, 5 percent of the source width; percent is the scale in percent.
 */
public final class ZoomMode {
	public final int mode;
	public int percent;

	public ZoomMode(int mode, int percent) {
		this.mode = mode;
		this.percent = percent;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ZoomMode)) {
			return false;
		}
		final ZoomMode zm = (ZoomMode) other;
		return mode == zm.mode && percent == zm.percent;
	}

	@Override
	public int hashCode() {
		return mode * 1000 + percent;
	}
}
