/*
 * Builds and caches one color scheme per resolved profile name. Each setting is seeded from a
 * bundled JSON asset and stored in the Colors section under keys of the form name:Option, so
 * stored values override the asset defaults. Callers get instances through fromSettings, current
 * or forName, which map the special day and night ids to an e-ink or default profile name before
 * looking in the static cache. The wallpaper setting holds a URI, and loadWallpaperBitmap decodes
 * it into a shared WallpaperCache once per file and fill mode. averageBackgroundColor reads its
 * color from that same cache, and isDarkBackground compares it with the text color to choose the
 * highlight blend mode and the result of adjustForBackground.
 */
package app.reader.display;

import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;
import settings.LongSetting;
import settings.StringSetting;

import util.ColorUtils;
import util.IoUtils;

import app.fonts.PageRenderer;
import app.fonts.PageRenderer.BlendMode;
import app.fonts.PageRenderer.FillMode;
import render.Strings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;

import org.zenvovel.eink.EinkSettings;
import org.zenvovel.eink.NativeInversion;
import org.zenvovel.filesystem.UriFile;
import org.json.JSONObject;

public final class ColorProfile {
   /**
    * Keyed by the resolved profile name (for example defaultDark), not by the requested id. A
    * request for __day__ and a direct request for its resolved name therefore share one instance,
    * which keeps the profileId of whichever request created it.
    */
   private static final HashMap profileCache = new HashMap();
   public final Context appContext;
   public final String profileName;
   /**
    * The id as requested, which may be __day__ or __night__; profileName holds what that id
    * resolved to.
    */
   public final String profileId;
   public final StringSetting wallpaper;
   public final LongSetting backgroundColor;
   public final EnumSetting fillMode;
   public final LongSetting selectionBackground;
   public final LongSetting selectionForeground;
   public final LongSetting highlightBackground;
   public final LongSetting highlightForeground;
   public final LongSetting textColor;
   public final LongSetting hyperlinkColor;
   public final LongSetting visitedHyperlinkColor;
   public final LongSetting footerBackground;
   public final LongSetting footerForeground;
   public final LongSetting footerUnreadForeground;
   public final EnumSetting cssMode;
   public final ClampedIntSetting screenBrightnessLevel;
   public final ClampedIntSetting screenWarmthLevel;
   /**
    * Holds the last decoded wallpaper and its average color; all writes to it happen while holding
    * this object's lock.
    */
   private final WallpaperCache wallpaperCache = new WallpaperCache();

   /**
    * Every color option lives in the Colors section under profile:name, so each profile keeps its
    * own copy; value is only the default used when nothing is stored.
    */
   private static LongSetting longSetting(ContentConfigStore store, String profile, String name, long value) {
      return store.newLongSetting("Colors", profile + ":" + name, value);
   }

   /**
    * The default comes from the profile JSON entry jsonKey, falling back to defaultColorString
    * when that key is absent, and is then run through ColorUtils.parse.
    */
   private static LongSetting colorSetting(ContentConfigStore store, String profile, String name, JSONObject json, String jsonKey, String defaultColorString) {
      return longSetting(store, profile, name, ColorUtils.parse(json.optString(jsonKey, defaultColorString)));
   }

   private ColorProfile(Context context, String profileName, String profileId) {
      this.appContext = context.getApplicationContext();
      this.profileName = profileName;
      this.profileId = profileId;
      // A missing or unreadable asset yields an empty object, so each optString below returns its
      // fallback.
      JSONObject pj = loadProfileJson(context, profileName);
      ContentConfigStore store = ContentConfigStore.getInstance(context);
      String pjBg = pj.optString("background");
      long bgColor = ColorUtils.parse(pjBg);
      // "~~~" marks a wallpaper that was never stored; the branches below replace it on first
      // creation and leave any stored value untouched.
      this.wallpaper = store.newStringSetting("Colors", profileName + ":Wallpaper", "~~~");
      // If the background entry parses as a valid color, the profile has no wallpaper and that
      // color becomes the background default. Otherwise the raw background string is kept as the
      // wallpaper URI, and the background default is gray 128,128,128.
      if (ColorUtils.isValid(bgColor)) {
         if ("~~~".equals(this.wallpaper.getString())) {
            this.wallpaper.setString("");
         }

         this.backgroundColor = longSetting(store, profileName, "Background", bgColor);
      } else {
         if ("~~~".equals(this.wallpaper.getString())) {
            this.wallpaper.setString(pjBg);
         }

         this.backgroundColor = longSetting(store, profileName, "Background", ColorUtils.rgb(128, 128, 128));
      }

      FillMode fmDef = FillMode.tile;

      // optString returns an empty string for a missing key, and valueOf then throws, which keeps
      // tile; any name that is not a FillMode constant does the same.
      try {
         fmDef = PageRenderer.FillMode.valueOf(pj.optString("fill"));
      } catch (Exception e) {
      }

      this.fillMode = store.newEnumSetting("Colors", profileName + ":FillMode", fmDef);
      this.selectionBackground = colorSetting(store, profileName, "SelectionBackground", pj, "selection:bg", null);
      this.selectionForeground = colorSetting(store, profileName, "SelectionForeground", pj, "selection:fg", null);
      this.highlightBackground = colorSetting(store, profileName, "Highlighting", pj, "highlighting:bg", null);
      this.highlightForeground = colorSetting(store, profileName, "HighlightingForeground", pj, "highlighting:fg", null);
      this.textColor = colorSetting(store, profileName, "Text", pj, "text", "#000000");
      this.hyperlinkColor = colorSetting(store, profileName, "Hyperlink", pj, "hyperlink", "");
      this.visitedHyperlinkColor = colorSetting(store, profileName, "VisitedHyperlink", pj, "hyperlink:visited", "");
      this.footerBackground = colorSetting(store, profileName, "FooterNGBackgroundOption", pj, "footer:bg", "#888888");
      this.footerForeground = colorSetting(store, profileName, "FooterNGForegroundOption", pj, "footer:active", "#888888");
      this.footerUnreadForeground = colorSetting(store, profileName, "FooterNGForegroundUnreadOption", pj, "footer:inactive", "#888888");
      WallpaperMode cssDef = ColorProfile.WallpaperMode.use;

      // Same fallback as fill: a missing or unknown css value keeps use.
      try {
         cssDef = ColorProfile.WallpaperMode.valueOf(pj.optString("css"));
      } catch (Exception e) {
      }

      this.cssMode = store.newEnumSetting("Colors", profileName + ":CSSDefined", cssDef);
      // Both levels accept -1 through 100 and start at -1, one below the 0 to 100 span.
      this.screenBrightnessLevel = store.newClampedIntSetting("Colors", profileName + ":screenBrightnessLevel", -1, 100, -1);
      this.screenWarmthLevel = store.newClampedIntSetting("Colors", profileName + ":screenWarmthLevel", -1, 100, -1);
   }

   /**
    * Unlike current, swaps the night id for the day id while NativeInversion reports inversion;
    * any other id, and night without inversion, passes to forName unchanged.
    */
   public static ColorProfile fromSettings(Context context) {
      String profileId = ReaderDisplaySettings.instanceFor(context).colorProfileName.getString();
      if (NativeInversion.isInverted() && "__night__".equals(profileId)) {
         profileId = "__day__";
      }

      return forName(context, profileId);
   }

   /**
    * Resolves __day__ and __night__ to the e-ink or default light or dark profile, based on the
    * e-ink screen setting at call time; any other id is itself the profile name. Example:
    * __night__ with e-ink enabled gives einkDark. The first request for a name builds and caches
    * the instance, and later requests return the cached one.
    */
   public static ColorProfile forName(Context context, String profileId) {
      String profileName;
      switch (profileId) {
         case "__day__":
            if (EinkSettings.getInstance(context).eInkScreen.isEnabled()) {
               profileName = "einkLight";
            } else {
               profileName = "defaultLight";
            }
            break;
         case "__night__":
            if (EinkSettings.getInstance(context).eInkScreen.isEnabled()) {
               profileName = "einkDark";
            } else {
               profileName = "defaultDark";
            }
            break;
         default:
            profileName = profileId;
      }

      ColorProfile profile = (ColorProfile)profileCache.get(profileName);
      if (profile == null) {
         profile = new ColorProfile(context, profileName, profileId);
         profileCache.put(profileName, profile);
      }

      return profile;
   }

   /**
    * Uses the stored profile id as is, without the inversion swap that fromSettings applies.
    */
   public static ColorProfile current(Context context) {
      return forName(context, ReaderDisplaySettings.instanceFor(context).colorProfileName.getString());
   }

   /**
    * Reads profile/<name>.json from the app assets; any failure, including a missing file or
    * invalid JSON, returns an empty object.
    */
   private static JSONObject loadProfileJson(Context context, String profileName) {
      try {
         InputStream stream = context.getAssets().open("profile/" + profileName + ".json");
         return new JSONObject(IoUtils.readString(stream));
      } catch (Exception e) {
         return new JSONObject();
      }
   }

   /**
    * Returns null for an empty wallpaper string, for a URI that does not resolve to an existing
    * file, or when parsing or lookup throws.
    */
   private UriFile wallpaperFile() {
      String str = this.wallpaper.getString();
      if ("".equals(str)) {
         return null;
      } else {
         try {
            Uri uri = Uri.parse(str);
            UriFile file = UriFile.createFileByUri(this.appContext, uri);
            if (file != null && file.exists()) {
               return file;
            }
         } catch (Exception e) {
         }

         return null;
      }
   }

   /**
    * The unlocked check returns a ready bitmap without taking the lock, and the check repeated
    * under the lock keeps a second thread from decoding the same file again. After a failed
    * decode, bitmap stays null while the file and fill mode are recorded, so later calls for that
    * pair return null without decoding again.
    */
   public Bitmap loadWallpaperBitmap() {
      UriFile file = this.wallpaperFile();
      if (file == null) {
         return null;
      } else {
         FillMode fillMode = this.getFillMode();
         if (wallpaperCache.bitmap != null && file.equals(wallpaperCache.file) && fillMode == wallpaperCache.fillMode) {
            return wallpaperCache.bitmap;
         }
         synchronized (this) {
            if (file.equals(wallpaperCache.file) && fillMode == wallpaperCache.fillMode) {
               return wallpaperCache.bitmap;
            } else {
               // Recording the key before decoding and resetting the average to -1 makes
               // averageBackgroundColor recompute it for the new bitmap.
               wallpaperCache.file = file;
               wallpaperCache.fillMode = fillMode;
               wallpaperCache.bitmap = null;
               wallpaperCache.decodedAt = -1;

               // Any error, including a stream that does not decode, is printed and leaves the
               // cached bitmap null.
               try (InputStream in = file.openInputStream()) {
                  Bitmap bitmap = BitmapFactory.decodeStream(in);
                  switch (fillMode) {
                     // Builds a 2w by 2h tile: the original at top left, a horizontal mirror at
                     // top right, both flips at bottom right and a vertical mirror at bottom left,
                     // so edges meet when the tile repeats. Each preScale flips in source space
                     // before the accumulated transform, and each postTranslate moves the result
                     // into the next quadrant.
                     case tileMirror:
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        Bitmap decodedAt = Bitmap.createBitmap(w * 2, h * 2, bitmap.getConfig());
                        Canvas canvas = new Canvas(decodedAt);
                        Paint paint = new Paint();
                        Matrix matrix = new Matrix();
                        canvas.drawBitmap(bitmap, matrix, paint);
                        // Tracing a source point (x, y), this step maps it to (2w - x, y); with w
                        // = 100, pixel (10, 0) lands at (190, 0).
                        matrix.preScale(-1.0F, 1.0F);
                        matrix.postTranslate(w * 2, 0.0F);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        // The point now maps to (2w - x, 2h - y), the bottom right quadrant
                        // flipped both ways.
                        matrix.preScale(1.0F, -1.0F);
                        matrix.postTranslate(0.0F, h * 2);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        // The point now maps to (x, 2h - y), the bottom left quadrant flipped
                        // vertically.
                        matrix.preScale(-1.0F, 1.0F);
                        matrix.postTranslate(-w * 2, 0.0F);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        wallpaperCache.bitmap = decodedAt;
                        break;
                     default:
                        wallpaperCache.bitmap = bitmap;
                  }
               } catch (Throwable e) {
                  e.printStackTrace();
               }

               return wallpaperCache.bitmap;
            }
         }
      }
   }

   /**
    * When a wallpaper is available, its average is cached in the shared decodedAt field and
    * computed only while that value is not a valid color. If another thread has replaced the
    * cached bitmap since this call loaded it, the average is computed for this call's bitmap and
    * not stored. Without a usable wallpaper, returns the background setting, or gray 127,127,127
    * if that is not valid.
    */
   public long averageBackgroundColor() {
      Bitmap bitmap = this.loadWallpaperBitmap();
      if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
         synchronized (this) {
            if (bitmap != wallpaperCache.bitmap) {
               return ColorUtils.averageColor(bitmap);
            }
            if (!ColorUtils.isValid(wallpaperCache.decodedAt)) {
               wallpaperCache.decodedAt = ColorUtils.averageColor(bitmap);
            }

            return wallpaperCache.decodedAt;
         }
      } else {
         long bgColor = this.backgroundColor.getLong();
         return ColorUtils.isValid(bgColor) ? bgColor : ColorUtils.rgb(127, 127, 127);
      }
   }

   /**
    * The stored fill mode applies only to file: and content: URIs; any other scheme, an empty
    * string with no scheme, or a parse failure gives tile.
    */
   public FillMode getFillMode() {
      try {
         String scheme = Uri.parse(this.wallpaper.getString()).getScheme();
         if ("file".equals(scheme) || "content".equals(scheme)) {
            return (FillMode)this.fillMode.getEnum();
         }
      } catch (Exception e) {
      }

      return FillMode.tile;
   }

   /**
    * Returns color unchanged for backgrounds; otherwise ignores color and returns 0 when
    * isDarkBackground holds, 0xFFFFFF when it does not.
    */
   public long adjustForBackground(long color, boolean isBackground) {
      return isBackground ? color : ColorUtils.fromInt(this.isDarkBackground() ? 0 : 16777215);
   }

   /**
    * Computes relative luminance from linearized channels with the sRGB weights, then returns 0
    * above the 0.179 threshold and 0xFFFFFF otherwise. Example: gray 128 linearizes to about 0.216
    * per channel, so luminance 0.216 exceeds 0.179 and the result is 0.
    */
   public long contrastingColor(long background) {
      double lum = 0.2126 * linearize(ColorUtils.red(background)) + 0.7152 * linearize(ColorUtils.green(background)) + 0.0722 * linearize(ColorUtils.blue(background));
      return ColorUtils.fromInt(lum > 0.179 ? 0 : 16777215);
   }

   /**
    * Inverse sRGB transfer for one 0 to 255 channel: a linear segment up to 0.04045 and a 2.4
    * power curve above it. Example: channel 10 gives s of about 0.039 and returns about 0.0030.
    */
   private static double linearize(int channel) {
      double s = channel / 255.0;
      return s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
   }

   /**
    * Returns darken when isDarkBackground holds and lighten otherwise; the check may decode the
    * wallpaper through averageBackgroundColor.
    */
   public BlendMode getHighlightMode() {
      return this.isDarkBackground() ? BlendMode.darken : BlendMode.lighten;
   }

   /**
    * True only when both colors are valid and the text's red+green+blue sum is below the
    * background's. Example: black text (sum 0) on an average background of 200,200,200 (sum 600)
    * returns true.
    */
   public boolean isDarkBackground() {
      long text = this.textColor.getLong();
      long bg = this.averageBackgroundColor();
      return ColorUtils.isValid(text) && ColorUtils.isValid(bg) && ColorUtils.red(text) + ColorUtils.green(text) + ColorUtils.blue(text) < ColorUtils.red(bg) + ColorUtils.green(bg) + ColorUtils.blue(bg);
   }

   /**
    * Values of the cssMode setting, each carrying the string resource shown for it.
    */
   public static enum WallpaperMode {
      use(Strings.cssUse),
      invert(Strings.cssInvert),
      ignore(Strings.cssIgnore);

      public final int stringResourceId;

      private WallpaperMode(int resourceId) {
         this.stringResourceId = resourceId;
      }
   }

   /**
    * An inner class, so each ColorProfile owns its own cache; decodedAt holds the cached average
    * color and is -1 until computed.
    */
   private class WallpaperCache {
      private UriFile file;
      private PageRenderer.FillMode fillMode;
      private Bitmap bitmap;
      private long decodedAt;

      private WallpaperCache() {
         this.decodedAt = -1L;
      }
   }
}
