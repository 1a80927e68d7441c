/*
 * Opens a tapped hyperlink by passing its id, as the URL, to UrlHelper together with the owning
 * widget's reader activity.
 */
package org.zenvovel.app.widget;

import links.LinkTapHandler;
import app.reader.ui.ReaderView;
import app.textposition.ElementPosition;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.common.UrlHelper;

public class BookInfoHandler extends LinkTapHandler {
  public BookInfoHandler(ReaderView readerView) {
    super(readerView);
  }

  @Override
  protected void onHit(RangePosition position, HitTarget filter) {
    final FBReaderTextActivity a = ((TextWidgetExt) owner).getReaderActivity();
    // Without an attached activity there is no context to open the URL, so the tap is dropped.
    if (a == null) {
      return;
    }
    UrlHelper.openUrl(a, ((ElementPosition) position).hyperlink.id);
  }
}
