/*
 * Holds the reader's global layout and display options in one lazily built instance whose defaults
 * depend on screen size, density, device model and the e-ink setting. instanceFor registers an
 * e-ink listener on first use; when that setting changes, the instance is marked invalid and the
 * next call rebuilds it, so defaults follow the new mode. Options are stored in the Options and
 * LookNFeel sections, and ColorProfile reads its profile id from colorProfileName.
 */
package app.reader.display;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;
import settings.StringSetting;

import device.DeviceModel;
import util.ScreenMetrics;

import render.Strings;

import android.content.Context;

import org.zenvovel.eink.EinkSettings;

public class ReaderDisplaySettings {
   private static volatile ReaderDisplaySettings instance;
   private static volatile boolean invalidated;
   public final EnumSetting twoColumnView;
   public final ClampedIntSetting leftMargin;
   public final ClampedIntSetting rightMargin;
   public final ClampedIntSetting topMargin;
   public final ClampedIntSetting bottomMargin;
   public final ClampedIntSetting columnSpacing;
   public final EnumSetting indicatorType;
   public final StringSetting colorProfileName;
   public final BooleanSetting useBookmarkColors;
   public final BooleanSetting allowBrightnessAdjustment;
   public final ClampedIntSetting minBrightnessLevel;
   public final BooleanSetting extraDimming;
   public final BooleanSetting moveCursorWithFinger;
   public final BooleanSetting scrollOnSelection;
   public final ClampedIntSetting selectionHeightPercent;

   /**
    * The listener is registered only while instance is null, that is on the first call. Later
    * calls build a fresh object when invalidated is set, so instances returned earlier keep their
    * old fields.
    */
   public static ReaderDisplaySettings instanceFor(Context context) {
      if (instance == null) {
         EinkSettings.getInstance(context).eInkScreen.addListener(() -> invalidated = true);
         instance = new ReaderDisplaySettings(context);
      }

      if (invalidated) {
         instance = new ReaderDisplaySettings(context);
         invalidated = false;
      }

      return instance;
   }

   private ReaderDisplaySettings(Context context) {
      ScreenMetrics im = new ScreenMetrics(context.getApplicationContext());
      // eInkMargin holds the density value used in the size calculations below.
      int eInkMargin = im.dpi();
      int width = im.widthPixels();
      int height = im.heightPixels();
      // The side margin default is the smaller of a fifth of the density and a thirtieth of the
      // shorter side. Example: density 300 on 1080 by 1920 gives min(60, 36) = 36.
      int defaultMargin = Math.min(eInkMargin / 5, Math.min(width, height) / 30);
      ContentConfigStore store = ContentConfigStore.getInstance(context);
      // Compares the squared pixel diagonal with 42 squared density units, a diagonal of about 6.5
      // inches. Example: 1080 by 1920 at density 300 gives 4852800 against 3780000, so two columns
      // default to horizontal.
      boolean isLandscape = width * width + height * height >= eInkMargin * 42 * eInkMargin;
      this.twoColumnView = store.newEnumSetting("Options", "TwoColumnView", isLandscape ? ReaderDisplaySettings.TwoColumnMode.horizontal : ReaderDisplaySettings.TwoColumnMode.none);
      this.leftMargin = store.newClampedIntSetting("Options", "LeftMargin", 0, 300, defaultMargin);
      this.rightMargin = store.newClampedIntSetting("Options", "RightMargin", 0, 300, defaultMargin);
      this.topMargin = store.newClampedIntSetting("Options", "TopMargin", 0, 300, 15);
      this.bottomMargin = store.newClampedIntSetting("Options", "BottomMargin", 0, 300, 20);
      this.columnSpacing = store.newClampedIntSetting("Options", "SpaceBetweenColumns", 0, 300, defaultMargin * 3);
      this.indicatorType = store.newEnumSetting("Options", "IndicatorType", ReaderDisplaySettings.IndicatorType.footer);
      this.colorProfileName = store.newStringSetting("Options", "ColorProfile", "__day__");
      this.useBookmarkColors = store.newBooleanSetting("Options", "UseBookmarkColors", true);
      this.allowBrightnessAdjustment = store.newBooleanSetting("LookNFeel", "AllowScreenBrightnessAdjustment", true);
      DeviceModel.ScreenType displayType = DeviceModel.current().screenType();
      // LCD screens default to 1, or to 3 on one specific device model; other screen types default
      // to 0.
      int defaultBrightness = displayType == DeviceModel.ScreenType.LCD ? (DeviceModel.current() == DeviceModel.XIAOMI_MI_A3 ? 3 : 1) : 0;
      this.minBrightnessLevel = store.newClampedIntSetting("LookNFeel", "MinScreenBrightnessLevel", 0, 10, defaultBrightness);
      // Non-LCD screens are forced back to 0 even when a higher level was stored.
      if (DeviceModel.current().screenType() != DeviceModel.ScreenType.LCD && this.minBrightnessLevel.getInt() != 0) {
         this.minBrightnessLevel.setInt(0);
      }

      // Extra dimming, and the finger-driven cursor on the next line, default to on only when the
      // e-ink screen setting is off.
      this.extraDimming = store.newBooleanSetting("LookNFeel", "enableExtraScreenDimming", !EinkSettings.getInstance(context).eInkScreen.isEnabled());
      this.moveCursorWithFinger = store.newBooleanSetting("Options", "moveSelectionCursorWithFinger", !EinkSettings.getInstance(context).eInkScreen.isEnabled());
      this.scrollOnSelection = store.newBooleanSetting("Options", "scrollOnSelection", true);
      this.selectionHeightPercent = store.newClampedIntSetting("Options", "selectionHeightPercent", 0, 100, 50);
   }

   /**
    * Maps any stored value other than none to footer.
    */
   public IndicatorType getIndicatorType() {
      return this.indicatorType.getEnum() == ReaderDisplaySettings.IndicatorType.none ? ReaderDisplaySettings.IndicatorType.none : ReaderDisplaySettings.IndicatorType.footer;
   }

   public static enum IndicatorType {
      none(Strings.indicatorNone),
      footer(Strings.indicatorFooter);

      public int stringResourceId;

      private IndicatorType(int resourceId) {
         this.stringResourceId = resourceId;
      }
   }

   public static enum TwoColumnMode {
      none(Strings.twoColumnNone),
      horizontal(Strings.twoColumnHorizontal),
      vertical(Strings.twoColumnVertical),
      both(Strings.twoColumnBoth);

      public int stringResourceId;

      private TwoColumnMode(int resourceId) {
         this.stringResourceId = resourceId;
      }
   }
}
