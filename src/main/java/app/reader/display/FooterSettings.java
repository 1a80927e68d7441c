/*
 * Provides per-profile footer options, building one instance per profile name and caching it in a
 * static map that is flushed after the e-ink screen setting changes. The first call to get
 * registers a listener on that setting which sets eInkState to TRUE, and the next get then clears
 * the map so instances are rebuilt with e-ink dependent defaults. Each instance registers its
 * options in the Options section, prefixing keys with the profile name except for Base, and
 * converts two legacy boolean footer keys into enum values. Queries such as isClockShown,
 * progressColorFor and blendColors read these settings at call time.
 */
package app.reader.display;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;
import settings.StringSetting;

import util.ColorUtils;
import util.DisplayDensity;
import ui.ToolbarVisibility;

import render.Strings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.HashMap;

import org.zenvovel.eink.EinkSettings;

public class FooterSettings {
   private static final HashMap instances = new HashMap();
   /**
    * Three-state flag: UNDEFINED until the first get, FALSE while the cache is current, TRUE after
    * the e-ink setting changed and the cache must be dropped.
    */
   private static volatile ToolbarVisibility eInkState;
   private final EinkSettings eInkController;
   public final EnumSetting footerLayout;
   public final ClampedIntSetting footerHeight;
   public final ClampedIntSetting footerExtraMargin;
   public final ClampedIntSetting footerBottomMargin;
   public final ClampedIntSetting tocMarksPer100Dp;
   public final ClampedIntSetting progressContrastLight;
   public final ClampedIntSetting progressContrastDark;
   public final EnumSetting clockDisplay;
   public final EnumSetting batteryDisplay;
   public final EnumSetting progressDisplay;
   public final StringSetting footerFont;
   public final BooleanSetting footerBold;
   public final String profileName;

   /**
    * The switch runs before the lookup, so a pending e-ink change clears every cached profile
    * first; the listener is added only on the very first call.
    */
   public static FooterSettings get(Context context, String profile) {
      switch (eInkState) {
         case UNDEFINED:
            EinkSettings.getInstance(context).eInkScreen.addListener(() -> eInkState = ToolbarVisibility.TRUE);
            eInkState = ToolbarVisibility.FALSE;
            break;
         case TRUE:
            instances.clear();
            eInkState = ToolbarVisibility.FALSE;
      }

      FooterSettings instance = (FooterSettings)instances.get(profile);
      if (instance == null) {
         instance = new FooterSettings(context, profile);
         instances.put(profile, instance);
      }

      return instance;
   }

   private FooterSettings(Context context, String profile) {
      this.profileName = profile;
      this.eInkController = EinkSettings.getInstance(context);
      // Base uses bare keys; any other profile prefixes its name, so a profile named Night reads
      // Night:FooterHeight.
      String p = !"Base".equals(profile) ? profile + ":" : "";
      ContentConfigStore store = ContentConfigStore.getInstance(context);
      // height holds the display density value here, which scales the footer and margin ranges
      // below.
      int height = DisplayDensity.of(context).dpi();
      boolean isEInk = this.eInkController.eInkScreen.isEnabled();
      this.footerLayout = store.newEnumSetting("Options", p + "FooterLayout", FooterSettings.FooterLayout.auto);
      // Allowed from 8 to a third of the density, defaulting to density/13 on e-ink and density/20
      // otherwise. Example: density 320 gives a range of 8 to 106, with a default of 24 on e-ink
      // or 16 otherwise.
      this.footerHeight = store.newClampedIntSetting("Options", p + "FooterHeight", 8, height / 3, isEInk ? height / 13 : height / 20);
      // The default extra margin is the rounded-corner radius, capped at the density value.
      int r = roundedCornerRadius(context, height);
      int defaultMargin = Math.min(height, r);
      this.footerExtraMargin = store.newClampedIntSetting("Options", p + "FooterExtraMargin", 0, height, defaultMargin);
      this.footerBottomMargin = store.newClampedIntSetting("Options", p + "FooterBottomMargin", 0, height, isEInk ? 5 : 0);
      this.tocMarksPer100Dp = store.newClampedIntSetting("Options", p + "FooterTOCMarksPer100Dp", 0, 21, 5);
      // The older single contrast key seeds both the light and the dark contrast defaults, so a
      // value stored there carries over until each is set on its own.
      int progressContrast = store.newClampedIntSetting("Options", p + "FooterProgressContrast", 0, 90, 50).getInt();
      this.progressContrastLight = store.newClampedIntSetting("Options", p + "FooterProgressContrastLight", 0, 90, progressContrast);
      this.progressContrastDark = store.newClampedIntSetting("Options", p + "FooterProgressContrastDark", 0, 90, progressContrast);
      String oldClockOption = p + "ShowClockInFooter";
      // The legacy key is read as a string before the enum setting reuses the same key. A stored
      // "false" becomes FALSE, a stored "true" resets to the UNDEFINED default, and anything else
      // is left to the enum setting.
      String oldClockValue = store.newStringSetting("Options", oldClockOption, "").getString();
      this.clockDisplay = store.newEnumSetting("Options", oldClockOption, ToolbarVisibility.UNDEFINED);
      if ("false".equals(oldClockValue)) {
         this.clockDisplay.setEnum(ToolbarVisibility.FALSE);
      } else if ("true".equals(oldClockValue)) {
         this.clockDisplay.reset();
      }

      String oldBatteryOption = p + "ShowBatteryInFooter";
      // Same conversion for the battery key: "false" becomes none and "true" resets to both.
      String oldBatteryValue = store.newStringSetting("Options", oldBatteryOption, "").getString();
      this.batteryDisplay = store.newEnumSetting("Options", oldBatteryOption, FooterSettings.IndicatorDisplay.both);
      if ("false".equals(oldBatteryValue)) {
         this.batteryDisplay.setEnum(FooterSettings.IndicatorDisplay.none);
      } else if ("true".equals(oldBatteryValue)) {
         this.batteryDisplay.reset();
      }

      this.progressDisplay = store.newEnumSetting("Options", p + "DisplayProgressInFooter", FooterSettings.ProgressDisplay.asPages);
      this.footerFont = store.newStringSetting("Options", p + "FooterFont", "Droid Sans");
      this.footerBold = store.newBooleanSetting("Options", p + "FooterBold", false);
   }

   /**
    * On API 31 and up, takes the largest radius among the four display corners from the current
    * window insets. If no radius is positive or the query throws, a round screen on API 23 and up
    * returns half of fallback; anything else returns 0.
    */
   private static int roundedCornerRadius(Context context, int fallback) {
      int radius = 0;
      if (Build.VERSION.SDK_INT >= 31) {
         try {
            WindowManager wm = (WindowManager)context.getSystemService("window");
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            WindowInsets insets = metrics.getWindowInsets();
            int[] corners = new int[]{0, 1, 2, 3};

            for(int pos : corners) {
               RoundedCorner corner = insets.getRoundedCorner(pos);
               if (corner != null) {
                  radius = Math.max(radius, corner.getRadius());
               }
            }

            if (radius > 0) {
               return radius;
            }
         } catch (Throwable e) {
         }
      }

      if (Build.VERSION.SDK_INT >= 23) {
         try {
            Configuration config = context.getResources().getConfiguration();
            if (config.isScreenRound()) {
               return fallback / 2;
            }
         } catch (Throwable e) {
         }
      }

      return 0;
   }

   /**
    * A null percentage means no battery reading, so none is returned whatever the setting holds.
    */
   public IndicatorDisplay batteryIndicatorType(Integer percentage) {
      return percentage != null ? (IndicatorDisplay)this.batteryDisplay.getEnum() : FooterSettings.IndicatorDisplay.none;
   }

   /**
    * Dark contrast applies to the __night__ id and to the einkDark and defaultDark profile names;
    * every other profile uses the light contrast.
    */
   public ClampedIntSetting progressColorFor(ColorProfile wallpaper) {
      return !"__night__".equals(wallpaper.profileId) && !"einkDark".equals(wallpaper.profileName) && !"defaultDark".equals(wallpaper.profileName) ? this.progressContrastLight : this.progressContrastDark;
   }

   /**
    * An explicit TRUE or FALSE wins; the default UNDEFINED shows the clock only when the status
    * bar setting is off.
    */
   public boolean isClockShown() {
      switch ((ToolbarVisibility)this.clockDisplay.getEnum()) {
         case TRUE:
            return true;
         case FALSE:
            return false;
         default:
            return !this.eInkController.statusBarShown.isEnabled();
      }
   }

   /**
    * Pages appear for asPages and asPagesAndPercentage.
    */
   public boolean showsPages() {
      switch ((ProgressDisplay)this.progressDisplay.getEnum()) {
         case asPagesAndPercentage:
         case asPages:
            return true;
         default:
            return false;
      }
   }

   /**
    * Percentage appears for asPercentage and asPagesAndPercentage; dontDisplay fails both this
    * check and showsPages.
    */
   public boolean showsPercentage() {
      switch ((ProgressDisplay)this.progressDisplay.getEnum()) {
         case asPercentage:
         case asPagesAndPercentage:
            return true;
         default:
            return false;
      }
   }

   /**
    * Mixes text and background per channel, weighting the background by the profile's contrast
    * percent and adding 50 to round to the nearest value. Example: text 0 and background 200 at 50
    * percent give (0*50 + 200*50 + 50)/100 = 100.
    */
   public long blendColors(long wallpaperTextRgb, long backgroundRgb, ColorProfile wallpaper) {
      int percent = this.progressColorFor(wallpaper).getInt();
      int invPercent = 100 - percent;
      int r = (ColorUtils.red(wallpaperTextRgb) * invPercent + ColorUtils.red(backgroundRgb) * percent + 50) / 100;
      int g = (ColorUtils.green(wallpaperTextRgb) * invPercent + ColorUtils.green(backgroundRgb) * percent + 50) / 100;
      int b = (ColorUtils.blue(wallpaperTextRgb) * invPercent + ColorUtils.blue(backgroundRgb) * percent + 50) / 100;
      return ColorUtils.rgb(r, g, b);
   }

   static {
      // Starting at UNDEFINED makes the first get register the e-ink listener.
      eInkState = ToolbarVisibility.UNDEFINED;
   }

   public static enum FooterLayout {
      auto,
      singleLine,
      twoLines;
   }

   public static enum ProgressDisplay {
      dontDisplay(Strings.progressDontDisplay),
      asPages(Strings.progressAsPages),
      asPercentage(Strings.progressAsPercentage),
      asPagesAndPercentage(Strings.progressAsPagesAndPercentage);

      public int stringResourceId;

      private ProgressDisplay(int resourceId) {
         this.stringResourceId = resourceId;
      }
   }

   /**
    * Each value states which battery parts the footer draws: the percentage text, the icon, both
    * or neither.
    */
   public static enum IndicatorDisplay {
      text(true, false),
      icon(false, true),
      both(true, true),
      none(false, false);

      public final boolean showPercentage;
      public final boolean showIcon;

      private IndicatorDisplay(boolean showPercentage, boolean showIcon) {
         this.showPercentage = showPercentage;
         this.showIcon = showIcon;
      }
   }
}
