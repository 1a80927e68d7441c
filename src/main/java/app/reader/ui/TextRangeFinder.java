/*
 * Turns a character length into an end position in the page view for a range starting at a given
 * position, which BookPageRange uses for bookmarks that store a length but no end.
 */
package app.reader.ui;

import text.PositionSource;
import position.TextPosition;
import model.FixedPosition;

import org.zenvovel.text.view.TextCursor;
import org.zenvovel.text.view.ParagraphElement;
import org.zenvovel.text.view.TextPageView;
import org.zenvovel.text.view.WordElement;

abstract class TextRangeFinder {
    // Walks words forward from the start position until the given number of characters is covered.
    static TextPosition find(PositionSource startPosition, int length, TextPageView pageView) {
        // Any non-empty cursor of the view serves as the seed; an empty view yields null.
        TextCursor offsetCursor = pageView.getStartCursor();
        if (offsetCursor.isEmpty()) {
            offsetCursor = pageView.getEndCursor();
        }
        if (offsetCursor.isEmpty()) {
            return null;
        }

        TextCursor cursor = new TextCursor(offsetCursor);
        cursor.moveToPosition(new FixedPosition(startPosition));
        WordElement match = null;

        while (length > 0) {
            if (!cursor.isAtParagraphEnd()) {
                ParagraphElement elem = cursor.currentElement();
                if (elem instanceof WordElement) {
                    // One character is counted between consecutive words for their separator. With
                    // words "ab" and "cde" and length 6, the remainder goes 6-2=4, then 4-1-3=0,
                    // and the loop stops. Elements that are not words cost nothing.
                    if (match != null) {
                        --length;
                    }
                    match = (WordElement) elem;
                    length -= match.length();
                }

                cursor.stepForward();
            } else if (!cursor.moveToNextParagraph()) {
                break;
            }
        }

        // The cursor has already stepped past the last counted word, and the character offset is
        // set to that word's length. Null if no word was met.
        return match != null ? new TextPosition(cursor.getParagraphIndex(), cursor.getElementIndex(), match.length()) : null;
    }
}
