/*
 * Each test opens the same generated FB2 book through ReaderFixture and clicks the reader's own
 * buttons. The font size popup's two steps up must lengthen the book and its two steps down must
 * restore the page count; the exit button must finish the activity.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import app.actions.ViewIds;

/** The reader's own buttons on the open book: font size up and down, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class ReaderActionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReaderFixture open() throws Exception {
        return ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(6));
    }

    /**
     * A frame is drawn first so the layout runs; the total is then read from the footer's scroller
     * once it exists.
     */
    private static int pageCount(ReaderFixture reader) throws InterruptedException {
        reader.drawFrame();
        return ReaderFixture.waitFor(() -> reader.view.getScroller() == null ? null : reader.view.getScroller().total);
    }

    @Test
    public void fontSizeButtonsChangeTheLayout() throws Exception {
        ReaderFixture reader = open();
        int pages = pageCount(reader);
        reader.activity.findViewById(ViewIds.fontSizeButton).performClick();
        ReaderFixture.idle();
        // The increase and decrease buttons live in a popup window, so they are looked up across
        // windows, not in the activity's view tree.
        View increase = ReaderFixture.findInWindows(ViewIds.increaseFontButton);
        assertNotNull("the font size popup", increase);
        increase.performClick();
        increase.performClick();
        ReaderFixture.idle();
        int larger = pageCount(reader);
        assertTrue(pages + " -> " + larger, larger > pages);
        ReaderFixture.findInWindows(ViewIds.decreaseFontButton).performClick();
        ReaderFixture.findInWindows(ViewIds.decreaseFontButton).performClick();
        ReaderFixture.idle();
        // Two steps down after two steps up must give exactly the starting page count.
        assertEquals(pages, pageCount(reader));
    }

    @Test
    public void exitButtonClosesTheReader() throws Exception {
        ReaderFixture reader = open();
        reader.activity.findViewById(ViewIds.exitButton).performClick();
        // Checked straight after the click, with no idling, so the finish must happen within the
        // click itself.
        assertTrue(reader.activity.isFinishing());
    }

}
