/*
 * Shape made of rects that can be drawn, hit-tested and measured against a point.
 */
package app.fonts;

import java.util.List;

public interface Region {
    List getRects();

    void draw(android.graphics.Canvas canvas, PageRenderer painter, int mode);

    boolean isOutside(int x, int y);

    int distanceTo(int x, int y);
}
