/*
 * Holds a reference to the DisplayMetrics it is given and reads their density on each conversion.
 */
package com.calbeno.xm.sdk.common.utils;

import android.util.DisplayMetrics;

/**
 * Converts density-independent sizes to pixels for one display.
 */
public class DisplayUtil {
    private final DisplayMetrics displayMetrics;

    public DisplayUtil(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    /**
     * Rounded to the nearest pixel: 8 dp at density 2.0 is 16 px.
     */
    public int dpToPx(float dp) {
        // Halves round up: 1.5 dp at density 1.0 gives 2 px.
        return Math.round(dp * displayMetrics.density);
    }
}
