package app.selection;

import entity.TextElement;

import util.TextBreaker;

import java.util.List;
import java.util.Locale;

public abstract class SelectionUtils {
  /**
   * Finds word boundaries around the specified selection and returns
   * the result.
   *
   * @param elements the text elements
   * @param selStart the start element index
   * @param selEnd the end element index
   * @param locale the locale of the text
   * @return the array of length 2 with {start; end} indices or {@code null}
   *   if the selection is already between word bounds and hence cannot be
   *   extended
   */
  public static int[] expandSelectionToWords
    (List elements, int selStart, int selEnd, Locale locale) {
    // Both indices must be in range and on the same page; otherwise no expansion is attempted.
    if (selStart < 0 ||
      selEnd < selStart ||
      selEnd >= elements.size() ||
      ((TextElement)elements.get(selStart)).pageIndex != ((TextElement)elements.get(selEnd)).pageIndex) {
      return null; // unexpected
    }
    final int page = ((TextElement)elements.get(selStart)).pageIndex;
    final StringBuilder buf = new StringBuilder();
    final int[] bufStartOffsets = new int[elements.size()];
    final int[] bufEndOffsets = new int[elements.size()];
    for (int i = 0; i < elements.size(); i++) {
      if (((TextElement)elements.get(i)).pageIndex != page) {
        continue;
      }
      // Same-page elements are joined with single spaces, and each element's span is recorded. For
      // example, "ab" then "cd" give spans 0..2 and 3..5. Elements on other pages keep offsets 0.
      if (buf.length() > 0) {
        buf.append(' ');
      }
      bufStartOffsets[i] = buf.length();
      buf.append(((TextElement)elements.get(i)).text);
      bufEndOffsets[i] = buf.length();
    }
    final int[] bounds = TextBreaker.findWordBounds(
      buf.toString(), bufStartOffsets[selStart], bufEndOffsets[selEnd], locale);
    if (bounds == null) {
      return null;
    }
    int leftEl = selStart;
    // Widen outward while a same-page neighbour still overlaps the word bounds.
    while (leftEl > 0 &&
      ((TextElement)elements.get(leftEl - 1)).pageIndex == page &&
      bufEndOffsets[leftEl - 1] > bounds[0]) {
      leftEl--;
    }
    int rightEl = selEnd;
    while (rightEl + 1 < elements.size() &&
      ((TextElement)elements.get(rightEl + 1)).pageIndex == page &&
      bufStartOffsets[rightEl + 1] < bounds[1]) {
      rightEl++;
    }
    // null when the word bounds add no element beyond the current range.
    return (leftEl >= selStart && rightEl <= selEnd) ? null :
      new int[] { leftEl, rightEl };
  }
}
