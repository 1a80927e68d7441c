/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.text.format.TextFormatPlugin.
 * On a device the app's native engine reads the book files; here they are read in Java by the
 * readers beside this file, chosen by the plugin's fileType: "fb2" (Fb2Reader), "ePub"
 * (EpubReader), "txt" and "html" (PlainTextReader). LCP publication acquisition is refused, as
 * this host has no LCP support.
 */
package shadows.text.format;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.text.format.TextFormatPlugin;

@Implements(value = TextFormatPlugin.class, isInAndroidSdk = false)
public class ShadowTextFormatPlugin {
	@RealObject
	private TextFormatPlugin realPlugin;

	@Implementation
	protected static void acquireLcp(UriFile license, TextFormatPlugin.LcpAcquisitionCallback callback) {
		callback.onFailure(new ErrorResponse(0, 0, "LCP publications are not supported", license != null ? String.valueOf(license.uri) : ""));
	}

	/**
	 * False when the file cannot be read or is not in the plugin's format.
	 */
	@Implementation
	protected boolean readMetainfoNative(AbstractBook book, UriFile file) {
		final BookDescription description = describe(file, false);
		if (description == null) {
			return false;
		}
		description.applyTo(book, file);
		return true;
	}

	@Implementation
	protected String readAnnotationNative(UriFile file) {
		final BookDescription description = describe(file, false);
		return description != null ? description.annotation : null;
	}

	/**
	 * Sets the encoding the file needs and, when the book has none, the language it declares.
	 */
	@Implementation
	protected void detectLanguageAndEncodingNative(AbstractBook book, UriFile file) {
		final BookDescription description = describe(file, false);
		if (description == null) {
			return;
		}
		description.applyEncoding(book);
		if (description.language != null && BookDescription.isEmpty(book.getLanguage())) {
			book.setLanguage(description.language);
		}
	}

	@Implementation
	protected byte[] readCoverNative(UriFile file) {
		final BookDescription description = describe(file, true);
		return description != null ? description.cover : null;
	}

	private BookDescription describe(UriFile file, boolean withCover) {
		try {
			switch (realPlugin.fileType) {
				case "fb2":
					try (InputStream stream = file.openInputStream()) {
						return Fb2Reader.read(stream, withCover);
					}
				case "ePub":
					return EpubReader.read(file, withCover);
				case "txt":
					try (InputStream stream = file.openInputStream()) {
						return PlainTextReader.readText(PlainTextReader.readHead(stream));
					}
				case "html":
					try (InputStream stream = file.openInputStream()) {
						return PlainTextReader.readHtml(PlainTextReader.readHead(stream));
					}
				default:
					return null;
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
