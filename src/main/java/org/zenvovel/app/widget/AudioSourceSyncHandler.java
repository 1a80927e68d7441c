/*
 * Reacts to a tap on a book element by asking the owning widget's reader activity to show bookmark
 * actions for that element's book.
 */
package org.zenvovel.app.widget;

import app.actions.ReaderActivityBase;
import app.reader.ui.ElementTapHandler;
import app.reader.ui.ReaderView;
import app.textposition.BookPosition;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

public class AudioSourceSyncHandler extends ElementTapHandler {
  AudioSourceSyncHandler(ReaderView readerView) {
    // Passes BookPosition as the element type this handler matches.
    super(readerView, BookPosition.class);
  }

  @Override
  protected void onHit(RangePosition position, HitTarget filter) {
    final ReaderActivityBase readerActivity = ((TextWidgetExt)owner).getReaderActivity();
    // With no activity attached, the tap does nothing.
    if (readerActivity != null) {
      readerActivity.showBookmarkActions(((BookPosition) position).book);
    }
  }
}
