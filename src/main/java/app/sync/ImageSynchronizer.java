package app.sync;

import org.zenvovel.image.ImageRequest;

/**
 * Fetches the images of ImageRequests for one screen (a screen holds one and passes it with each
 * request it starts): the fetch runs on the loader's thread, and the request's waiting callbacks
 * run when it is done, whether or not it gave an image.
 */
public class ImageSynchronizer implements ImageRequest.Listener {
	@Override
	public void load(ImageRequest request, Runnable onLoaded) {
		try {
			if (!request.isSynchronized()) {
				request.synchronize();
			}
		} finally {
			onLoaded.run();
		}
	}
}
