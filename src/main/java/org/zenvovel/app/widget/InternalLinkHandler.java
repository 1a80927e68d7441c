package org.zenvovel.app.widget;

import links.LinkTapHandler;
import app.reader.ui.BookmarkStore;
import app.reader.ui.ReaderView;
import app.textposition.ElementPosition;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

/**
 * Follows a tapped link to a label inside the book (type 1) and marks it visited; the jump can be
 * undone by "exit" (ReaderView.restorePendingJump). Links out of the book go on to BookInfoHandler.
 */
final class InternalLinkHandler extends LinkTapHandler {
  InternalLinkHandler(ReaderView readerView) {
    super(readerView);
  }

  @Override
  protected boolean accepts(RangePosition position) {
    return super.accepts(position) && ((ElementPosition) position).hyperlink.type == 1;
  }

  @Override
  protected void onHit(RangePosition position, HitTarget filter) {
    final String label = ((ElementPosition) position).hyperlink.id;
    final BookmarkStore store = owner.getOpenedBookState();
    if (store != null) {
      store.setSearchText(label);
    }
    owner.gotoTextPosition(label);
  }
}
