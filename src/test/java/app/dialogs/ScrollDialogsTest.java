/*
 * Runs the "intersection" and "pageWay" actions and picks a row in each list dialog; the host base
 * class supplies the activity and the zoomable view. The overlap dialog applies its row on the
 * positive button and sets the horizontal and vertical overlap together. The page-way dialog
 * applies and closes as soon as a row is chosen.
 */
package app.dialogs;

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

/** The overlap and page-way dialogs ("intersection" and "pageWay" actions) set how a zoomed page is walked. */
@RunWith(RobolectricTestRunner.class)
public class ScrollDialogsTest extends PluginReaderHost.HarbourBookTest {
    @Test
    public void overlapIsSetAcrossAndDown() {
        assertTrue(activity.actionRegistry.run("intersection"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 4 must set the overlap to 20 both across and down.
        choose(dialog, 4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The host is advanced so the dialog can close and the view can take the new values before
        // the checks.
        PluginReaderHost.frames(activity, 100);
        assertFalse(dialog.isShowing());
        assertEquals(20, view.getIntersections().horizontal);
        assertEquals(20, view.getIntersections().vertical);
    }

    @Test
    public void pageWayColumnsFirst() {
        // The default walk is across first, so choosing row 1 below must switch it to down first.
        assertTrue(view.isHorizontalFirst());
        assertTrue(activity.actionRegistry.run("pageWay"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No button is pressed here: choosing the row alone applies the setting and closes the
        // dialog.
        choose(dialog, 1);
        PluginReaderHost.frames(activity, 100);
        assertFalse(dialog.isShowing());
        assertFalse(view.isHorizontalFirst());
    }

    /**
     * Builds the row view with the adapter, as the list would, and fires the item click with the
     * adapter's id, so the dialog's listener gets the same arguments as on a real tap.
     */
    private static void choose(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getAdapter().getItemId(item));
    }
}
