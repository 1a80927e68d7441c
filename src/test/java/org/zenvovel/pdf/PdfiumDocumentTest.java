/*
 * Builds a two-page PDF locked with a user password through PluginReaderHost, opens it in the
 * plugin reader, and answers the password dialogs it raises. message reads a dialog's text, and
 * answer types a password and presses the positive button. The book must stay closed after a wrong
 * password and open on its first page after the right one.
 */
package org.zenvovel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.geometerplus.fbreader.plugin.base.PluginView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.format.FBReaderExt;
import org.zenvovel.app.format.PluginReaderHost;

/** A PDF with a user password asks for it, refuses a wrong one and opens with the right one. */
@RunWith(RobolectricTestRunner.class)
public class PdfiumDocumentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passwordIsAskedAndChecked() throws Exception {
        File book = PluginReaderHost.pdf(folder.getRoot(), "logbook.pdf", "tide", "Secret soundings.", "Second page.");
        FBReaderExt activity = PluginReaderHost.open(book).get();
        PluginView view = activity.getReaderView();

        // The password dialog is expected before any page has been loaded.
        Dialog ask = PluginReaderHost.waitFor(() -> ShadowDialog.getLatestDialog());
        assertEquals("This document is protected by a password", message(ask));
        assertFalse(view.getPageCacheModel().isOpened());

        answer(ask, "storm");
        // Waits for a different dialog object, because the first one stays the latest dialog until
        // the refusal is shown.
        Dialog again = PluginReaderHost.waitFor(() -> ShadowDialog.getLatestDialog() != ask ? ShadowDialog.getLatestDialog() : null);
        assertEquals("Wrong password", message(again));
        assertFalse(view.getPageCacheModel().isOpened());

        answer(again, "tide");
        PluginReaderHost.waitFor(() -> view.getBook() != null && view.getPageCacheModel().isReady() ? view : null);
        // total counts the pages, one for each page text passed to pdf.
        assertEquals(2, view.getScroller().total);
        // The page text is passed as the assertion message, so a failure shows what was actually
        // rendered.
        assertTrue(view.getPageStartText(), view.getPageStartText().startsWith("Secret soundings."));
    }

    private static String message(Dialog dialog) {
        // The dialog must still be showing before its text is read.
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(app.zalnemex.R.id.message);
        return message.getText().toString();
    }

    private static void answer(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(app.zalnemex.R.id.input)).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
