/*
 * Checks that the reader window's keep-screen-on flag follows battery broadcasts and the timed
 * preset. A level of 80 sets the flag and 50 clears it, which puts the cut-off above 50. With the
 * two-minute preset, a key press turns the flag on again.
 */
package app.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvovel.app.ReaderFixture;

import settings.SettingsStore;

/** The reader keeps the screen on by the battery level (default: above 50 %), or for a while after each touch. */
@RunWith(RobolectricTestRunner.class)
public class KeepScreenOnTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The main looper is idled first, so window changes posted by the broadcast or the key event
     * are applied before the flag bit is read.
     */
    private static boolean keptOn(ReaderFixture reader) {
        ReaderFixture.idle();
        return (reader.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void battery(ReaderFixture reader, int level) {
        // Only the "level" extra is sent, with no scale, so the reader is tested on the raw level
        // value.
        reader.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
    }

    @Test
    public void batteryLevelAndTimedPresetKeepTheScreenOn() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(2));
        battery(reader, 80);
        assertTrue(keptOn(reader));
        // 50 is the boundary and must not keep the screen on: the rule is strictly above 50.
        battery(reader, 50);
        assertFalse(keptOn(reader));

        SettingsStore.get(reader.activity).keepScreenOn.setEnum(SettingsStore.ToolbarMode.two_minutes);
        // A left-shift key-down counts as user activity and starts the timed keep-on period, so
        // the flag is on even with the battery at 50.
        reader.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertTrue(keptOn(reader));
    }
}
