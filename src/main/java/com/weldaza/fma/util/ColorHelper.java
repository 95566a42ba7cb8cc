/*
 * Derives related ARGB colours, choosing between black and white by the colour's perceived
 * brightness.
 */
package com.weldaza.fma.util;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints.
 */
public class ColorHelper {

    // The largest shift towards black or white, reached with factor 1
    private static final float MAX_SHIFT = 0.25f;

    /**
     * The colour with its alpha multiplied by factor.
     */
    public static int adjustAlpha(int color, float factor) {
        // For example, alpha 200 with factor 0.5 gives 100; results are clamped to 0–255, so
        // factor 2 on 200 stays at 255.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Moves a light colour towards black and a dark colour towards white, by factor times a quarter
     * of the way, so a smaller factor stays closer to the original colour.
     */
    public static int colorByDarkeningOrLighteningTo(int color, float factor) {
        // For example, white with factor 1 has shift 0.25 and target 0, so each channel becomes
        // round(255 − 63.75) = 191; alpha is kept.
        float shift = Math.max(0f, Math.min(1f, factor)) * MAX_SHIFT;
        int target = isLight(color) ? 0 : 255;
        return Color.argb(Color.alpha(color), blend(Color.red(color), target, shift),
                blend(Color.green(color), target, shift), blend(Color.blue(color), target, shift));
    }

    /**
     * Black on light backgrounds, white on dark ones.
     */
    public static int textColorForBackground(int backgroundColor) {
        return isLight(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    private static boolean isLight(int color) {
        // Weighted brightness with weights 0.299, 0.587 and 0.114; for example, grey 128 gives
        // 0.502 and counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    private static int blend(int from, int to, float amount) {
        return Math.round(from + (to - from) * amount);
    }
}
