/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.text.format.TextFormatPlugin.
 * On a device the app's native engine reads the book files; here they are read in Java by the
 * readers beside this file, chosen by the plugin's fileType: "fb2" (Fb2Reader), "ePub"
 * (EpubReader), "txt" and "html" (PlainTextReader), "CBZ" (ComicReader). The book's text model is
 * read by Fb2ModelReader, EpubModelReader, PlainTextReader.readModel, HtmlModelReader and
 * ComicReader through a ModelBuilder. LCP publication acquisition is refused, as this host has no
 * LCP support.
 */
package shadows.text.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import book.BookWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.zenvovel.book.AbstractBook;
import org.xmlpull.v1.XmlPullParserException;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookOpeningError;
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

	/**
	 * Reads the file into the book's models and writes the table of contents to tocPath; the
	 * passphrase of protected books is not needed by any format read here. 0 on success, else
	 * file_not_readable when the file cannot be opened and content_reading when it is not in the
	 * plugin's format or is broken.
	 */
	@Implementation
	protected int readModelNative(BookWrapper model, UriFile file, String passphrase, String tocPath) {
		final BookDescription description = describe(file, false);
		String language = model.book.getLanguage();
		if (BookDescription.isEmpty(language) && description != null) {
			language = description.language;
		}
		final ModelBuilder builder = new ModelBuilder(model, language);
		try {
			switch (realPlugin.fileType) {
				case "fb2":
					try (InputStream stream = file.openInputStream()) {
						Fb2ModelReader.read(stream, builder);
					}
					break;
				case "ePub":
					if (!EpubModelReader.read(file, builder)) {
						return BookOpeningError.Code.content_reading;
					}
					break;
				case "txt":
					try (InputStream stream = file.openInputStream()) {
						PlainTextReader.readModel(stream.readAllBytes(), model.book.getEncoding(), builder);
					}
					break;
				case "html": {
					final byte[] data;
					try (InputStream stream = file.openInputStream()) {
						data = stream.readAllBytes();
					}
					String encoding = model.book.getEncoding();
					if (BookDescription.isEmpty(encoding) || !Charset.isSupported(encoding)) {
						encoding = description != null && description.encoding != null ? description.encoding : StandardCharsets.UTF_8.name();
					}
					HtmlModelReader.read(new String(data, Charset.forName(encoding)), builder, "", href -> {
						return href.startsWith("#") ? "#" + href.substring(1) : null;
					}, true);
					break;
				}
				case "CBZ":
					if (!ComicReader.readModel(file, builder)) {
						return BookOpeningError.Code.content_reading;
					}
					break;
				default:
					return BookOpeningError.Code.content_reading;
			}
			builder.finish(tocPath);
		} catch (IOException e) {
			return BookOpeningError.Code.file_not_readable;
		} catch (XmlPullParserException | RuntimeException e) {
			return BookOpeningError.Code.content_reading;
		}
		return model.getMainModel() != null && model.getMainModel().getParagraphCount() > 0 ? 0 : BookOpeningError.Code.content_reading;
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
				case "CBZ":
					return ComicReader.read(file, withCover);
				default:
					return null;
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
