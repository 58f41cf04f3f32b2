/*
 * Holds three colors as RGB or RGBA component arrays read by Gson and converts each one to an
 * Android packed ARGB int on demand. Each code getter passes its cache field to resolveColorCode
 * and stores the result, so conversion and validation happen only on the first call. Later setter
 * calls do not change a code that has already been resolved. An invalid or missing array gives a
 * fixed default color. Equality and hashing use only the raw arrays.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Color settings of the survey screen, given as RGB or RGBA component arrays.
 * Missing or invalid colors fall back to defaults.
 */
public class Survey implements Serializable {

    @SerializedName("closeButtonColor")
    private int[] closeButtonColor;
    @SerializedName("closeButtonBackgroundColor")
    private int[] closeButtonBackgroundColor;
    @SerializedName("headerColor")
    private int[] headerColor;

    /**
     * These fields stay null until the matching code getter first runs, then hold the resolved or
     * default color.
     */
    private Integer closeButtonColorCode;
    private Integer closeButtonBackgroundColorCode;
    private Integer headerColorCode;
    private final int defaultCloseButtonColor = Color.argb(255, 0, 0, 0);
    private final int defaultCloseButtonBackgroundColor = Color.argb(255, 255, 255, 255);
    /**
     * A half-transparent white: alpha 128 over full RGB.
     */
    private final int defaultHeaderColor = Color.argb(128, 255, 255, 255);

    /**
     * A non-null buffer is returned unchanged. Otherwise the array is converted; example: [255, 0,
     * 0] gives argb(255, 255, 0, 0), opaque red, and [0, 0, 255, 128] takes alpha 128 from the
     * fourth element, which moves to the front in argb.
     */
    private int resolveColorCode(Integer buffer, int[] color, Integer defaultValue) {
        Integer result = buffer;
        if (result == null) {
            if (!isValidColor(color)) {
                Logging.alwaysLog(Logging.LogLevel.WARN,
                        LogTags.CONFIG,
                        "Incorrect color code in configuration. Use a default color.");
                // The caller caches the default as well, so the warning is logged at most once per
                // color.
                result = defaultValue;
            } else {
                if (color.length == 4) {
                    result = Color.argb(color[3], color[0], color[1], color[2]);
                } else {
                    result = Color.argb(255, color[0], color[1], color[2]);
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Survey survey = (Survey) o;

        // The cached codes and defaults are left out, so two objects with equal arrays are equal
        // whether or not their codes have been resolved.
        return Arrays.equals(closeButtonColor, survey.closeButtonColor)
                && Arrays.equals(closeButtonBackgroundColor, survey.closeButtonBackgroundColor)
                && Arrays.equals(headerColor, survey.headerColor);
    }

    public int[] getCloseButtonBackgroundColor() {
        return closeButtonBackgroundColor;
    }

    public int getCloseButtonBackgroundColorCode() {
        closeButtonBackgroundColorCode = resolveColorCode(
                closeButtonBackgroundColorCode,
                closeButtonBackgroundColor,
                defaultCloseButtonBackgroundColor);
        return closeButtonBackgroundColorCode;
    }

    public int[] getCloseButtonColor() {
        return closeButtonColor;
    }

    public int getCloseButtonColorCode() {
        closeButtonColorCode = resolveColorCode(closeButtonColorCode, closeButtonColor, defaultCloseButtonColor);
        return closeButtonColorCode;
    }

    public int[] getHeaderColor() {
        return headerColor;
    }

    public int getHeaderColorCode() {
        headerColorCode = resolveColorCode(headerColorCode, headerColor, defaultHeaderColor);
        return headerColorCode;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(closeButtonColor);
        result = 31 * result + Arrays.hashCode(closeButtonBackgroundColor);
        result = 31 * result + Arrays.hashCode(headerColor);
        return result;
    }

    public void setCloseButtonBackgroundColor(int[] closeButtonBackgroundColor) {
        this.closeButtonBackgroundColor = closeButtonBackgroundColor;
    }

    public void setCloseButtonColor(int[] closeButtonColor) {
        this.closeButtonColor = closeButtonColor;
    }

    public void setHeaderColor(int[] headerColor) {
        this.headerColor = headerColor;
    }

    @Override
    public String toString() {
        // Formats each array the way Arrays.toString does, or as "null".
        StringBuffer buffer = new StringBuffer();
        buffer.append("Survey{");
        buffer.append("closeButtonColor=");
        if (closeButtonColor == null) {
            buffer.append("null");
        } else {
            buffer.append('[');
            for (int i = 0; i < closeButtonColor.length; ++i) {
                buffer.append(i == 0 ? "" : ", ").append(closeButtonColor[i]);
            }
            buffer.append(']');
        }

        buffer.append(", closeButtonBackgroundColor=");
        if (closeButtonBackgroundColor == null) {
            buffer.append("null");
        } else {
            buffer.append('[');
            for (int i = 0; i < closeButtonBackgroundColor.length; ++i) {
                buffer.append(i == 0 ? "" : ", ").append(closeButtonBackgroundColor[i]);
            }
            buffer.append(']');
        }

        buffer.append(", headerColor=");
        if (headerColor == null) {
            buffer.append("null");
        } else {
            buffer.append('[');
            for (int i = 0; i < headerColor.length; ++i) {
                buffer.append(i == 0 ? "" : ", ").append(headerColor[i]);
            }
            buffer.append(']');
        }

        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Accepts only 3 or 4 components, each from 0 to 255; for example, [256, 0, 0] or [0, 0] is
     * rejected, and so is null.
     */
    boolean isValidColor(int[] color) {
        if (color == null
                || !(color.length == 4 || color.length == 3)) {
            return false;
        }

        for (int c : color) {
            if (c < 0 || c > 255) {
                return false;
            }
        }
        return true;
    }
}
