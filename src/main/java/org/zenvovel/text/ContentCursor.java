/*
 * Builds a four-column MatrixCursor describing a loaded book's contents: one format row, one row
 * per text model, and, for fixed-page books, one row per page plus one per archive entry. Rows are
 * told apart by the kind column; name and paragraph change meaning per kind, and legacy is filled
 * only for archive rows.
 */
package org.zenvovel.text;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import book.BookWrapper;
import elements.ElementSequence;
import org.json.simple.JSONValue;
import textmodel.TextModel;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.NativeInputStream;

final class ContentCursor extends MatrixCursor {
	ContentCursor(Context context, BookWrapper bookModel) {
		super(new String [] {
			"kind",
			"name",
			"paragraph",
			"legacy"
		});
		final String format = bookModel.getFormat();
		addRow(new Object [] {"format", format, 0, null});
		for (TextModel m: bookModel.getModels()) {
			// The main model is reported with a null name, and each model row puts its paragraph
			// count in the paragraph column.
			addRow(new Object [] {"model", m == bookModel.getMainModel() ? null : m.getName(), m.getParagraphCount(), null});
		}

		final TextModel model = bookModel.getMainModel();
		if (bookModel.hasFixedPages(model)) {
			UriFile bookRoot = null;
			for (int i = 0; i < model.getParagraphCount(); ++i) {
				// Only paragraphs of kind 0 are treated as pages; each must contain an image
				// element whose path is a JSON object with an i page id and a u source URI,
				// otherwise construction fails.
				if (model.getKinds()[i] == 0) {
					final ElementSequence stack = model.getParagraph(i);
					boolean found = false;
					ElementSequence.ElementIterator iterator = stack.iterator();
					while (iterator.next()) {
						final TextDatabase.ParagraphElement element = iterator.getElement();
						if (element instanceof TextDatabase.ImageElement) {
							final Map map = (Map)JSONValue.parse(((TextDatabase.ImageElement)element).path);
							addRow(new Object[]{"page", (String) map.get("i"), i, null});
							// The archive location is derived once, as the parent of the first
							// page's URI.
							if (bookRoot == null) {
								UriFile file = UriFile.createFileByUri(context, Uri.parse((String) ((Map) map).get("u")));
								bookRoot = file.getParent();
							}
							found = true;
							break;
						}
					}
					if (!found)  throw new IllegalStateException("Missing comic page identity");
				}
			}

			if (!"CB7".equals(format) && bookRoot != null) {
				final String [] strings = UriFile.archiveEntryNames(bookRoot);
				// For CBR the native RAR reader supplies raw entry names, which are decoded as
				// UTF-8 into the legacy column and must pair with strings index for index; other
				// formats repeat the name there.
				final byte [][] binaryStrings = "CBR".equals(format)
								? NativeInputStream.rarLegacyEntryNames(bookRoot)
								: null;
				if (binaryStrings != null && binaryStrings.length != strings.length) {
					throw new IllegalStateException("Mismatched RAR index");
				}
				for (int i = 0; i < strings.length; ++i) {
					addRow(new Object[]{"archive", strings[i], 0,
									binaryStrings != null
													? new String(binaryStrings[i], StandardCharsets.UTF_8)
													: strings[i]
					});
				}
			}
		}
	}
}
