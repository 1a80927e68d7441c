package geometry;

/**
 * An image size in pixels; -1 stands for an unknown dimension. Equal when both dimensions are.
 */
public final class RegionPainter {
	public final int width;
	public final int height;

	public RegionPainter(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof RegionPainter)) {
			return false;
		}
		final RegionPainter size = (RegionPainter) other;
		return width == size.width && height == size.height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}
}
