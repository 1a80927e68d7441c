package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.zalnemex.R;
import routes.ActivityRoute;

/**
 * A cold start with READ_ALOUD to the launcher: the book opens before the engine search has
 * answered, and reading starts once it has, without the "no speech engine" dialog. (Its own class:
 * the read-aloud state is one per process.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudColdStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void coldReadAloudStartReadsWithoutTheNoEngineDialog() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.openBook(ReadAloudHost.writeBook(folder.getRoot(), 3), ActivityRoute.READ_ALOUD.action());
        assertNull(ShadowDialog.getLatestDialog());
        host.startService();
        host.tap(R.id.tts_play_button);
        assertEquals("Chapter one.", host.speakUntil(s -> !s.isEmpty()).get(0));
    }
}
