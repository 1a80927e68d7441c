/*
 * Builds, without showing it, a non-cancelable dialog with no icon whose message is an HTML
 * resource string formatted with the book title. The title is HTML-escaped first, so any markup in
 * it shows as plain text.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import org.zenvovel.book.Book;
import org.zenvovel.md.MonochromeDialogBuilder;

public abstract class BookInfoDialogs {
  public static MonochromeDialogBuilder createInfoDialog(Context context, Book book) {
    final MonochromeDialogBuilder builder = new MonochromeDialogBuilder(context);
    builder.setIcon(0);
    builder.setCancelable(false);
    builder.setTitle(ResourceIds.infoDialogTitle);
    builder.setMessage(Html.fromHtml(context.getString(ResourceIds.infoDialogMessage, TextUtils.htmlEncode(book.getTitle()))));
    return builder;
  }
}
