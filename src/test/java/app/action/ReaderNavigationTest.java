/*
 * Opens generated FB2 books through ReaderFixture and moves around in them. One test runs the
 * gotoPageNumber action and chooses page 5 in its number picker; another taps a link to a note
 * section and runs exit to come back; a third taps the page's centre twice to show and hide the
 * toolbar. Each test first draws a frame or waits for the footer's page count, so the book has
 * finished opening before any input.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import app.actions.ViewIds;

/** Moving about the open book: the page-number dialog, a link to a note and back, and a tap in the middle that shows the bars. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class ReaderNavigationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageNumberDialogJumpsAndTheJumpStays() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(8));
        reader.drawFrame();
        // The dialog needs the page count, so the test waits until the footer's scroller reports a
        // total.
        ReaderFixture.waitFor(() -> reader.view.getScroller() == null ? null : reader.view.getScroller().total);
        String first = reader.pageText();
        // The registry must report the action as run.
        assertTrue(reader.activity.actionRegistry.run("gotoPageNumber"));
        ReaderFixture.idle();
        NumberPicker picker = (NumberPicker) ReaderFixture.findInWindows(ViewIds.numberPicker);
        assertNotNull("the page picker", picker);
        // The picker opens on the current page, 1; button1 is the dialog's positive button.
        assertEquals(1, picker.getValue());
        picker.setValue(5);
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // The jump is followed by tasks posted to the main thread; once they have run, the reader is still there.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            reader.drawFrame();
        }
        // The footer must then show page 5, and the text must differ from page 1.
        assertEquals(5, (int) ReaderFixture.waitFor(() -> reader.view.getScroller() == null ? null : reader.view.getScroller().current));
        assertNotEquals(first, reader.pageText());
    }

    @Test
    public void linkTapJumpsToItsNoteAndBackReturns() throws Exception {
        // The generated book is edited in three ways. The xlink namespace is declared, and a link
        // to #n1 is put before the first "Paragraph 1.1", whose dot is escaped because
        // replaceFirst takes a regex. A section n1 holding the note is added before </body>.
        String book = ReaderFixture.longFb2(6)
                .replace("<FictionBook ", "<FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\" ")
                .replaceFirst("<p>Paragraph 1\\.1 ", "<p>See the <a l:href=\"#n1\">note</a> first. Paragraph 1.1 ")
                .replace("</body>", "<section id=\"n1\"><p>Note one: the landing had no roof.</p></section></body>");
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "notes.fb2", book);
        reader.drawFrame();
        String first = reader.pageText();
        // Finds the screen point of an element whose hit range is an ElementPosition with a
        // hyperlink of type 1; null if none is on the first page.
        android.graphics.Point link = reader.findElement(hit -> hit.range instanceof app.textposition.ElementPosition
                && ((app.textposition.ElementPosition) hit.range).hyperlink.type == 1);
        assertNotNull("the link on the first page", link);
        reader.tap(link.x, link.y);
        String note = reader.waitForPageOtherThan(first);
        assertTrue(note.startsWith("Note one"));
        // While the note is shown, exit returns to the first page instead of finishing the
        // activity.
        assertTrue(reader.activity.actionRegistry.run("exit"));
        assertEquals(first, reader.waitForPageOtherThan(note));
        assertFalse(reader.activity.isFinishing());
    }

    /**
     * A down and an up 80 ms apart at the view's centre, with no moves, so it is a tap and not a
     * swipe.
     */
    private static void tapMiddle(ReaderFixture reader) {
        float x = reader.view.getWidth() / 2f;
        float y = reader.view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        reader.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap is confirmed once no second tap follows; the bars then slide in or out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 500));
        reader.drawFrame();
    }

    @Test
    public void tapInTheMiddleShowsAndHidesTheBars() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(3));
        // the book has finished opening once the footer counts its pages
        reader.drawFrame();
        ReaderFixture.waitFor(() -> reader.view.getScroller() == null ? null : reader.view.getScroller().total);
        View toolbar = reader.activity.findViewById(ViewIds.toolbar);
        // The bars start hidden; the first tap shows the toolbar and the second sets it to GONE,
        // with isChromeVisible following each time.
        assertFalse(reader.activity.isChromeVisible());
        tapMiddle(reader);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(reader.activity.isChromeVisible());
        tapMiddle(reader);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(reader.activity.isChromeVisible());
    }
}
