/*
 * Converts a colour bitmap into a grayscale bitmap quantised to a chosen number of gray levels.
 * ditherBitmapWithLevels first unpacks the pixels into channel arrays scaled 0–1. It projects them
 * onto the dominant colour axis found by principalAxis and stretches the result between its 1st
 * and 99th percentiles in normalize. It then darkens colour edges the projection flattened in
 * suppressEdgeHalo and finally applies 4×4 ordered dithering. The shared values array is modified
 * in place only by normalize and suppressEdgeHalo, and alpha is copied from the source pixels.
 */
package org.zenvovel.eink;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public abstract class ImageDither {
    /**
     * Each rank from 0 to 15 appears once, so every 4×4 tile spreads the thresholds evenly. Rank r
     * becomes threshold (r + 0.5) / 16, so rank 0 gives 0.03125 and rank 15 gives 0.96875.
     */
    private static final int[][] bayerMatrix = {
        {0, 8, 2, 10},
        {12, 4, 14, 6},
        {3, 11, 1, 9},
        {15, 7, 13, 5}
    };
    /**
     * Luma coefficients that seed the power iteration, serve as the fallback axis and fix the sign
     * of the result.
     */
    private static final float[] lumaWeights = {0.299f, 0.587f, 0.114f};

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Euclidean RGB distance between two pixels of the flat arrays, ranging from 0 to sqrt(3) for
     * channels in 0–1.
     */
    private static float colorDistance(float[] red, float[] green, float[] blue, int index, int otherIndex) {
        final float deltaRed = red[index] - red[otherIndex];
        final float deltaGreen = green[index] - green[otherIndex];
        final float deltaBlue = blue[index] - blue[otherIndex];
        return (float) Math.sqrt(deltaRed * deltaRed + deltaGreen * deltaGreen + deltaBlue * deltaBlue);
    }

    // Dominant axis of the sampled colours, found by power iteration starting from the luma weights.
    private static float[] principalAxis(float[] red, float[] green, float[] blue) {
        final int total = red.length;
        // Samples about 20000 pixels at most. A 1000×1000 image (total 1000000) uses step 50 and
        // visits 20000 pixels, while images under 40000 pixels use step 1.
        final int step = Math.max(1, total / 20000);
        float redSum = 0;
        float greenSum = 0;
        float blueSum = 0;
        int count = 0;
        for (int i = 0; i < total; i += step) {
            redSum += red[i];
            greenSum += green[i];
            blueSum += blue[i];
            count++;
        }

        final float redMean = redSum / count;
        final float greenMean = greenSum / count;
        final float blueMean = blueSum / count;

        // Accumulates the six distinct entries of the symmetric 3×3 covariance matrix. Going by
        // the code, covarianceRed holds the red variance, and covarianceGreen and covarianceBlue
        // hold the red–green and red–blue covariances.
        float covarianceRed = 0;
        float covarianceGreen = 0;
        float covarianceBlue = 0;
        float varianceGreen = 0;
        float covarianceGreenBlue = 0;
        float varianceBlue = 0;
        for (int i = 0; i < total; i += step) {
            final float deltaRed = red[i] - redMean;
            final float deltaGreen = green[i] - greenMean;
            final float deltaBlue = blue[i] - blueMean;
            covarianceRed += deltaRed * deltaRed;
            covarianceGreen += deltaRed * deltaGreen;
            covarianceBlue += deltaRed * deltaBlue;
            varianceGreen += deltaGreen * deltaGreen;
            covarianceGreenBlue += deltaGreen * deltaBlue;
            varianceBlue += deltaBlue * deltaBlue;
        }

        covarianceRed /= count;
        covarianceGreen /= count;
        covarianceBlue /= count;
        varianceGreen /= count;
        covarianceGreenBlue /= count;
        varianceBlue /= count;

        float axisRed = lumaWeights[0];
        float axisGreen = lumaWeights[1];
        float axisBlue = lumaWeights[2];
        // Each pass multiplies the axis by the covariance matrix and renormalises it, moving it
        // toward the eigenvector with the largest eigenvalue; 25 passes is a fixed budget with no
        // convergence test.
        for (int i = 0; i < 25; i++) {
            final float nextRed = covarianceRed * axisRed + covarianceGreen * axisGreen + covarianceBlue * axisBlue;
            final float nextGreen = covarianceGreen * axisRed + varianceGreen * axisGreen + covarianceGreenBlue * axisBlue;
            final float nextBlue = covarianceBlue * axisRed + covarianceGreenBlue * axisGreen + varianceBlue * axisBlue;
            final float norm = (float) Math.sqrt(nextRed * nextRed + nextGreen * nextGreen + nextBlue * nextBlue);
            // A near-zero product means the colours barely vary along the current axis; a single
            // flat colour, for example, gives an all-zero matrix. The luma weights are then
            // returned as a copy, so the static array is never handed out.
            if (norm < 1e-6f) {
                return lumaWeights.clone();
            }
            axisRed = nextRed / norm;
            axisGreen = nextGreen / norm;
            axisBlue = nextBlue / norm;
        }

        // An eigenvector is defined only up to sign, so it is flipped when it points against the
        // luma weights; this keeps the projection rising with luma.
        if (axisRed * lumaWeights[0] + axisGreen * lumaWeights[1] + axisBlue * lumaWeights[2] < 0) {
            axisRed = -axisRed;
            axisGreen = -axisGreen;
            axisBlue = -axisBlue;
        }
        return new float[] {axisRed, axisGreen, axisBlue};
    }

    /**
     * Picks the element at floor(fraction × (n − 1)); with 20000 values, fraction 0.01 gives index
     * 199 and 0.99 gives index 19799.
     */
    private static float percentile(float[] sortedValues, float fraction) {
        if (sortedValues.length == 0) {
            return 0;
        }
        final int index = clampInt((int) (fraction * (sortedValues.length - 1)), 0, sortedValues.length - 1);
        return sortedValues[index];
    }

    // Darkens pixels on colour edges that lost their contrast in the gray projection.
    private static void suppressEdgeHalo(float[] red, float[] green, float[] blue, float[] values, int width, int height, float strength) {
        // A strength of zero or below disables the pass and leaves values untouched.
        if (strength <= 0) {
            return;
        }
        final int total = width * height;
        // The loops skip border pixels, so their edge and contrast stay 0, and the edgeValues <= 0
        // check later leaves them unchanged.
        final float[] edgeValues = new float[total];
        final float[] localContrast = new float[total];
        // Starting at a tiny positive value keeps the later division defined when no interior
        // pixel has a colour edge.
        float maximumEdge = 1e-6f;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                final int index = y * width + x;
                // Edge strength is the largest colour distance to the four direct neighbours.
                float edge = colorDistance(red, green, blue, index, index - 1);
                edge = Math.max(edge, colorDistance(red, green, blue, index, index + 1));
                edge = Math.max(edge, colorDistance(red, green, blue, index, index - width));
                edge = Math.max(edge, colorDistance(red, green, blue, index, index + width));
                edgeValues[index] = edge;
                if (edge > maximumEdge) {
                    maximumEdge = edge;
                }
                // The same four-neighbour maximum, taken on the normalised gray values, measures
                // how much of the colour edge survived the projection.
                final float contrast = Math.max(
                    Math.max(Math.abs(values[index] - values[index - 1]), Math.abs(values[index] - values[index + 1])),
                    Math.max(Math.abs(values[index] - values[index - width]), Math.abs(values[index] - values[index + width]))
                );
                localContrast[index] = contrast;
            }
        }

        for (int i = 0; i < values.length; i++) {
            if (edgeValues[i] <= 0) {
                continue;
            }
            // Halo is the relative colour edge minus three times the gray contrast, floored at 0.
            // For example, an edge at half the image maximum with gray contrast 0.1 gives 0.5 −
            // 0.3 = 0.2. That is above 0.15, so with strength 0.7 the value drops by 0.2 × 0.7 ×
            // 0.45 = 0.063.
            float halo = Math.max(0, Math.min(1, edgeValues[i] / maximumEdge) - localContrast[i] * 3f);
            if (halo > 0.15f) {
                values[i] = clamp(values[i] - halo * strength * 0.45f, 0f, 1f);
            }
        }
    }

    /**
     * Picks values at evenly spaced indices without averaging; it is used only to estimate
     * percentiles. Math.min stops float rounding from pushing the index past the end.
     */
    private static float[] downsample(float[] values, int targetCount) {
        final float[] result = new float[targetCount];
        final float step = (float) values.length / targetCount;
        for (int i = 0; i < targetCount; i++) {
            result[i] = values[Math.min(values.length - 1, (int) (i * step))];
        }
        return result;
    }

    private static void normalize(float[] values) {
        // Percentiles come from a sorted copy of at most 20000 values, so values itself keeps its
        // pixel order.
        final float[] sortedValues = values.length > 20000 ? downsample(values, 20000) : values.clone();
        Arrays.sort(sortedValues);
        final float minimum = percentile(sortedValues, 0.01f);
        final float maximum = percentile(sortedValues, 0.99f);
        // The 1e-4 floor prevents division by zero; for a flat image every value then maps to 0.
        // Values outside the 1st–99th percentile range clip to 0 or 1.
        final float range = Math.max(maximum - minimum, 1e-4f);
        for (int i = 0; i < values.length; i++) {
            values[i] = clamp((values[i] - minimum) / range, 0f, 1f);
        }
    }

    public static Bitmap ditherBitmap(Bitmap source) {
        // Defaults: 16 gray levels and a clarity strength of 0.7.
        return ditherBitmapWithLevels(source, 16, 0.7f);
    }

    public static Bitmap ditherBitmapWithLevels(Bitmap source, int levels, float clarityStrength) {
        if (source == null) {
            return null;
        }

        // Below 2 levels, levelSize would become infinite or negative, so 2 is the floor.
        levels = Math.max(2, levels);
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int total = width * height;
        final int[] sourceColors = new int[total];
        source.getPixels(sourceColors, 0, width, 0, 0, width, height);

        final float[] red = new float[total];
        final float[] green = new float[total];
        final float[] blue = new float[total];
        for (int i = 0; i < total; i++) {
            red[i] = Color.red(sourceColors[i]) / 255f;
            green[i] = Color.green(sourceColors[i]) / 255f;
            blue[i] = Color.blue(sourceColors[i]) / 255f;
        }

        // Projecting onto the dominant colour axis instead of fixed luma keeps colours apart that
        // differ mainly along that axis.
        final float[] axis = principalAxis(red, green, blue);
        final float[] values = new float[total];
        for (int i = 0; i < total; i++) {
            values[i] = axis[0] * red[i] + axis[1] * green[i] + axis[2] * blue[i];
        }
        normalize(values);
        suppressEdgeHalo(red, green, blue, values, width, height, clarityStrength);

        // Ordered (Bayer 4x4) dithering to the requested number of gray levels
        final float levelSize = 1f / (levels - 1);
        final int[] rendered = new int[total];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int index = y * width + x;
                final float threshold = (bayerMatrix[y % 4][x % 4] + 0.5f) / 16f;
                // For example, a value at 7.75 levels gives rank 7.75 + threshold, so the 12
                // cells with thresholds above 0.25 reach level 8.
                float rank = values[index] / levelSize + threshold;
                // Flooring the rank moves a pixel up one level in the share of tile cells whose
                // threshold exceeds one minus its fractional level. The clamp keeps float error at
                // the ends within 0–1.
                float value = clamp((float) Math.floor(rank) * levelSize, 0f, 1f);
                final int gray = clampInt((int) (value * 255f), 0, 255);
                // Alpha is carried over from the source, so transparent regions stay transparent.
                rendered[index] = Color.argb(Color.alpha(sourceColors[index]), gray, gray, gray);
            }
        }

        // The output is always ARGB_8888, whatever the source config.
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(rendered, 0, width, 0, 0, width, height);
        return result;
    }
}
