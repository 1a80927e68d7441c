/*
 * Holds helpers shared by position maps: findPosition asks a map for a target from a position and
 * falls back to the bookmark anchor when that gives null, and checkIndices rejects a null position
 * or negative indices.
 */
package app.position;

import java.util.Objects;

public abstract class PositionNavigation {

    public static BookmarkRequests.NavigationTarget findPosition(
        BookmarkRequests _fileMap,
        TextPosition _position,
        BookmarkRequests.BookmarkAnchor _anchor
    ) {
        BookmarkRequests.NavigationTarget result;

        result = _fileMap.targetAt(_position);
        // The anchor is used only when targetAt returns null.
        if (result != null) return result;

        return _fileMap.targetOf(_anchor);
    }

    public static void checkIndices(position.TextPosition _position) {
        // requireNonNull throws NullPointerException for a null position before any index is read.
        if (Objects.requireNonNull(_position, "position").paragraphIndex < 0 ||
            _position.elementIndex < 0 ||
            _position.charIndex < 0) {
            throw new IllegalArgumentException(
                "Position indices must be non-negative");
        }
    }
}
