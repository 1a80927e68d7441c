/*
 * Handles taps on the text-selection action buttons of a plugin reader view. Each tap takes the
 * current selection from the page cache model and trims its text. The tapped view's id then picks
 * one action: copy, share, web search or saving a highlight bookmark. Copy and share first cut the
 * text to the book's DRM copy allowance.
 */
package app.selection;

import util.ViewFinder;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.text.lcp.DRMInfo;
import org.geometerplus.fbreader.plugin.base.PluginView;
import org.geometerplus.fbreader.plugin.base.BasePluginActivity;

import infoview.InfoViewIds;
import pages.PageSnapshot;
import model.FixedPosition;
import app.actions.SnackbarHelper;
import app.actions.StringRes;

public class CopyShareClickListener implements View.OnClickListener {
  private final PluginView pluginView;

  public CopyShareClickListener(PluginView pluginView) {
    this.pluginView = pluginView;
  }

  /**
   * Cuts the text to the DRM characters still allowed for copying and records how many were used.
   * For example, a 10-character text with 4 left returns its first 4 characters and reports 4.
   * With 0 left it returns an empty string and reports nothing. With no DRM info, or a negative
   * allowance, the text comes back whole.
   */
  private String applyCopyLimit(String text) {
    final DRMInfo info = DRMInfo.info(pluginView.getBook(), null);
    if (info != null && info.charsLeftToCopy >= 0) {
      final int truncateTextLimit = Math.min(
        text.length(), info.charsLeftToCopy);
      if (truncateTextLimit > 0) {
        info.notifyCharsCopied(truncateTextLimit);
      }
      return text.substring(0, truncateTextLimit);
    }
    return text;
  }

  @Override
  public void onClick(View view) {
    final BasePluginActivity a = (BasePluginActivity)ViewFinder.findActivity(pluginView);

    final TextSelection selection = pluginView.getPageCacheModel().textSelection;
    if (selection == null) {
      return;
    }
    final TextSelection.Position selectionStart = selection.getStart();
    final TextSelection.Position selectionEnd = selection.getEnd();
    // getStart and getEnd return null for an empty selection. They also order the two ends, so
    // selectionStart never follows selectionEnd.
    if (selectionStart == null || selectionEnd == null) {
      return;
    }

    final Book book = pluginView.getBook();
    final String text = pluginView.getPageCacheModel().getText(selectionStart, selectionEnd);
    if (book == null || text == null) {
      return;
    }

    final String selectionText = text.trim();
    if (view.getId() == InfoViewIds.previousPageButton) {
      final String clipboardText = applyCopyLimit(selectionText);
      // An empty result leaves the clipboard as it is and does not cancel scrolling.
      if (clipboardText.length() != 0) {
        final ClipboardManager clipboard = (ClipboardManager)
          a.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("ReaderApp",
          clipboardText));
        // The confirmation snackbar appears only below SDK 33, since newer Android versions show
        // their own clipboard notice.
        if (Build.VERSION.SDK_INT < 33) {
          SnackbarHelper.showMessage(a, a.getResources().getString(
            StringRes.selection_copied, clipboardText), 3000);
        }
        pluginView.cancelScroll();
      }
    } else if (view.getId() == InfoViewIds.nextPageButton) {
      final String shareText = applyCopyLimit(selectionText);
      if (shareText.length() != 0) {
        final String bookTitle = book.getTitle();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, a.getResources().getString(
          StringRes.selection_share_subject, bookTitle));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
          a.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
          // ignore
        }
        pluginView.cancelScroll();
      }
    } else if (view.getId() == InfoViewIds.primaryButton) {
      // The search uses the full trimmed text without the copy limit and runs even when that text
      // is empty.
      final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
      intent.putExtra(SearchManager.QUERY, selectionText);
      try {
        a.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // ignore
      }
      pluginView.cancelScroll();
    } else if (view.getId() == InfoViewIds.secondaryButton) {
      // The highlight runs from the start element's start offset on its page to the end element's
      // end offset on its page. It carries the trimmed text and the library's default highlighting
      // style.
      final Bookmark bookmark = new Bookmark(book, "",
        new PageSnapshot(
          new FixedPosition(
            selectionStart.page, selectionStart.start, 0),
          new FixedPosition(
            selectionEnd.page, selectionEnd.end, 0),
          selectionText),
        LibraryClient.getInstance(a).getDefaultHighlightingStyleId(), true);
      a.getSyncHelper().saveBookmark(bookmark);
      pluginView.cancelScroll();
    }
  }
}
