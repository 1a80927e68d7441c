/*
 * Converts brightness and warmth percentages, each clamped to 0..100, into per-channel output
 * levels. The two factories build a mapper either from two raw counts directly or from how the
 * counts compare to each other. The scaling methods then apply the mapper to a raw value.
 */
package org.zenvovel.eink;

final class BrightnessMapper {
    final double brightness;
    final double warmth;

    BrightnessMapper(double brightness, double warmth) {
        this.brightness = Math.max(0, Math.min(100, brightness));
        this.warmth = Math.max(0, Math.min(100, warmth));
    }

    /**
     * The channel with the larger share gets the full brightness. Example: with brightness 80,
     * warmth 25 and value 200, brightnessFor uses level 75, giving 200*80/100*75/75 = 160.
     */
    private int scale(int value, double channelLevel) {
        return (int) Math.round(
            value * brightness / 100.0 * channelLevel
                / Math.max(warmth, 100.0 - warmth));
    }

    static BrightnessMapper fromRatios(
            int b, int bMax, int w, int wMax, double fallbackWarmth) {
        double bF = b * 100.0 / bMax;
        double wF = w * 100.0 / wMax;
        // Example: b=50/100 and w=150/200 give bF 50 and wF 75, so brightness is 75 and warmth is
        // 75*100/125 = 60. When both are zero, fallbackWarmth avoids dividing by zero.
        return new BrightnessMapper(
            Math.max(bF, wF), bF + wF != 0 ? wF * 100.0 / (bF + wF) : fallbackWarmth);
    }

    static BrightnessMapper fromCounts(
            boolean useCounts, int b, int bMax, int w, int wMax, double fallbackWarmth) {
        return useCounts ? new BrightnessMapper(b * 100.0 / bMax, w * 100.0 / wMax)
            : fromRatios(b, bMax, w, wMax, fallbackWarmth);
    }

    int brightnessFor(int raw) {
        return scale(raw, 100 - warmth);
    }

    int brightnessOrRaw(boolean raw, int value) {
        return raw ? (int) Math.round(value * brightness / 100.0) : brightnessFor(value);
    }

    BrightnessMapper withOverrides(int b, int w) {
        return new BrightnessMapper(b >= 0 ? b : brightness, w >= 0 ? w : warmth);
    }

    int warmthOrRaw(boolean raw, int value) {
        return raw ? (int) Math.round(value * warmth / 100.0) : warmthFor(value);
    }

    int warmthFor(int raw) {
        return scale(raw, warmth);
    }
}
