/*
 * Both factories start from the same rounded rectangle and differ only in fill and stroke. Sizes
 * are given in dp and converted through the DisplayUtil passed in.
 */
package com.calbeno.xm.sdk.common.ui.drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;

/**
 * Rounded backgrounds of the invite buttons: the positive one filled with the base colour, the
 * negative one white with a base-colour outline.
 */
public final class InviteButtonBackground {
    private static final float CORNER_RADIUS_DP = 4f;
    private static final float STROKE_WIDTH_DP = 1f;

    private InviteButtonBackground() {
    }

    /**
     * Each call builds a new GradientDrawable, so two buttons never share one mutable background.
     */
    public static Drawable enabledPositiveButton(Context context, DisplayUtil displayUtil, int baseColor) {
        GradientDrawable drawable = roundedRectangle(displayUtil);
        drawable.setColor(baseColor);
        return drawable;
    }

    public static Drawable enabledNegativeButton(Context context, DisplayUtil displayUtil, int baseColor) {
        GradientDrawable drawable = roundedRectangle(displayUtil);
        drawable.setColor(Util.getColorFromResource(context, com.calbeno.xm.sdk.core.R.color.EXP_white));
        // At density 2.0 the 1 dp stroke is 2 px; the outline takes the same colour as the
        // positive button's fill.
        drawable.setStroke(displayUtil.dpToPx(STROKE_WIDTH_DP), baseColor);
        return drawable;
    }

    private static GradientDrawable roundedRectangle(DisplayUtil displayUtil) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // At density 3.0 the 4 dp radius becomes 12 px, applied to all four corners.
        drawable.setCornerRadius(displayUtil.dpToPx(CORNER_RADIUS_DP));
        return drawable;
    }
}
