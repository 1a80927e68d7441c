package layout;

/**
 * The crop margins of a page of a page-image book (PDF, DjVu), in percent of the page's width
 * (left, right) and height (top, bottom).
 */
public final class PageLayout {
	public final int cropLeft;
	public final int cropTop;
	public final int cropRight;
	public final int cropBottom;

	public PageLayout(int cropLeft, int cropTop, int cropRight, int cropBottom) {
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.cropRight = cropRight;
		this.cropBottom = cropBottom;
	}

	/**
	 * The width left of a page of the given width once the side margins are cropped.
	 */
	public float widthFor(float width) {
		return width * (100 - cropLeft - cropRight) / 100.0f;
	}

	public float heightFor(float height) {
		return height * (100 - cropTop - cropBottom) / 100.0f;
	}

	/**
	 * "left,top,right,bottom", as stored in the settings.
	 */
	@Override
	public String toString() {
		return cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
	}

	/**
	 * Reads the form written by toString; anything else gives no crop.
	 */
	public static PageLayout parse(String text) {
		if (text != null) {
			final String[] parts = text.split(",");
			if (parts.length == 4) {
				try {
					return new PageLayout(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
				} catch (NumberFormatException e) {
					// falls through to no crop
				}
			}
		}
		return new PageLayout(0, 0, 0, 0);
	}
}
