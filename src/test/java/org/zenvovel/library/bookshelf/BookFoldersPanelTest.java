/*
 * Opens the library on its settings panel with one books folder set, then answers the system
 * folder picker by hand. Each answer is a RESULT_OK intent carrying a document tree URI. The
 * checks cover adding a second books folder, which is stored and listed, setting the downloads
 * folder, and removing the added folder through its confirmation dialog. Both the stored setting
 * and the rows of the folder list are compared after each step.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.files.BookFolders;
import app.zalnemex.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import routes.ActivityRoute;

/** The library's folders panel adds a books folder picked in the system's folder picker, sets the downloads folder and removes a folder. */
@RunWith(RobolectricTestRunner.class)
public class BookFoldersPanelTest {
    @Test
    public void pickedFolderIsStoredListedAndRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        BookFolders folders = BookFolders.getInstance(app);
        String books = Uri.fromFile(new File(app.getFilesDir(), "Books")).toString();
        // Starting with a single books folder makes the added one the second entry in both the
        // setting and the list.
        folders.getBooksPathSetting().setList(Collections.singletonList(books));
        // the library opened on its menu panel, as NavigationIntents.openShelves does
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class,
                ActivityRoute.LIBRARY.createIntent(app).putExtra(LibraryActivity.OPEN_SHELVES, true)).setup().visible().get();
        // The shelf list button must show the settings panel that holds the folder controls.
        activity.findViewById(R.id.shelf_list_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_panel).getVisibility());

        Uri comics = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AComics");
        activity.findViewById(R.id.add_folder_button).performClick();
        // Request code 106 is expected for the add-folder picker. The tree is appended after the
        // existing folder.
        answerPicker(activity, 106, comics);
        assertEquals(Arrays.asList(books, comics.toString()), folders.getBooksPathSetting().getList());
        ViewGroup list = activity.findViewById(R.id.folder_list);
        assertEquals(2, list.getChildCount());
        // a tree the documents provider can't be asked about shows its document id
        assertEquals("primary:Comics", ((TextView) list.getChildAt(1).findViewById(R.id.folder_item_title)).getText().toString());

        activity.findViewById(R.id.downloads_folder_row).performClick();
        // The downloads row starts its own picker with request code 107, and its result replaces
        // the downloads setting with the tree URI.
        answerPicker(activity, 107, comics);
        assertEquals(comics.toString(), folders.getDownloadsFolderSetting().getString());

        // Removal asks for confirmation. Only after the positive button and idling are the setting
        // and the list back to one folder.
        list.getChildAt(1).findViewById(R.id.folder_item_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(books), folders.getBooksPathSetting().getList());
        assertEquals(1, list.getChildCount());
    }

    /** Answers the folder picker the panel started as the system's document picker does. */
    private static void answerPicker(LibraryActivity activity, int requestCode, Uri tree) {
        // Takes the activity the panel started for a result and checks that it is a document tree
        // picker with the expected request code. It then returns RESULT_OK with the tree and read
        // and write grant flags, and idles so the panel handles the result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(requestCode, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
