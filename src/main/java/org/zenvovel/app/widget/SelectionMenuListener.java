/*
 * Handles clicks in the text-selection menu. The clicked view's id chooses the action: copy the
 * selection to the clipboard, share it, run a web search, or turn it into a bookmark. Selection
 * mode ends afterwards. Copy and share first pass the text through the book's DRM copy allowance.
 * If that leaves nothing, nothing happens and selection stays on.
 */
package org.zenvovel.app.widget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import app.actions.ReaderActivityBase;
import app.actions.SnackbarHelper;
import app.actions.StringRes;

import util.ViewFinder;

import infoview.InfoViewIds;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.text.lcp.DRMInfo;
import org.zenvovel.text.view.SelectionInfo;

final class SelectionMenuListener implements View.OnClickListener {
    private final TextWidgetExt widget;
    private final SelectionInfo selection;

    public SelectionMenuListener(TextWidgetExt widget, SelectionInfo selection) {
        this.widget = widget;
        this.selection = selection;
    }

    /**
     * A negative charsLeftToCopy means no limit, and the text is returned whole. Otherwise the
     * text is cut to the remaining allowance, and a cut length above zero is reported as consumed.
     * For example, with 10 left, a 25-character selection yields its first 10 characters. With 0
     * left, the result is empty and nothing is reported.
     */
    private String applyDrmLimit(String text) {
        final DRMInfo info = DRMInfo.info(widget.getBook(), null);
        if (info != null && info.charsLeftToCopy >= 0) {
            final int cutoff = Math.min(text.length(), info.charsLeftToCopy);
            if (cutoff > 0) {
                info.notifyCharsCopied(cutoff);
            }
            text = text.substring(0, cutoff);
        }
        return text;
    }

    @Override
    public void onClick(final View view) {
        // With no hosting activity found, the click is ignored.
        final ReaderActivityBase activity = (ReaderActivityBase) ViewFinder.findActivity(widget);
        if (activity == null)
            return;

        final String text = selection.getText();
        final int viewId = view.getId();
        // previousPageButton copies, nextPageButton shares, primaryButton searches and
        // secondaryButton bookmarks. Other ids do nothing.
        if (viewId == InfoViewIds.previousPageButton) {
            final String target = applyDrmLimit(text);
            if (target.length() > 0) {
                final ClipboardManager clipboard = (ClipboardManager) activity.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("FBReader", target));
                // Below API 33 a snackbar confirms the copy for 3000 ms. From API 33 on, the
                // system shows its own clipboard confirmation.
                if (Build.VERSION.SDK_INT < 33)
                    SnackbarHelper.showMessage(activity, activity.getResources().getString(StringRes.selection_copied, target), 3000);
                widget.endSelectionMode();
            }
        } else if (viewId == InfoViewIds.nextPageButton) {
            final String target = applyDrmLimit(text);
            if (target.length() > 0) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, target);
                final AbstractBook book = widget.getBook();
                if (book != null) {
                    final String title = book.getTitle();
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(StringRes.selection_share_subject, title));
                }
                try {
                    // If no app can handle the chooser, the exception is swallowed and selection
                    // still ends.
                    activity.startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e) {
                }
                widget.endSelectionMode();
            }
        } else if (viewId == InfoViewIds.primaryButton) {
            // The search query is the selection as returned by getText. The DRM allowance is
            // applied only on the copy and share paths.
            final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, text);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            widget.endSelectionMode();
        } else if (viewId == InfoViewIds.secondaryButton) {
            // The bookmark built from the selection goes to the widget's bookmark-activated
            // notification before selection mode ends.
            widget.notifyBookmarkActivated(widget.createBookmarkFromSelection(selection));
            widget.endSelectionMode();
        }
    }
}
