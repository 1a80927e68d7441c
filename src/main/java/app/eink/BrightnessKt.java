/*
 * Reads and writes screen brightness for an activity, choosing the backend from the device kind
 * that DeviceHelperKt.getDeviceType reports. Most kinds go through SettingsAccessor, and ELSE uses
 * the standard system settings keys. CLASSIC2 and CLASSIC2A have no brightness control: reads
 * yield -1 and writes are ignored.
 */
package app.eink;

import android.app.Activity;
import android.provider.Settings;

import kotlin.NoWhenBranchMatchedException;

import inkbook.SettingsAccessor;

import kotlin.jvm.internal.Intrinsics;

public abstract class BrightnessKt {

  /**
   * Returns -1 as a sentinel for CLASSIC2 and CLASSIC2A, so callers must check for it before
   * treating the result as a level; for ELSE, a missing setting reads as 0.
   */
  public static final int getBrightness(Activity $this$brightness) {
    Intrinsics.checkNotNullParameter($this$brightness, "$this$brightness");
    app.eink.EinkDevice deviceType;
    switch (deviceType = DeviceHelperKt.getDeviceType()) {
      case FOCUS:
      case CALYPSOPLUS:
      case INKBOOK:
      case PRIMEHD:
      case PRIME:
      case CALYPSO:
      case LUMOS:
      case EXPLORE:
      case INFINITY: {
        return SettingsAccessor.getBrightness($this$brightness.getContentResolver());
      }
      case ELSE: {
        return Settings.System.getInt($this$brightness.getContentResolver(), (String)"screen_brightness", (int)0);
      }
      case CLASSIC2:
      case CLASSIC2A: {
        return -1;
      }
      default: {
        throw new NoWhenBranchMatchedException();
      }
    }
  }

  public static final void setBrightness(Activity $this$brightness, int n) {
    Intrinsics.checkNotNullParameter($this$brightness, "$this$brightness");
    app.eink.EinkDevice deviceType;
    switch (deviceType = DeviceHelperKt.getDeviceType()) {
      case ELSE: {
        // Mode 0 is manual brightness in Android's system settings; setting it first keeps
        // automatic brightness from overriding the level written next.
        Settings.System.putInt($this$brightness.getContentResolver(), (String)"screen_brightness_mode", (int)0);
        Settings.System.putInt($this$brightness.getContentResolver(), (String)"screen_brightness", n);
        break;
      }
      // There is no default, so a constant without a case changes nothing here.
      case FOCUS:
      case INKBOOK:
      case CALYPSOPLUS:
      case PRIMEHD:
      case PRIME:
      case CALYPSO:
      case LUMOS:
      case EXPLORE:
      case INFINITY: {
        SettingsAccessor.setBrightness($this$brightness.getContentResolver(), n);
        break;
      }
      case CLASSIC2:
      case CLASSIC2A: {
        break;
      }
    }
  }

}
