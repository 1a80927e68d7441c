/*
 * Opens a ten-paragraph text book through ReadAloudHost, opens the read-aloud panel and plays
 * until at least three items are spoken, then pauses. After the pause the spoken list must not
 * grow even when the main looper runs idle, the engine must be stopped and the play button must
 * show. Two forward skips and then one back skip are each checked by the first sentence spoken
 * after playing again. The stop button must return the reader to normal mode, hide the panel and
 * shut the engine down.
 */
package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.zenvovel.app.widget.TextWidgetExt;

import app.zalnemex.R;

/** The panel's pause, play, skip and stop buttons act on the speech through ReadAloudService. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudControlsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pauseResumeSkipAndStop() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.openBook(ReadAloudHost.writeBook(folder.getRoot(), 10));
        host.tapReadAloud();
        // The shadow's last instance is the engine created when the panel started the service.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        View pause = host.activity.findViewById(R.id.tts_pause_button);
        View play = host.activity.findViewById(R.id.tts_play_button);

        play.performClick();
        // Stepping one task at a time ends the loop as soon as the third item (the title, then
        // paragraph 1's two sentences) has reached the engine.
        host.stepUntil(() -> pause.getVisibility() == View.VISIBLE && host.spoken().size() >= 3);
        host.tap(R.id.tts_pause_button);
        int paused = host.spoken().size();
        assertEquals("Sentence two of paragraph 1.", host.spoken().get(paused - 1));
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Running every queued task proves that nothing left in the queue makes the engine speak
        // again after the pause.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, host.spoken().size());

        host.tap(R.id.tts_forward_button);
        host.tap(R.id.tts_forward_button);
        play.performClick();
        host.stepUntil(() -> host.spoken().size() > paused);
        // paused on the first sentence of paragraph 1: two skips forward reach paragraph 2
        assertEquals("Sentence one of paragraph 2.", host.spoken().get(paused));
        host.tap(R.id.tts_pause_button);
        int paused2 = host.spoken().size();
        // paused2 is read before the back skip, so the next check looks at the first sentence
        // spoken after resuming.
        host.tap(R.id.tts_back_button);
        play.performClick();
        host.stepUntil(() -> host.spoken().size() > paused2);
        // one skip back from there is the last sentence of paragraph 1
        assertEquals("Sentence two of paragraph 1.", host.spoken().get(paused2));

        host.tap(R.id.tts_stop_button);
        assertEquals(TextWidgetExt.Mode.normal, host.view.getMode());
        assertEquals(View.GONE, host.activity.findViewById(R.id.read_aloud_panel).getVisibility());
        assertTrue(shadowOf(tts).isShutdown());
    }
}
