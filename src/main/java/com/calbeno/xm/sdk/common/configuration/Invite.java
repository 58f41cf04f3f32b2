/*
 * Holds the invite settings Gson reads and turns the colour components into one Android ARGB int.
 * getBaseColorCode checks the length first and then each component's range, and falls back to a
 * single fixed default. It logs a warning only when a colour was given but rejected.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

import java.io.Serializable;

/**
 * The invite screen's settings: the logo and header image file names (from the app's assets) and
 * the base colour of its buttons and links, given as RGB or RGBA components.
 */
public class Invite implements Serializable {

    @SerializedName("logo")
    private String logo;
    @SerializedName("header")
    private String header;
    @SerializedName("baseColor")
    private int[] baseColor;

    /**
     * Opaque fallback, used whenever baseColor is absent or rejected.
     */
    private final int defaultBaseColor = Color.argb(255, 0, 114, 206);

    public String getLogo() {
        return logo;
    }

    public String getHeader() {
        return header;
    }

    public int[] getBaseColor() {
        return baseColor;
    }

    /**
     * [R, G, B] or [R, G, B, A], each 0 to 255. A missing or invalid colour gives the default.
     */
    public int getBaseColorCode() {
        // A missing colour is silent; a present one of any other length, such as [10, 20], is
        // warned about.
        if (baseColor == null || (baseColor.length != 3 && baseColor.length != 4)) {
            if (baseColor != null) {
                Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG,
                        "Incorrect invite base color in configuration. Use the default color.");
            }
            return defaultBaseColor;
        }
        for (int c : baseColor) {
            if (c < 0 || c > 255) {
                Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG,
                        "Incorrect invite base color in configuration. Use the default color.");
                return defaultBaseColor;
            }
        }
        // [10, 20, 30] gives alpha 255, so fully opaque; [10, 20, 30, 128] gives alpha 128.
        int alpha = baseColor.length == 4 ? baseColor[3] : 255;
        return Color.argb(alpha, baseColor[0], baseColor[1], baseColor[2]);
    }
}
