package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.zenvovel.tts.tts.TtsBookState;

import app.zalnemex.R;

/**
 * The sleep timer set in the panel stops the reading once its minutes have passed; while it runs,
 * the panel's buttons fit the screen. The read-aloud classes are instrumented so that their clock
 * is the host's, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.zenvovel.tts")
public class ReadAloudSleepTimerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sleepTimerStopsTheReading() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.openBook(ReadAloudHost.writeBook(folder.getRoot(), 20));
        host.tapReadAloud();
        host.tap(R.id.tts_timer_open);
        ((EditText) host.activity.findViewById(R.id.tts_timer_minutes_edit)).setText("1");

        host.activity.findViewById(R.id.tts_timer_start_button).performClick();
        host.stepUntil(() -> host.spoken().size() >= 4);
        // With the timer running, the panel's bottom row still holds its last button whole.
        View close = host.activity.findViewById(R.id.tts_close_button);
        assertTrue(close.getWidth() > 0 && close.getRight() <= ((View) close.getParent()).getWidth());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        host.tap(R.id.tts_timer_text);

        int spoken = host.spoken().size();
        assertTrue(spoken >= 4 && spoken < 41);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.tts_play_button).getVisibility());
        assertNull(TtsBookState.getInstance(host.app).timerEnd);
    }
}
