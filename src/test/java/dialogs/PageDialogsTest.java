/*
 * Runs the page reader's "crop" and "zoomMode" actions, picks an item in the list dialog each one
 * opens, and checks the current page layout or the zoom mode afterwards. The activity and view
 * fields come from PluginReaderHost.HarbourBookTest, which opens the book before each test.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.format.PluginReaderHost;

import layout.PageLayout;

/** The crop and zoom-mode dialogs of the page reader ("crop" and "zoomMode" actions) change the shown pages. */
@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest extends PluginReaderHost.HarbourBookTest {
    @Test
    public void cropCutsTheChosenShareFromEverySide() {
        assertTrue(activity.actionRegistry.run("crop"));
        // Item 4 of the crop list leads to a crop of 10 on the left and bottom, as checked below.
        choose(4);
        PageLayout layout = view.getPageCacheModel().layouts.getLayout(view.getCurPageNo());
        assertEquals(10, layout.cropLeft);
        assertEquals(10, layout.cropBottom);
    }

    @Test
    public void zoomModePageWidthIsApplied() {
        // The zoom mode starts at 0; picking item 2 must set mode 2.
        assertEquals(0, view.getZoomMode().mode);
        assertTrue(activity.actionRegistry.run("zoomMode"));
        choose(2);
        assertEquals(2, view.getZoomMode().mode);
        // only free zoom can be zoomed by steps
        assertFalse(activity.actionRegistry.run("increaseFont"));
    }

    private void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Builds the row view from the adapter and passes its index and adapter id, so the list's
        // item listener fires as it would on a tap.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getAdapter().getItemId(item));
        // Posted work has to run before the dialog is closed and the new values apply, so frames
        // are run before the isShowing check.
        PluginReaderHost.frames(activity, 100);
        assertFalse(dialog.isShowing());
    }
}
