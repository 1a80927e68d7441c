/*
 * Lists the bookmarks of one book for a ListView, and each row shows the bookmark's style color,
 * its text and an index number. attach registers for library events and starts a load. Each load
 * runs on a new thread, pages through the store, sorts the result with the callbacks' comparator
 * and hands it back to the UI thread. A request counter lets only the newest load be applied, and
 * detach bumps that counter so loads still running are dropped. Events about this book's
 * bookmarks, or any style change, trigger a reload.
 */
package app.navpanel;

import util.ActivityLookup;
import util.ColorHelper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookSeries;
import org.zenvovel.book.BookStyle;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryApi;
import org.zenvovel.md.color.ColorView;

final class BookmarkAdapter extends android.widget.BaseAdapter
  implements LibraryApi.Listener {
  private final ReaderActivity activity;
  private final Book book;
  private final ReaderActivity.BookmarkSource callbacks;
  /**
   * Replaced as a whole in publishResults and only read by the adapter methods after that.
   */
  private final List items = new java.util.ArrayList();
  /**
   * Maps a style id to its BookStyle and is used to color each row's swatch.
   */
  private final Map styles = new java.util.HashMap();

  /**
   * Generation counter that is incremented on each reload and on detach. A load carries the value
   * it started with, and its result is applied only if that value still matches.
   */
  private int requestId;

  private boolean active;

  BookmarkAdapter(ReaderActivity activity, Book book, ReaderActivity.BookmarkSource callbacks) {
    this.activity = activity;
    this.book = book;
    this.callbacks = callbacks;
  }

  /**
   * Runs on the UI thread. A result that arrives after detach, or after a newer request (for
   * example load 3 finishing once requestId is already 4), is ignored, so the list never shows
   * stale or out-of-order data.
   */
  private void publishResults(int requestId, List bookmarks, Map styles) {
    if (!active || requestId != this.requestId) return;
    items.clear();
    items.addAll(bookmarks);
    this.styles.clear();
    this.styles.putAll(styles);
    notifyDataSetChanged();
  }

  /**
   * Runs off the UI thread. It fetches pages of 50 until the store returns an empty page, so 120
   * bookmarks take pages of 50, 50 and 20, then one empty page.
   */
  private void loadBooks(int requestId) {
    final org.zenvovel.library.LibraryStore store =
      org.zenvovel.library.LibraryStore.instance(activity);
    final List<Bookmark> loaded = new java.util.ArrayList<>();
    BookSeries query = new BookSeries(book, 50);
    while (true) {
      final List page = store.bookmarks(query);
      if (page.isEmpty()) break;
      loaded.addAll(page);
      query = query.next();
    }
    final ReaderActivity.BookmarkSource source = callbacks;
    // The order comes from the callbacks' move comparator rather than from the store's order.
    loaded.sort((f0, f1) -> source.move(f0, f1));
    final Map styles = new java.util.HashMap();
    for (Object obj : store.bookmarkStyles()) {
      BookStyle style = (BookStyle) obj;
      styles.put(style.id, style);
    }

    // Adapter state is only changed on the UI thread, so the finished result is posted there.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishResults(requestId, loaded, styles);
      }
    });
  }

  private void requestReload() {
    // The pre-increment gives this request its own id, and the thread captures that id.
    final int requestId = ++this.requestId;
    new Thread(() -> loadBooks(requestId)).start();
  }

  /**
   * A missing style, or a style without a color, shows a crossed-out transparent swatch instead of
   * a fill.
   */
  private static void applyStyleColor(ColorView colorView, BookStyle style) {
    Integer argb = (style != null && ColorHelper.hasColor(style.color))
      ? ColorHelper.toColor(style.color) : null;
    if (argb != null) {
      colorView.setCrossed(false);
      colorView.setBackgroundColor(argb.intValue());
    } else {
      colorView.setCrossed(true);
      colorView.setBackgroundColor(0);
    }
  }

  // ListAdapter implementation
  @Override
  public Bookmark getItem(int position) {
    return (Bookmark) items.get(position);
  }

  @Override
  public void onBuildEvent(LibraryApi.BuildStatus event) {}

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    return getItem(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(LayoutIds.bookmarkItem, parent, false);
    }
    final Bookmark bookmark = getItem(position);

    ColorView colorView = (ColorView) ActivityLookup.findView(convertView, DecoratingBackend.colorView);
    applyStyleColor(colorView, (BookStyle) styles.get(bookmark.getStyleId()));

    TextView textView = (TextView) ActivityLookup.findView(convertView, DecoratingBackend.bookmarkTextView);
    textView.setText(bookmark.getText());

    TextView numberView = (TextView) ActivityLookup.findView(convertView, DecoratingBackend.countView);
    // The index is shown only when it is greater than zero; zero or a negative value leaves the
    // label blank.
    numberView.setText(callbacks.indexOf(bookmark) > 0
      ? String.valueOf(callbacks.indexOf(bookmark)) : "");

    return convertView;
  }

  void attach() {
    active = true;
    org.zenvovel.library.LibraryStore.instance(activity).addListener(this);
    requestReload();
  }

  void detach() {
    active = false;
    // Invalidates any load still running, so its post to the UI thread does nothing.
    ++requestId;
    org.zenvovel.library.LibraryStore.instance(activity).removeListener(this);
  }

  void openBookmark(int position) {
    final Bookmark bookmark = getItem(position);
    // The opened mark is saved to the store before the callbacks are told about the selection.
    bookmark.markOpened();
    org.zenvovel.library.LibraryStore.instance(activity).saveBookmark(bookmark);
    callbacks.select(bookmark);
  }

  // LibraryApi.Listener implementation
  @Override
  public void onBookEvent(BookEvent event) {
    switch (event.type) {
      case BookmarksUpdated:
        final Book eventBook = (Book) event.getBook();
        // Updates for other books, or updates with no book, are ignored.
        if (eventBook == null || eventBook.getId() != book.getId()) break;
        requestReload();
        break;
      case BookmarkStyleChanged:
        // A style change can alter any row's color, so it reloads whichever book the event names.
        requestReload();
        break;
    }
  }
}
