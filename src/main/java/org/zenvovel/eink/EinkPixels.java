package org.zenvovel.eink;

/**
 * Turns ARGB pixels into pure black and white for e-ink screens, which show no gray without
 * ghosting. Each pixel's darkness (its opacity times one minus its luma) is compared with a 4x4
 * ordered-dither threshold; the matrix is anchored at screen coordinates, so a region drawn again
 * at the same place gets the same pattern.
 */
public abstract class EinkPixels {
    /**
     * Cell n stands for threshold (n + 0.5) / 16.
     */
    private static final int[][] bayerMatrix = {
        {0, 8, 2, 10},
        {12, 4, 14, 6},
        {3, 11, 1, 9},
        {15, 7, 13, 5}
    };

    /**
     * Rewrites pixels in place: every pixel becomes opaque black (0xFF000000) or opaque white
     * (0xFFFFFFFF). The pixels are rows of stride entries whose first pixel sits at (left, top)
     * on the screen. Example: an opaque pixel of luma 0.3 is 0.7 dark, so it turns black in the
     * cells whose threshold is below 0.7.
     */
    public static void quantize(int[] pixels, int stride, int left, int top) {
        if (stride <= 0) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            final int color = pixels[i];
            final int alpha = color >>> 24;
            final int red = (color >> 16) & 0xFF;
            final int green = (color >> 8) & 0xFF;
            final int blue = color & 0xFF;
            // Rec. 601 luma in 0..255
            final float luma = 0.299f * red + 0.587f * green + 0.114f * blue;
            final float darkness = alpha / 255f * (1f - luma / 255f);
            final int x = left + i % stride;
            final int y = top + i / stride;
            final float threshold = (bayerMatrix[y & 3][x & 3] + 0.5f) / 16f;
            pixels[i] = darkness > threshold ? 0xFF000000 : 0xFFFFFFFF;
        }
    }
}
