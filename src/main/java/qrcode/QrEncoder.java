package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text (a link) as a QR code, drawn black on white into a square bitmap.
 */
public final class QrEncoder {
	private QrEncoder() {
	}

	/**
	 * Returns a size x size bitmap of the QR code of the given text, with the standard quiet
	 * zone around it, or null when the text is empty or cannot be encoded.
	 */
	public static Bitmap encode(String text, int size) {
		if (text == null || text.isEmpty() || size <= 0) {
			return null;
		}
		final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		final BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
		// The writer scales the code to the requested size, but never below one pixel a module.
		final int width = matrix.getWidth();
		final int height = matrix.getHeight();
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; ++y) {
			final int offset = y * width;
			for (int x = 0; x < width; ++x) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		if (width == size && height == size) {
			return bitmap;
		}
		// A size too small for the code gives a larger matrix; the bitmap keeps the asked size.
		final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
		bitmap.recycle();
		return scaled;
	}
}
