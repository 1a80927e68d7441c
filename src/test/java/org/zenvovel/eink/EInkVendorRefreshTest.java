package org.zenvovel.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;
import org.zenvovel.app.premium.ZalneMexApplication;

import app.actions.ViewIds;
import device.DeviceModel;

/**
 * On a BOOX model the reader offers the vendor's full refresh; without the BOOX SDK the refresh
 * falls back to the app's own flash overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class, application = EInkVendorRefreshTest.BooxDevice.class)
public class EInkVendorRefreshTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The app on a BOOX reader: the build names the maker before the app starts. */
    public static class BooxDevice extends ZalneMexApplication {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("ONYX");
            ShadowBuild.setBrand("ONYX");
            ShadowBuild.setModel("Poke5");
            super.onCreate();
        }
    }

    @Test
    public void booxRefreshFallsBackToTheOverlay() throws Exception {
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(1));
        assertEquals(DeviceModel.BOOX, DeviceModel.current());

        View refresh = reader.activity.findViewById(ViewIds.einkRefreshButton);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        ViewGroup decor = (ViewGroup) reader.activity.getWindow().getDecorView();
        boolean overlay = false;
        for (int i = 0; i < decor.getChildCount(); i++) {
            overlay |= decor.getChildAt(i) instanceof ActivityOverlay.OverlayView;
        }
        assertTrue("flash overlay", overlay);
    }
}
