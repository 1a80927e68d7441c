package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.zalnemex.R;

/**
 * Read aloud from the reader's toolbar: the panel starts ReadAloudService, whose player hands the
 * book's sentences in order to the system speech engine (Robolectric's TextToSpeech shadow) while
 * the reader's page follows the spoken text.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readAloudSpeaksTheSentencesInOrderAndThePageFollows() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.openBook(ReadAloudHost.writeBook(folder.getRoot(), 40));
        host.tapReadAloud();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.read_aloud_panel).getVisibility());
        host.tap(R.id.tts_play_button);
        List<String> spoken = host.speakUntil(s -> s.size() >= 81);

        assertEquals("Chapter one.", spoken.get(0));
        assertEquals("Sentence one of paragraph 1.", spoken.get(1));
        assertEquals("Sentence two of paragraph 1.", spoken.get(2));
        assertEquals("Sentence one of paragraph 2.", spoken.get(3));
        assertEquals("Sentence two of paragraph 40.", spoken.get(80));
        // the page followed the spoken text past the first page; at the end the player paused
        assertTrue(host.view.activeView.getStartCursor().getPosition().getParagraphIndex() > 10);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.tts_play_button).getVisibility());
    }
}
