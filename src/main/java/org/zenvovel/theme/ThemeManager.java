/*
 * Chooses the activity theme style that fits the stored theme mode and color profile, and decides
 * whether a running activity must be recreated. An activity's current variant is read from a theme
 * attribute code and mapped to ThemeVariant. Each theme mode has one variant per display kind:
 * screen, dialog or dialog-when-large. Blue mode splits by the profile's background, and dark
 * e-ink is treated as e-ink while native inversion is on. syncSystemTheme rewrites the stored
 * e-ink mode from the color profile. applyThemeStyle uses Activity.setTheme, so it affects only
 * views inflated after it runs.
 */
package org.zenvovel.theme;

import app.reader.display.ColorProfile;
import app.reader.display.ReaderDisplaySettings;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import themes.ColorSchemeStore;
import themes.ColorSchemeStore.ThemeMode;

import org.zenvovel.eink.NativeInversion;
import app.zalnemex.R;

public abstract class ThemeManager {
   public static boolean isNightMode(Context context) {
      String colorProfile = ReaderDisplaySettings.instanceFor(context).colorProfileName.getString();
      // Only the exact "__night__" profile counts as night.
      return "__night__".equals(colorProfile);
   }

   /**
    * Only the light e-ink variants return true. The dark e-ink variants fall to the default case
    * and return false.
    */
   public static boolean isEinkMode(Activity activity) {
      switch (ThemeVariant.variantOf(activity)) {
         case eink:
         case einkDialog:
         case einkDialogWhenLarge:
            return true;
         default:
            return false;
      }
   }

   public static boolean isRecreateNeeded(Activity activity) {
      // This call has side effects: it first updates inversion and the status bar so
      // resolveEffectiveTheme sees the current inversion state.
      ActivityThemeUpdater.applyTheme(activity);
      return isRecreateNeededFor(activity, (ThemeMode)ColorSchemeStore.instanceFor(activity).themeOption.getEnum());
   }

   /**
    * Returns true when applyThemeStyle would pick a different variant family than the current one.
    * Example: the current variant is blueDark, the mode is blue and the profile has a dark
    * background. applyThemeStyle would then pick blueLight, so this returns true. Activities whose
    * theme has no known code resolve to other and are never recreated.
    */
   public static boolean isRecreateNeededFor(Activity activity, ThemeMode mode) {
      mode = resolveEffectiveTheme(mode);
      switch (ThemeVariant.variantOf(activity)) {
         case eink:
         case einkDialog:
         case einkDialogWhenLarge:
            switch (mode) {
               case eink:
                  return false;
               default:
                  return true;
            }
         case classic:
         case classicDialog:
         case classicDialogWhenLarge:
            switch (mode) {
               case classic:
                  return false;
               default:
                  return true;
            }
         case blueLight:
         case blueLightDialog:
         case blueLightDialogWhenLarge:
            switch (mode) {
               case blue:
                  ColorProfile profile = ColorProfile.fromSettings(activity);
                  return !profile.isDarkBackground();
               default:
                  return true;
            }
         case blueDark:
         case blueDarkDialog:
         case blueDarkDialogWhenLarge:
            switch (mode) {
               case blue:
                  ColorProfile profile = ColorProfile.fromSettings(activity);
                  return profile.isDarkBackground();
               case darkBlue:
                  return false;
               default:
                  return true;
            }
         case darkEink:
         case darkEinkDialog:
         case darkEinkDialogWhenLarge:
            switch (mode) {
               case darkEink:
                  return false;
               default:
                  return true;
            }
         default:
            return false;
      }
   }

   private static ThemeMode resolveEffectiveTheme(ThemeMode mode) {
      // Example: darkEink with inversion active resolves to eink, so the light e-ink styles are
      // used. Every other mode, and darkEink without inversion, passes through unchanged.
      return NativeInversion.isInverted() && mode == ThemeMode.darkEink ? ThemeMode.eink : mode;
   }

   public static void setNightMode(Activity activity, boolean nightMode) {
      ColorSchemeStore colorScheme = ColorSchemeStore.instanceFor(activity);
      colorScheme.autoOption.setEnabled(false);
      ReaderDisplaySettings settings = ReaderDisplaySettings.instanceFor(activity);
      // The profile is written before syncSystemTheme because the sync reads the profile to choose
      // the stored e-ink mode. The style is then applied and the activity recreated, so the new
      // instance uses both.
      settings.colorProfileName.setString(nightMode ? "__night__" : "__day__");
      syncSystemTheme(activity);
      applyThemeStyle(activity);
      activity.recreate();
   }

   public static void applyThemeStyle(Activity activity) {
      ActivityThemeUpdater.applyTheme(activity);
      ThemeVariant currentTheme = ThemeVariant.variantOf(activity);
      // Stays other for a theme mode no case handles, and then setTheme is skipped.
      ThemeVariant selectedTheme = ThemeVariant.other;
      ColorSchemeStore colorScheme;
      // The display kind of the current theme is kept, so only the mode family changes. An unknown
      // kind matches no case and changes nothing.
      switch (currentTheme.displayAs) {
         case screen:
            colorScheme = ColorSchemeStore.instanceFor(activity);
            switch (resolveEffectiveTheme((ThemeMode)colorScheme.themeOption.getEnum())) {
               case eink:
                  selectedTheme = ThemeVariant.eink;
                  break;
               case blue:
                  ColorProfile profile = ColorProfile.fromSettings(activity);
                  // Example: a blue mode with a dark-background profile selects blueLight, and a
                  // light background selects blueDark.
                  selectedTheme = profile.isDarkBackground() ? ThemeVariant.blueLight : ThemeVariant.blueDark;
                  break;
               case classic:
                  selectedTheme = ThemeVariant.classic;
                  break;
               case darkBlue:
                  selectedTheme = ThemeVariant.blueDark;
                  break;
               case darkEink:
                  selectedTheme = ThemeVariant.darkEink;
            }

            // setTheme is skipped when the activity already uses the selected variant.
            if (selectedTheme != ThemeVariant.other && selectedTheme != currentTheme) {
               activity.setTheme(selectedTheme.themeId);
            }
            break;
         case dialog:
            colorScheme = ColorSchemeStore.instanceFor(activity);
            switch (resolveEffectiveTheme((ThemeMode)colorScheme.themeOption.getEnum())) {
               case eink:
                  selectedTheme = ThemeVariant.einkDialog;
                  break;
               case blue:
                  ColorProfile profile = ColorProfile.fromSettings(activity);
                  selectedTheme = profile.isDarkBackground() ? ThemeVariant.blueLightDialog : ThemeVariant.blueDarkDialog;
                  break;
               case classic:
                  selectedTheme = ThemeVariant.classicDialog;
                  break;
               case darkBlue:
                  selectedTheme = ThemeVariant.blueDarkDialog;
                  break;
               case darkEink:
                  selectedTheme = ThemeVariant.darkEinkDialog;
            }

            if (selectedTheme != ThemeVariant.other && selectedTheme != currentTheme) {
               activity.setTheme(selectedTheme.themeId);
            }
            break;
         case dialogWhenLarge:
            colorScheme = ColorSchemeStore.instanceFor(activity);
            switch (resolveEffectiveTheme((ThemeMode)colorScheme.themeOption.getEnum())) {
               case eink:
                  selectedTheme = ThemeVariant.einkDialogWhenLarge;
                  break;
               case blue:
                  ColorProfile profile = ColorProfile.fromSettings(activity);
                  selectedTheme = profile.isDarkBackground() ? ThemeVariant.blueLightDialogWhenLarge : ThemeVariant.blueDarkDialogWhenLarge;
                  break;
               case classic:
                  selectedTheme = ThemeVariant.classicDialogWhenLarge;
                  break;
               case darkBlue:
                  selectedTheme = ThemeVariant.blueDarkDialogWhenLarge;
                  break;
               case darkEink:
                  selectedTheme = ThemeVariant.darkEinkDialogWhenLarge;
            }

            if (selectedTheme != ThemeVariant.other && selectedTheme != currentTheme) {
               activity.setTheme(selectedTheme.themeId);
            }
      }

   }

   public static void syncSystemTheme(Context context) {
      ColorSchemeStore colorScheme = ColorSchemeStore.instanceFor(context);
      ThemeMode currentTheme = (ThemeMode)colorScheme.themeOption.getEnum();
      // Non-e-ink modes are never changed. Within e-ink, a dark-background profile selects eink
      // and any other profile selects darkEink.
      if (currentTheme.isEink()) {
         ColorProfile colorProfile = ColorProfile.current(context);
         ThemeMode recommendedTheme = colorProfile.isDarkBackground() ? ThemeMode.eink : ThemeMode.darkEink;
         // The option is written only when it differs, so calling this again with the same profile
         // stores nothing.
         if (colorScheme.themeOption.getEnum() != recommendedTheme) {
            colorScheme.themeOption.setEnum(recommendedTheme);
         }

      }
   }

   private static enum DisplayKind {
      unknown,
      screen,
      dialog,
      dialogWhenLarge;
   }

   /**
    * Each code must be unique and equal to the value that the matching style stores in
    * themeVariantCode. other has themeId -1, but applyThemeStyle never passes other to setTheme.
    */
   private static enum ThemeVariant {
      other(0, -1, ThemeManager.DisplayKind.unknown),
      classic(1, R.style.classicTheme, ThemeManager.DisplayKind.screen),
      classicDialog(2, R.style.classicDialogTheme, ThemeManager.DisplayKind.dialog),
      classicDialogWhenLarge(3, R.style.classicDialogWhenLargeTheme, ThemeManager.DisplayKind.dialogWhenLarge),
      eink(4, R.style.einkTheme, ThemeManager.DisplayKind.screen),
      einkDialog(5, R.style.einkDialogTheme, ThemeManager.DisplayKind.dialog),
      einkDialogWhenLarge(6, R.style.einkDialogWhenLargeTheme, ThemeManager.DisplayKind.dialogWhenLarge),
      blueLight(7, R.style.blueLightTheme, ThemeManager.DisplayKind.screen),
      blueLightDialog(8, R.style.blueLightDialogTheme, ThemeManager.DisplayKind.dialog),
      blueLightDialogWhenLarge(9, R.style.blueLightDialogWhenLargeTheme, ThemeManager.DisplayKind.dialogWhenLarge),
      blueDark(10, R.style.blueDarkTheme, ThemeManager.DisplayKind.screen),
      blueDarkDialog(11, R.style.blueDarkDialogTheme, ThemeManager.DisplayKind.dialog),
      blueDarkDialogWhenLarge(12, R.style.blueDarkDialogWhenLargeTheme, ThemeManager.DisplayKind.dialogWhenLarge),
      darkEink(13, R.style.darkEinkTheme, ThemeManager.DisplayKind.screen),
      darkEinkDialog(14, R.style.darkEinkDialogTheme, ThemeManager.DisplayKind.dialog),
      darkEinkDialogWhenLarge(15, R.style.darkEinkDialogWhenLargeTheme, ThemeManager.DisplayKind.dialogWhenLarge);

      int code;
      int themeId;
      DisplayKind displayAs;

      private ThemeVariant(int code, int themeId, DisplayKind displayAs) {
         this.code = code;
         this.themeId = themeId;
         this.displayAs = displayAs;
      }

      // The activity theme stores its variant code in a theme attribute.
      static ThemeVariant variantOf(Activity activity) {
         TypedValue value = new TypedValue();
         // With resolveRefs true, references are followed to the final value. An unresolved
         // attribute, or a code that matches no variant, yields other.
         if (activity.getTheme().resolveAttribute(R.attr.themeVariantCode, value, true)) {
            ThemeVariant[] variants = values();
            int count = variants.length;

            for(int index = 0; index < count; ++index) {
               ThemeVariant variant = variants[index];
               if (variant.code == value.data) {
                  return variant;
               }
            }
         }

         return other;
      }
   }
}
