package app.selection;

import entity.TextElement;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Selection between two element positions. The selection is empty exactly when start is null.
 * start and end keep the order they were set in, so getStart and getEnd order them when read. All
 * access is synchronized on this instance.
 */
public final class TextSelection {
  private Position start;
  private Position end;
  private boolean hasStartPoint;
  private boolean hasEndPoint;

  public final PointF startPoint = new PointF();
  public final PointF endPoint = new PointF();
  /**
   * Elements gathered by the last collectElements call; setBounds and clear empty it.
   */
  private final List elements = new ArrayList();

  /**
   * Returns the selection's end {@link Position}
   *
   * @return the end position
   */
  public synchronized Position getEnd() {
    if (isEmpty()) {
      return null;
    }
    // start and end may be stored in either order, so the later of the two is returned; on a tie
    // this is end.
    return start.compare(end) <= 0 ? end : start;
  }

  private void resetState() {
    elements.clear();
    hasStartPoint = hasEndPoint = false;
  }

  /**
   * Clears the selection
   */
  public synchronized void clear() {
    start = end = null;
    resetState();
  }

  /**
   * Sets the selection's end point element
   *
   * @param e the new end point element
   * @return {@code true} on success, {@code false} if the selection is empty,
   *   {@code e} is {@code null} or {@code e} is at the current end position
   */
  public synchronized boolean setEnd(TextElement e) {
    // An unchanged end is rejected as well, so false also means nothing moved.
    if (isEmpty() || e == null || Position.isAt(end, e)) {
      return false;
    }
    // Collected elements and point flags are not reset here; they stay from the previous
    // collectElements call until it runs again.
    end = new Position(e);
    return true;
  }

  /**
   * Returns the current selection has the end point
   *
   * @return {@code true} if the view's current selection has the end point
   */
  public synchronized boolean hasEnd() {
    return hasEndPoint;
  }

  /**
   * Returns the current selection has the start point
   *
   * @return {@code true} if the view's current selection has the start point
   */
  public synchronized boolean hasStart() {
    return hasStartPoint;
  }

  /**
   * Selects one element
   *
   * @param e the element to select
   * @return {@code true} on success
   */
  public synchronized boolean setSingle(TextElement e) {
    if (e == null) {
      return false;
    }
    setBounds(e, e);
    return true;
  }

  /**
   * Returns {@code true} if this text selection is empty
   *
   * @return {@code true} if this text selection is empty
   */
  public synchronized boolean isEmpty() {
    return start == null;
  }

  /**
   * Returns the index of the first and the last selected element
   * from the specified {@code elements}
   *
   * @param elements the elements to search through
   * @return the array containing the indices or {@code null} if
   *   not found
   */
  public synchronized int[] findSelectionRange(List elements) {
    if (isEmpty()) {
      return null;
    }
    final Position start = getStart();
    final Position end = getEnd();

    int startIndex = -1;
    int endIndex = -1;
    // The whole list is scanned. When several elements share a position, the last match wins for
    // both indices.
    for (int i = 0; i < elements.size(); i++) {
      final TextElement el = (TextElement)elements.get(i);
      if (Position.isAt(start, el)) {
        startIndex = i;
      }
      if (Position.isAt(end, el)) {
        endIndex = i;
      }
    }
    // null when either bound is absent from the list or the end is found before the start.
    return (startIndex >= 0 && endIndex >= startIndex) ?
      new int[] { startIndex, endIndex } : null;
  }

  /**
   * Returns the selected {@link TextElement}s
   *
   * @return the selected elements, maybe an empty {@link List} but
   *   not {@code null}
   */
  public synchronized List getSelectedElements() {
    if (elements.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    final List result = new ArrayList();
    for (Iterator it = elements.iterator(); it.hasNext(); ) {
      // The result holds the elements' rectangles flattened into one list, not the elements
      // themselves.
      result.addAll(((TextElement)it.next()).rects);
    }
    return result;
  }

  /**
   * Returns selected {@link TextElement}s local to the {@code page}
   *
   * @param page the page
   * @return the selected elements, maybe an empty {@link List} but
   *   not {@code null}
   */
  public synchronized List getElementsOnPage(int page) {
    if (elements.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    final List result = new ArrayList();
    for (Iterator it = elements.iterator(); it.hasNext(); ) {
      final TextElement e = (TextElement)it.next();
      if (e.pageIndex == page) {
        result.addAll(e.rects);
      }
    }
    return result;
  }

  /**
   * Moves the start point to the end point when {@code toEnd} is {@code true}
   * and the start precedes the end, or when {@code toEnd} is {@code false}
   * and the start follows the end.
   *
   * This method does nothing when {@link #isEmpty()} returns {@code true}.
   *
   * @param toEnd selects which ordering of start and end triggers the move
   */
  public synchronized void moveStart(boolean toEnd) {
    if (isEmpty()) {
      return;
    }
    // With toEnd, a start before the end collapses onto it; without toEnd, a start after the end
    // does. Either way both fields then refer to the same Position.
    if (toEnd ? start.compare(end) < 0 : start.compare(end) > 0) {
      start = end;
    }
  }

  /**
   * Sets the selection's start and end {@link Position} objects and resets
   * the private mutator fields.
   *
   * @param start the start point
   * @param end the end point
   */
  public synchronized void setBounds(TextElement start, TextElement end) {
    this.start = new Position(start);
    this.end = new Position(end);
    resetState();
  }

  /**
   * Returns the selection's start {@link Position}
   *
   * @return the start position
   */
  public synchronized Position getStart() {
    if (isEmpty()) {
      return null;
    }
    return start.compare(end) <= 0 ? start : end;
  }

  /**
    * Collects the {@link TextElement}s which are within the selection's
    * {@link Position} range.
    * <p>
    * Additionally sets the {@link #startPoint} and {@link #endPoint}
    * screen coordinates.
    *
    * @param elements the element to select
    */
  public synchronized void collectElements(List elements) {
    // Reset first, so an empty selection also leaves no stale elements or point flags.
    resetState();

    if (isEmpty()) {
      return;
    }

    Position start = getStart();
    Position end = getEnd();

    for (Iterator it = elements.iterator(); it.hasNext(); ) {
      final TextElement e = (TextElement)it.next();
      // Keeps elements between start and end inclusive, ordered by page, then x, then y.
      if (Position.compareAt(start, e.pageIndex, e.start, e.end) > 0 ||
        Position.compareAt(end, e.pageIndex, e.start, e.end) < 0) {
        continue;
      }

      this.elements.add(e);
      // An element without rects is still selected, but it cannot supply a handle point.
      if (e.rects.isEmpty()) {
        continue;
      }

      if (Position.isAt(start, e)) {
        final RectF firstRect = (RectF)e.rects.get(0);
        // The start handle sits on the left edge of the first rect, vertically centred; top 10 and
        // bottom 30 give y 20.
        startPoint.set(firstRect.left, (firstRect.top + firstRect.bottom) / 2);
        hasStartPoint = true;
      }

      if (Position.isAt(end, e)) {
        final List rects = e.rects;
        final RectF lastRect = (RectF)rects.get(rects.size() - 1);
        // The end handle uses the right edge of the last rect, also vertically centred.
        endPoint.set(lastRect.right, (lastRect.top + lastRect.bottom) / 2);
        hasEndPoint = true;
      }
    }
  }

  /**
   * Stores text selection coordinates.
   */
  public static final class Position implements Comparable {
    public final int page;
    public final int start;
    public final int end;

    /**
     * Compares the position with the specified coordinates.
     *
     * @return -1, 0 or 1 if the position is respectively lower, equal
     *   or greater than the coordinates
     */
    static int compareAt(Position pos, int page, int start, int end) {
      return pos.compareCoords(page, start, end);
    }

    /**
     * Returns whether the {@code pos} is equal to the element's coordinates
     */
    static boolean isAt(Position pos, TextElement e) {
      return pos.matches(e);
    }

    private int compareCoords(int page2, int start2, int end2) {
      // Page decides first, then the start; the end only breaks ties between equal starts.
      int ret = Integer.compare(page, page2);
      if (ret == 0) {
        ret = Integer.compare(start, start2);
      }
      if (ret == 0) {
        ret = Integer.compare(end, end2);
      }
      return ret;
    }

    private boolean matches(TextElement e) {
      return page == e.pageIndex && start == e.start && end == e.end;
    }

    @Override
    public int compareTo(Object another) {
      return compare((Position)another);
    }

    /**
     * Compares this position with the specified position
     *
     * @param another the reference
     * @return 0 if equal, -1 if lower, +1 if greater
     */
    public int compare(Position another) {
      return compareCoords(another.page, another.start, another.end);
    }

    /**
     * Copies the coordinates, so later changes to the element's fields do not move this position.
     */
    private Position(TextElement e) {
      page = e.pageIndex;
      start = e.start;
      end = e.end;
    }
  }
}
