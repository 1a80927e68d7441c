package app.eink;

import android.app.Activity;
import android.provider.Settings;

import f3.j_2;

import brightness.SystemBrightness;

import s3.l_2;

public abstract class BrightnessKt {

  /**
   * CLASSIC2 and CLASSIC2A give -1. ELSE gives 0 when the setting is unset.
   */
  public static final int getBrightness(Activity $this$brightness) {
    l_2.g($this$brightness, "$this$brightness");
    app.eink.EinkDevice deviceType;
    switch (deviceType = DeviceHelper.getDeviceType()) {
      case FOCUS:
      case CALYPSOPLUS:
      case INKBOOK:
      case PRIMEHD:
      case PRIME:
      case CALYPSO:
      case LUMOS:
      case EXPLORE:
      case INFINITY: {
        return SystemBrightness.getBrightness($this$brightness.getContentResolver());
      }
      case ELSE: {
        return Settings.System.getInt($this$brightness.getContentResolver(), (String)"screen_brightness", (int)0);
      }
      case CLASSIC2:
      case CLASSIC2A: {
        return -1;
      }
      // Every current constant has a case, so only a newly added one reaches this.
      default: {
        throw new j_2();
      }
    }
  }

  public static final void setBrightness(Activity $this$brightness, int n) {
    l_2.g($this$brightness, "$this$brightness");
    app.eink.EinkDevice deviceType;
    switch (deviceType = DeviceHelper.getDeviceType()) {
      case ELSE: {
        // Mode 0 is manual. It is written first so automatic brightness does not override n.
        Settings.System.putInt($this$brightness.getContentResolver(), (String)"screen_brightness_mode", (int)0);
        Settings.System.putInt($this$brightness.getContentResolver(), (String)"screen_brightness", n);
        break;
      }
      // INKBOOK has no case and there is no default, so it changes nothing here.
      case FOCUS:
      case CALYPSOPLUS:
      case PRIMEHD:
      case PRIME:
      case CALYPSO:
      case LUMOS:
      case EXPLORE:
      case INFINITY: {
        SystemBrightness.setBrightness($this$brightness.getContentResolver(), n);
        break;
      }
      case CLASSIC2:
      case CLASSIC2A: {
        break;
      }
    }
  }

}
