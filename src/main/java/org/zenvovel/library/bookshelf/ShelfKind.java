/*
 * Lists the shelf kinds, each carrying a string resource id for its label. author, series and
 * custom carry -1 in place of a resource id.
 */
package org.zenvovel.library.bookshelf;

public enum ShelfKind {
  recentlyOpened(ResourceIds.shelfRecentlyOpened),
  recentlyAdded(ResourceIds.shelfRecentlyAdded),
  favorites(ResourceIds.shelfFavorites),
  allTitles(ResourceIds.shelfAllTitles),
  allAuthors(ResourceIds.shelfAllAuthors),
  allSeries(ResourceIds.shelfAllSeries),
  failedUploads(ResourceIds.shelfFailedUploads),
  author(-1),
  series(-1),
  importFiles(ResourceIds.shelfImportFiles),
  custom(-1);

  final int stringResourceId;

  ShelfKind(int i) {
    this.stringResourceId = i;
  }
}
