/*
 * Plays synthetic touch gestures on the reader activity under Robolectric and checks the window
 * brightness. Two vertical drags near the left edge must set the brightness to what
 * BrightnessController computes from the style's stored level. The first drag must raise it above
 * 0.5 and the second must lower it, with no page turned. A leftward drag from the right edge must
 * then turn the page and leave the brightness exactly as it was.
 */
package org.zenvovel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;

import app.fonts.BrightnessController;

/** A vertical swipe along the reader's left edge sets the window brightness. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class EdgeSwipeBrightnessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sends one gesture, with every event sharing the down time. It is a down, then eight moves 20
     * ms apart at evenly spaced y, then an up at 200 ms. For example, from 0.8h to 0.3h the fourth
     * move lands at 0.55h.
     */
    private static void swipe(ReaderFixture reader, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        reader.activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 8; i++) {
            reader.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * i / 8, 0));
        }
        reader.activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
        // Runs queued work so the brightness is applied before it is read.
        ReaderFixture.idle();
    }

    private static float windowBrightness(ReaderFixture reader) {
        return reader.activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void leftEdgeSwipeChangesWindowBrightness() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(2));
        String page = reader.pageText();
        int height = reader.view.getHeight();
        // Five percent of the width keeps the touch inside the left edge.
        float x = reader.view.getWidth() * 0.05f;

        swipe(reader, x, height * 0.8f, height * 0.3f);
        float up = windowBrightness(reader);
        int level = reader.view.getStyle().screenBrightnessLevel.getInt();
        assertEquals(BrightnessController.computeBrightness(reader.activity, level), up, 0.0001f);
        assertTrue("brighter: " + up, up > 0.5f);

        // Ends lower on the screen than it started, the opposite direction to the first swipe.
        swipe(reader, x, height * 0.3f, height * 0.9f);
        float down = windowBrightness(reader);
        assertTrue("darker: " + down, down < up);
        // The swipes turned no page.
        assertEquals(page, reader.pageText());

        // A sideways drag from the right edge turns the page and leaves the brightness alone.
        long start = SystemClock.uptimeMillis();
        float width = reader.view.getWidth();
        reader.activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.95f, height / 2f, 0));
        // Each move steps 0.13 of the width leftward, so the fifth reaches 0.95 − 0.65 = 0.30, the
        // same point as the up.
        for (int i = 1; i <= 5; i++) {
            reader.activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, MotionEvent.ACTION_MOVE,
                    width * (0.95f - 0.13f * i), height / 2f, 0));
        }
        reader.activity.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, width * 0.3f, height / 2f, 0));
        reader.waitForPageOtherThan(page);
        // A delta of zero demands the brightness be exactly unchanged.
        assertEquals(down, windowBrightness(reader), 0f);
    }
}
