package org.zenvovel.app.widget;

import app.reader.ui.ElementTapHandler;
import app.textposition.MapDataPosition;
import app.textposition.Position;

/**
 * Handles taps on map data by reading aloud with that map's keys as audio sources.
 */
final class ReadAloudMessageHandler extends ElementTapHandler {
  ReadAloudMessageHandler(TextWidgetExt widget) {
    super(widget, MapDataPosition.class);
  }

  @Override
  protected void onHit(Position position, Position.Filter filter) {
    final MapDataPosition mapPosition = (MapDataPosition) position;
    ((TextWidgetExt)owner).startReadAloudWithSources(mapPosition);
  }
}
