/*
 * Starts the local server with a feedback secret, sets the same secret in the app, and opens the
 * comment form from the About sheet's settings row. A blank message must show the empty-message
 * error in the form. A real one must reach the server, which writes each accepted post into
 * feedback/received. Because the server checks the signature and timestamp first, exactly one file
 * there shows the post was signed and accepted.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.library.bookshelf.BookshelfIds;

import settings.ContentConfigStore;

/**
 * Feedback from the About sheet: an empty message is refused in the form, and a written one is posted, signed with
 * the configured key, to the local server, which checks the signature before it takes the post.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogsTest extends LibraryStart.ServerTest {
    /**
     * Both the server's secret file and the app's setting get this key, so the signature the app
     * makes is one the server accepts.
     */
    private static final String SECRET = "0f1ea523e31d01c0254141b42fe3715125d047544f0ceb58c39d1500dff5a33a";

    @Test
    public void anEmptyMessageIsRefusedAndAWrittenOneArrivesSigned() throws Exception {
        File data = folder.newFolder("server");
        // The server reads its key from feedback/secret under its data folder, so the folder and
        // file are written before it starts.
        new File(data, "feedback").mkdirs();
        Files.write(new File(data, "feedback/secret").toPath(), SECRET.getBytes(StandardCharsets.US_ASCII));
        server = LocalServer.start(0, data);

        Application app = RuntimeEnvironment.getApplication();
        // The device's clock shows the time of day (the signed timestamp must be within minutes of the server's).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The key goes into the app's "Feedback" string setting, from which the post is signed.
        ContentConfigStore.getInstance(app).newStringSetting("Feedback", "secret", "").setString(SECRET);
        Activity activity = LibraryStart.library().get();

        activity.findViewById(BookshelfIds.navigationButton).performClick();
        activity.findViewById(Ids.settingsRow).performClick();
        LibraryStart.idle();
        // The settings row opens a dialog; its comment option then opens the feedback form as the
        // newest dialog.
        ShadowDialog.getLatestDialog().findViewById(Ids.commentOption).performClick();
        LibraryStart.idle();
        Dialog form = ShadowDialog.getLatestDialog();
        TextView error = form.findViewById(Ids.errorText);
        View submit = form.findViewById(android.R.id.button1);

        ((EditText) form.findViewById(Ids.messageInput)).setText("   ");
        // Whitespace only is treated as empty, and the form shows the error instead of posting.
        submit.performClick();
        LibraryStart.idle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(StatusCodes.emptyMessageError), error.getText().toString());

        ((EditText) form.findViewById(Ids.emailInput)).setText("reader@mail.example");
        ((EditText) form.findViewById(Ids.messageInput)).setText("The page turns too slowly.");
        submit.performClick();
        // The done group becomes visible only after the post finishes, so the test waits on it
        // instead of on the network.
        View done = form.findViewById(Ids.doneGroup);
        LibraryStart.waitFor(() -> done.getVisibility() == View.VISIBLE ? done : null);

        File[] received = new File(data, "feedback/received").listFiles();
        assertEquals(1, received.length);
        String body = new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8);
        // The body is JSON whose first two fields are the message and then the email; fields after
        // them, such as the signature, are not checked here.
        assertTrue(body, body.startsWith("{\"message\":\"The page turns too slowly.\",\"email\":\"reader@mail.example\","));
    }
}
