/*
 * Opens an FB2 book through ReaderFixture and drives the text reader with key events and synthetic
 * touch sequences. After each input it checks which page is shown by comparing page texts and the
 * footer's page number. The steps depend on one another: each check waits for the page to differ
 * from the previous one, so every input must move exactly one page from where the last left off.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

/** Turning pages in the text reader: volume keys, a tap on the page's right zone, a swipe and the arrow keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class PageTurnTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A full press: down then up, each dispatched through the activity so its key handling sees
     * both.
     */
    private static void press(ReaderFixture reader, int keyCode) {
        reader.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * When fromX equals toX no moves are sent and the sequence is a tap; otherwise five moves 20
     * ms apart walk evenly to toX, and the up comes at 120 ms. Example: from 0.8w to 0.2w the
     * moves land at 0.68w, 0.56w, 0.44w, 0.32w and 0.2w.
     */
    private static void touch(ReaderFixture reader, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        reader.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5 && fromX != toX; i++) {
            reader.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        reader.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // A single tap is confirmed once no second tap follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    @Test
    public void keysTapsAndSwipesTurnThePages() throws Exception {
        // The first page must be page 1 and start with the first chapter's heading.
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(8));
        String first = reader.pageText();
        assertTrue(first, first.startsWith("Chapter 1"));
        assertEquals(1, page(reader));

        // Volume down goes forward: the new page mentions the ferry and the footer shows 2.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        String second = reader.waitForPageOtherThan(first);
        assertTrue(second, second.contains("ferry"));
        assertEquals(2, page(reader));

        // Volume up goes back to exactly the first page's text.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(first, reader.waitForPageOtherThan(second));

        int width = reader.view.getWidth();
        int middle = reader.view.getHeight() / 2;
        // Taps at 90% and then 10% of the width, at mid height, turn forward and then back.
        touch(reader, width * 0.9f, width * 0.9f, middle);
        assertEquals(second, reader.waitForPageOtherThan(first));

        touch(reader, width * 0.1f, width * 0.1f, middle);
        assertEquals(first, reader.waitForPageOtherThan(second));

        // A right-to-left swipe across the middle turns forward once more.
        touch(reader, width * 0.8f, width * 0.2f, middle);
        assertEquals(second, reader.waitForPageOtherThan(first));

        // The right arrow moves on from page 2 to page 3, whose text differs from the first.
        press(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
        String third = reader.waitForPageOtherThan(second);
        assertEquals(3, page(reader));
        assertTrue(third, !third.equals(first));
    }

    /** The page number in the footer's scroller, once the reader has counted its pages. */
    private static int page(ReaderFixture reader) throws InterruptedException {
        // The supplier gives null until the scroller exists, so waitFor keeps polling until then.
        return ReaderFixture.waitFor(() -> reader.view.getScroller() == null ? null : reader.view.getScroller().current);
    }
}
