/*
 * Opens a three-paragraph text book, then sends the same file to the launcher again with the
 * READ_ALOUD action and delivers the resulting intent to the reader that is already open. The
 * reader must start the service and show the read-aloud panel. After play, the seventh spoken item
 * must be the last sentence of the book.
 */
package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.FBReaderTextActivity;

import app.zalnemex.R;
import routes.ActivityRoute;

/** A READ_ALOUD intent to the launcher for the open book starts reading it aloud. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudRouteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readAloudIntentOpensTheBookAndStartsReading() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        File book = ReadAloudHost.writeBook(folder.getRoot(), 3);
        host.openBook(book);
        Intent readAloud = host.sendToLauncher(book, ActivityRoute.READ_ALOUD.action());
        assertEquals(FBReaderTextActivity.class.getName(), readAloud.getComponent().getClassName());
        // newIntent hands the intent to the running activity instead of building a second one.
        host.reader.newIntent(readAloud);
        host.startService();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.read_aloud_panel).getVisibility());
        host.tap(R.id.tts_play_button);
        // Three paragraphs give the title plus six sentences, so index 6 is paragraph 3's second
        // sentence, the end of the book.
        assertEquals("Sentence two of paragraph 3.", host.speakUntil(s -> s.size() >= 7).get(6));
    }
}
