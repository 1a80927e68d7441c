package org.zenvovel.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.BookIntents;

import com.zenvovel.android.fbreader.FBReader;

import app.resids.ToolbarIds;
import routes.ActivityRoute;
import settings.ContentConfigStore;

/** The launcher's "pick a file" opens the app's own chooser, which lists the books folder and returns the tapped book to open. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileChooserTest {
    @Test
    public void pickedFileOpensInTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // The user's choice of plain file paths over the system's document picker.
        ContentConfigStore.getInstance(app).newBooleanSetting("Files", "fileSchemeFallback", false).setEnabled(true);
        // The chooser starts in the library's books folder.
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        new File(books, "Sea").mkdirs();
        File book = new File(books, "river.fb2");
        Files.write(book.toPath(), ReaderFixture.longFb2(1).getBytes(StandardCharsets.UTF_8));

        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                ActivityRoute.PICK_FILE.createIntent(app).setClass(app, FBReader.class)).setup().get();
        ShadowActivity.IntentForResult pick = ReaderFixture.waitFor(() -> shadowOf(launcher).getNextStartedActivityForResult());
        assertEquals(LocalFileChooser.class.getName(), pick.intent.getComponent().getClassName());

        LocalFileChooser chooser = Robolectric.buildActivity(LocalFileChooser.class, pick.intent).setup().get();
        ListView list = chooser.findViewById(ToolbarIds.footerBarId);
        int position = ReaderFixture.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if ("river.fb2".equals(list.getAdapter().getItem(i))) {
                    return i;
                }
            }
            return null;
        });
        assertEquals(books.getPath(), ((TextView) chooser.findViewById(ToolbarIds.footerPanelId)).getText().toString());
        assertTrue(list.getAdapter().getCount() >= 2);
        list.performItemClick(null, position, position);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(book.getPath(), LocalFileChooser.getSelectedUri(shadowOf(chooser).getResultIntent()).getPath());

        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The chooser's own start is the first in the launcher's list of started activities.
        Intent reader = ReaderFixture.waitFor(() -> {
            Intent next = shadowOf(launcher).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(FBReaderTextActivity.class.getName()) ? next : null;
        });
        assertEquals("River Tales", BookIntents.bookFromIntent(reader).getTitle());
    }
}
