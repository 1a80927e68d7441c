/*
 * A front-light backend for the listed inkBOOK models. It reads and writes raw levels of 0..255
 * through inkbook.SettingsAccessor and a ContentResolver. Each available channel is a LightChannel
 * with its own LevelController. apply turns control on or off, and the percent setters go through
 * the controller. Channels turn percentages into raw levels and confirm each write by reading it
 * back. apply(on=true) must run before any write, because it sets the resolver that writes use.
 */
package org.zenvovel.eink;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

final class InkBookFrontLight extends FrontLightBackend {
    private ContentResolver resolver;
    private final LightChannel brightness;
    private final LightChannel warmth;

    /**
     * A null channel means the model lacks that light. Every overridden method checks for null
     * before using it.
     */
    private InkBookFrontLight(boolean hasBrightness, boolean hasWarmth) {
        brightness = hasBrightness ? new LightChannel(
            "brightness",
            (ToIntFunction<ContentResolver>) inkbook.SettingsAccessor::getBrightness,
            (ObjIntConsumer<ContentResolver>) inkbook.SettingsAccessor::setBrightness) : null;
        warmth = hasWarmth ? new LightChannel(
            "warmth",
            (ToIntFunction<ContentResolver>) inkbook.SettingsAccessor::getWarmth,
            (ObjIntConsumer<ContentResolver>) inkbook.SettingsAccessor::setWarmth) : null;
    }

    private final class LightChannel implements LevelController.LevelHost {
        final String name;
        final ToIntFunction reader;
        final ObjIntConsumer writer;
        /**
         * Each channel owns a controller, with the channel itself as host.
         */
        final LevelController controller = new LevelController(this);

        LightChannel(
                String name,
                ToIntFunction reader,
                ObjIntConsumer writer) {
            this.name = name;
            this.reader = reader;
            this.writer = writer;
        }

        private Integer readValue(ContentResolver r) {
            try {
                int value = reader.applyAsInt(r);
                // Values outside 0..255 count as unreadable, just like an exception.
                if (value < 0 || value > 255) {
                    return null;
                }
                return value;
            } catch (RuntimeException | LinkageError e) {
                Log.w("FBReader.EInk", "Cannot read inkBOOK " + name, e);
                return null;
            }
        }

        private boolean writeValue(Integer raw) {
            // Skips the write when the stored value already matches. After writing, success means
            // the value read back matches; an unreadable read-back counts as failure.
            if (raw.equals(read())) {
                return true;
            }
            try {
                writer.accept(resolver, raw);
                return raw.equals(read());
            } catch (RuntimeException | LinkageError e) {
                Log.w("FBReader.EInk", "Cannot set inkBOOK " + name, e);
            }
            return false;
        }

        public boolean isCurrent(Object value) {
            // LevelController.finishPending calls this with the level read when control was turned
            // on, so this writes that original level back.
            return writeLevel((Integer) value);
        }

        public Integer read() {
            return readValue(resolver);
        }

        int readPercent(Context context) {
            Integer raw = context != null ? readValue(context.getContentResolver()) : null;
            // Example: raw 128 gives 128*100/255 = 50.2, which rounds to 50. A missing context or
            // unreadable value gives -1.
            return raw != null ? Math.round(raw * 100.0f / 255) : -1;
        }

        public void notifyChanged() {
            LightSync.sync(this);
        }

        public boolean tryApply(Object value, int bPct, int wPct) {
            return applyPercent((Integer) value, bPct, wPct);
        }

        public boolean applyPercent(Integer base, int bPct, int wPct) {
            // The brightness channel uses bPct and the warmth channel uses wPct. Example: 40%
            // becomes 40*255/100 = 102.
            return writeValue(Math.round((this == brightness ? bPct : wPct) * 255f / 100));
        }

        public boolean writeLevel(Integer level) {
            return writeValue(level);
        }
    }

    static FrontLightBackend detect() {
        String modelRaw = Build.MODEL;
        String model = modelRaw != null ? modelRaw.toUpperCase(Locale.ROOT) : "";
        boolean tricolor;
        // The uppercased model name picks the light set. Unknown models return null so EinkFacade
        // can try its next option.
        switch (model) {
            case "PRIME":
                tricolor = false;
                break;
            case "LUMOS":
            case "PRIMEHD":
            case "INFINITY":
            case "CALYPSO":
            case "CALYPSOPLUS":
            case "EXPLORE":
            case "FOCUS":
                tricolor = true;
                break;
            default:
                return null;
        }
        // INKBOOK_EREADER gets brightness, plus warmth on tricolor models. Other devices get only
        // warmth, and only when tricolor, so PRIME on them gets nothing.
        boolean grayscale = device.DeviceModel.current() == device.DeviceModel.INKBOOK_EREADER;
        if (grayscale) {
            return new InkBookFrontLight(true, tricolor);
        }
        if (tricolor) {
            return new InkBookFrontLight(false, true);
        }
        return null;
    }

    @Override
    int getBrightness(Context context) {
        return brightness != null ? brightness.readPercent(context) : -1;
    }

    @Override
    int getWarmth(Context context) {
        return warmth != null ? warmth.readPercent(context) : -1;
    }

    @Override
    boolean hasBrightness() {
        return brightness != null;
    }

    @Override
    String getPrefKey() {
        return brightness != null ? "inkbook_front_light" : null;
    }

    @Override
    void apply(Context context, boolean on, int brightness, int warmth) {
        if (on) {
            // The resolver is set only when turning on. Turning off keeps the earlier one so the
            // controller can write the original level back.
            resolver = context.getApplicationContext().getContentResolver();
        }
        if (this.brightness != null) {
            // Each controller gets only its own channel's level and -1 for the other.
            this.brightness.controller.update(on, brightness, -1);
        }
        if (this.warmth != null) {
            this.warmth.controller.update(on, -1, warmth);
        }
    }

    @Override
    boolean setBrightnessPercent(Context context, int b) {
        return brightness != null && brightness.controller.setBrightness(b);
    }

    @Override
    boolean setWarmthPercent(Context context, int w) {
        return warmth != null && warmth.controller.setWarmth(w);
    }
}
