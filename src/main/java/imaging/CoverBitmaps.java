package imaging;

import android.graphics.Bitmap;

/**
 * The two hooks of a cover bitmap request: a processor that turns the decoded cover into the one
 * shown, and the callback that receives the result (null when there is none).
 */
public final class CoverBitmaps {
	private CoverBitmaps() {
	}

	public interface Processor {
		Bitmap process(Bitmap bitmap);
	}

	public interface Callback {
		void onBitmap(Bitmap bitmap);
	}
}
