/*
 * Plays a twenty-paragraph book, then hands a media play key event straight to the service and
 * requires more than two further items to be spoken, so a play key while reading does not
 * interrupt. It then fires the second action of the service's foreground notification, which must
 * have four actions. The last media button intent the app started as a service is fed to the same
 * service controller. The play button showing afterwards means the reading paused.
 */
package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.zalnemex.R;

/**
 * The read-aloud notification's pause button goes through the media button receiver to
 * ReadAloudService, which pauses the reading; a play key while reading changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudMediaButtonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void notificationPauseButtonPausesTheReading() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.playBook(folder.getRoot(), 20);
        View play = host.activity.findViewById(R.id.tts_play_button);
        // a headset's play key while reading keeps reading
        int spoken = host.spoken().size();
        host.service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 2);
        // More than two extra items means the speech went on past the moment the key was handled.
        host.stepUntil(() -> host.spoken().size() > spoken + 2);

        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(4, notification.actions.length);
        // The action at index 1 is the one this test treats as pause.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent button = null;
        // Drains every started-service intent and keeps the last with the media button action,
        // since other service starts may be queued too.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(started.getAction())) {
                button = started;
            }
        }
        assertNotNull("the media button receiver started no service", button);
        assertEquals(ReadAloudService.class.getName(), button.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the intent is passed to the
        // controller as the system would pass it.
        host.service.withIntent(button).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, play.getVisibility());
    }
}
