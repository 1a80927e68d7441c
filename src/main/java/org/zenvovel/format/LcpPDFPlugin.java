/*
 * Format plugin for LCP-protected PDF publications. Native methods handle license status,
 * metadata, cover lookup and document opening, and Pdfium does the rendering. There is no metainfo
 * reader, so readCover first tries an image entry that the native side names inside the
 * publication. For regular files it then falls back to rendering the first page. Documents open
 * through a PdfiumDocument subclass that calls the native opener. That subclass turns the native
 * error code into either a cancellation or an IOException carrying the opening-error text from
 * ErrorMessages.
 */
package org.zenvovel.format;

import mime.MimeType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import app.dialogs.ErrorMessages;

import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.compound.document.FileCoverProvider;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.image.BitmapImage;
import org.zenvovel.image.LazyImage;
import org.zenvovel.pdf.PdfiumDocument;

import render.PageSize;

public class LcpPDFPlugin extends ImageFormatPlugin {
	public LcpPDFPlugin(Context context, File file) {
		super(context, file, "LCPDF", FormatResources.string.fbreader_format_pdf);
		// Sets up Pdfium when the plugin is built, so documents this plugin creates later can use
		// it.
		PdfiumDocument.init(context);
	}

	@Override
	public FileCoverProvider createMetainfoReader() {
		// With no reader, the inherited readAnnotation returns null. readMetainfo and readCover
		// are overridden to use native code and Pdfium instead.
		return null;
	}

	@Override
	public PdfiumDocument createDocument() {
		// Documents opened for reading are opened interactively. The cover fallback passes false.
		return createDocument(true);
	}

	public int licenseStatusCode(UriFile file) {
		return licenseStatusCodeNative(file);
	}

	private static native int licenseStatusCodeNative(UriFile uriFile);

	private static native String coverEntryNameNative(UriFile uriFile);

	private static native PdfDocument openDocumentNative(UriFile uriFile, String str, int[] errorCode, boolean interactiveOpening);

	private static native void readMetainfoNative(AbstractBook book, UriFile uriFile);

	@Override
	public LazyImage readCover(UriFile file) {
		return new LazyImage(file.uri.toString()) {
			@Override
			protected BitmapImage retrieveRealImage() {
				BitmapImage image = LcpPDFPlugin.nativeCoverOf(LcpPDFPlugin.this, file);
				if (image != null) {
					return image;
				}
				// The Pdfium fallback is tried only for regular files. Other UriFiles get no cover
				// when the native lookup fails.
				if (!(file instanceof RegularFile)) {
					return null;
				}
				PdfiumDocument document = LcpPDFPlugin.documentFor(LcpPDFPlugin.this, false);
				try {
					document.open(null, (RegularFile) file, null);
					if (document.pageCount() == 0) {
						return null;
					}
					PageSize pageSize = document.pageSize(0);
					// A page under 2 units in width or height is treated as unusable and gives no
					// cover.
					if (pageSize == null || pageSize.width < 2.0f || pageSize.height < 2.0f) {
						return null;
					}
					// Scales the page to fit 480 by 640 without enlarging it. For example, a 600
					// by 800 page gives min(0.8, 0.8) = 0.8 and a 480 by 640 bitmap. A 300 by 400
					// page keeps a scale of 1.0.
					float min = Math.min(1.0f, Math.min(480.0f / pageSize.width, 640.0f / pageSize.height));
					// On very thin pages rounding can reach 0, so each side is kept at 1 pixel or
					// more.
					int max = Math.max(1, Math.round(pageSize.width * min));
					int max2 = Math.max(1, Math.round(pageSize.height * min));
					Bitmap createBitmap = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
					// Maps the whole first page, rounded to whole units, onto the full bitmap.
					document.render(createBitmap, 0, new Rect(0, 0, Math.round(pageSize.width), Math.round(pageSize.height)), new Rect(0, 0, max, max2), false);
					return new BitmapImage(createBitmap);
				} catch (Throwable unused) {
					return null;
				} finally {
					document.close();
				}
			}
		};
	}

	@Override
	public void readMetainfo(AbstractBook book, UriFile uriFile) throws BookFormatException {
		String detectMime = FormatDetector.instance(applicationContext).detectMime(uriFile);
		// An unreadable file is detected as the inaccessible type, so it also fails this check.
		if (!MimeType.LCP_PDF.name.equals(detectMime)) {
			throw new BookFormatException("Invalid LCPDF publication");
		}
		readMetainfoNative(book, uriFile);
	}

	/**
	 * Static forwarders used by the anonymous classes in this file to reach
	 * createDocument(boolean), readNativeCover and the native opener.
	 */
	static PdfiumDocument documentFor(LcpPDFPlugin lcpPDFPlugin, boolean interactiveOpening) {
		return lcpPDFPlugin.createDocument(interactiveOpening);
	}

	static BitmapImage nativeCoverOf(LcpPDFPlugin lcpPDFPlugin, UriFile uriFile) {
		return lcpPDFPlugin.readNativeCover(uriFile);
	}

	static PdfDocument openNativeDocument(UriFile uriFile, String str, int[] errorCode, boolean interactiveOpening) {
		return openDocumentNative(uriFile, str, errorCode, interactiveOpening);
	}

	private PdfiumDocument createDocument(final boolean interactiveOpening) {
		return new PdfiumDocument(applicationContext) {
			@Override
			protected PdfDocument openDocument(RegularFile uriFile, String str) throws IOException {
				// the native side reports the failure reason here; -2 means the user cancelled
				int[] errorCode = new int[]{-1};
				PdfDocument openNativeDocument = LcpPDFPlugin.openNativeDocument(uriFile, str, errorCode, interactiveOpening);
				if (openNativeDocument != null) {
					return openNativeDocument;
				}
				// If the native side leaves the code at its starting value of -1, the IOException
				// carries the text for the generic other code.
				if (errorCode[0] == -2) {
					throw PdfiumDocument.openingCancelled();
				}
				throw new IOException(ErrorMessages.getBookOpeningErrorText(LcpPDFPlugin.this.applicationContext, new BookOpeningError(errorCode[0], null)));
			}
		};
	}

	private BitmapImage readNativeCover(UriFile uriFile) {
		try {
			// A null or empty entry name means the publication names no cover image, so the method
			// returns null.
			String coverEntryNameNative = coverEntryNameNative(uriFile);
			if (coverEntryNameNative != null) {
				if (coverEntryNameNative.length() != 0) {
					// Resolves the entry name relative to the publication file.
					UriFile uriFile2 = UriFile.createFile(applicationContext, uriFile, coverEntryNameNative);
					if (uriFile2 != null && uriFile2.exists()) {
						try {
							InputStream openInputStream = uriFile2.openInputStream();
							try {
								// The stream is closed on every path: after a successful decode,
								// after a failed decode, and after an error while decoding. In the
								// error case the error is dropped and null is returned.
								Bitmap decodeStream = BitmapFactory.decodeStream(openInputStream);
								if (decodeStream != null) {
									BitmapImage bitmapImage = new BitmapImage(decodeStream);
									if (openInputStream != null) {
										openInputStream.close();
									}
									return bitmapImage;
								}
								if (openInputStream != null) {
									openInputStream.close();
								}
							} catch (Throwable error) {
								if (openInputStream != null) {
									try {
										openInputStream.close();
									} catch (Throwable suppressed) {
										error.addSuppressed(suppressed);
									}
								}
							}
						} catch (IOException unused) {
						}
					}
					return null;
				}
			}
			return null;
		} catch (Throwable unused2) {
			return null;
		}
	}
}
