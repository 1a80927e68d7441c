package org.zenvovel.image;

/**
 * Gives the BitmapLoader that decodes an image: a bitmap in memory is used as it is, stream data
 * is decoded (raster, else SVG). A request stands for the image it has fetched.
 */
public final class ImageManager {
	private static final ImageManager instance = new ImageManager();

	private ImageManager() {
	}

	public static ImageManager getInstance() {
		return instance;
	}

	/**
	 * Null for an image of no known kind, or a request that has not fetched its image.
	 */
	public BitmapLoader loaderFor(Image image) {
		if (image instanceof ImageRequest) {
			image = ((ImageRequest) image).getRealImage();
		}
		if (image instanceof BitmapImage) {
			return BitmapImageLoader.fromImage((BitmapImage) image);
		}
		if (image instanceof StreamImageSource) {
			return new StreamImageDecoder((StreamImageSource) image);
		}
		return null;
	}
}
