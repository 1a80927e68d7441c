/*
 * Starts the library through the launcher, opens the About sheet from the navigation button, and
 * walks its pages. What's new must show its asset text. Flipping the theme switch and choosing
 * English must each recreate the activity and store the new setting. The ActivityController is
 * kept because each recreation swaps the activity it returns.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.library.bookshelf.BookshelfIds;

import app.reader.display.ReaderDisplaySettings;
import locale.Language;

/** The About sheet of the library: What's new shows its asset page; the theme switch and a language choice recreate the screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    @Test
    public void whatsNewShowsItsPageAndThemeAndLanguageRecreateTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The controller, not the activity, is kept, so controller.get() can return the instance
        // that replaces this one.
        ActivityController<Activity> controller = LibraryStart.library();
        Activity activity = controller.get();

        activity.findViewById(BookshelfIds.navigationButton).performClick();
        LibraryStart.idle();
        activity.findViewById(Ids.whatsNewRow).performClick();
        LibraryStart.idle();
        TextView description = activity.findViewById(Ids.descriptionText);
        assertEquals(View.VISIBLE, activity.findViewById(Ids.whatsNewPage).getVisibility());
        // The page's text is the assertion message, so a failure shows what was loaded.
        assertTrue(description.getText().toString(), description.getText().toString().contains("Books open from the library"));

        activity.findViewById(Ids.backButton).performClick();
        activity.findViewById(Ids.interfaceRow).performClick();
        LibraryStart.idle();
        CompoundButton theme = activity.findViewById(Ids.themeSwitch);
        // The switch is flipped from whatever state it starts in, so the test holds for either
        // default theme.
        boolean night = !theme.isChecked();
        theme.setChecked(night);
        LibraryStart.idle();
        // A recreated screen is a new activity object; the same object would mean no recreation.
        assertNotSame(activity, controller.get());
        // The night switch maps to the "__night__" colour profile and day to "__day__".
        assertEquals(night ? "__night__" : "__day__", ReaderDisplaySettings.instanceFor(app).colorProfileName.getString());
        Activity themed = controller.get();
        // After recreation the interface page is open again, not the sheet's first page.
        assertEquals(View.VISIBLE, themed.findViewById(Ids.interfacePage).getVisibility());

        themed.findViewById(Ids.languageRow).performClick();
        LibraryStart.idle();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the dialog's rows for the one labelled "English"; if it is missing, getItem runs
        // past the end and throws.
        int english = 0;
        while (!"English".equals(languages.getAdapter().getItem(english).toString())) {
            english++;
        }
        // A null view is enough here: the row is picked only by position and id.
        languages.performItemClick(null, english, english);
        LibraryStart.idle();
        assertNotSame(themed, controller.get());
        // Choosing English stores the language code "en" and recreates the screen again.
        assertEquals("en", Language.languageSetting(app).getString());
    }
}
