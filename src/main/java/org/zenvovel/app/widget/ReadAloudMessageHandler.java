/*
 * Starts read-aloud when an element carrying map data is tapped, wrapping that data in
 * AudioSources for the owning widget.
 */
package org.zenvovel.app.widget;

import app.reader.ui.ElementTapHandler;
import app.textposition.MapDataPosition;
import model.AudioSources;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

final class ReadAloudMessageHandler extends ElementTapHandler {
  ReadAloudMessageHandler(TextWidgetExt widget) {
    // Passes MapDataPosition as the element type to match.
    super(widget, MapDataPosition.class);
  }

  @Override
  protected void onHit(RangePosition position, HitTarget filter) {
    final MapDataPosition mapPosition = (MapDataPosition) position;
    ((TextWidgetExt)owner).startReadAloudWith(new AudioSources(mapPosition.data));
  }
}
