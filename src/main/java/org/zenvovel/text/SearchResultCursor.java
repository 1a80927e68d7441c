package org.zenvovel.text;

import android.database.MatrixCursor;

import java.util.List;

import position.TextPosition;

/**
 * One row per search hit, holding the paragraph, element and character of its position.
 */
final class SearchResultCursor extends MatrixCursor {
	SearchResultCursor(List<?> hits) {
		super(new String[] {"paragraph", "element", "char"}, hits.size());
		for (Object hit : hits) {
			final TextPosition position = (TextPosition) hit;
			addRow(new Object[] {position.paragraphIndex, position.elementIndex, position.charIndex});
		}
	}
}
