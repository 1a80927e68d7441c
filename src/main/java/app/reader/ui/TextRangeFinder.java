package app.reader.ui;

import app.text.PositionSource;
import app.text.TextPosition;

import org.zenvovel.text.view.TextCursor;
import org.zenvovel.text.view.TextElement;
import org.zenvovel.text.view.TextPageView;
import org.zenvovel.text.view.TextWord;

abstract class TextRangeFinder {
    // Walks words forward from the start position until the given number of characters is covered.
    static TextPosition find(PositionSource startPosition, int length, TextPageView pageView) {
        // Any non-null page cursor is enough to create a cursor that can be moved. The result is
        // null when the page has neither a start nor an end cursor.
        TextCursor offsetCursor = pageView.getStartCursor();
        if (offsetCursor.isNull()) {
            offsetCursor = pageView.getEndCursor();
        }
        if (offsetCursor.isNull()) {
            return null;
        }

        TextCursor cursor = new TextCursor(offsetCursor);
        cursor.moveTo(startPosition);
        TextWord match = null;

        while (length > 0) {
            if (!cursor.isEndOfParagraph()) {
                TextElement elem = cursor.getElement();
                if (elem instanceof TextWord) {
                    // One character is counted between consecutive words as a separator. For
                    // "hello world" with length 11, the count goes 11-5=6, then 6-1-5=0, and the
                    // loop stops.
                    if (match != null) {
                        --length;
                    }
                    match = (TextWord) elem;
                    length -= match.length();
                }

                cursor.nextWord();
            } else if (!cursor.nextParagraph()) {
                break;
            }
        }

        // Built from where the cursor stopped after the last counted word, with that word's length
        // as the third value. Null when no word was seen.
        return match != null ? new TextPosition(cursor.getParagraphIndex(), cursor.getElementIndex(), match.length()) : null;
    }
}
