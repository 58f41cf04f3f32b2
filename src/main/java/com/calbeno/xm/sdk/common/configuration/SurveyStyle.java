/*
 * Parses configured style text into an enum whose fallback leaves the survey page on its own look.
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * The look of the survey page. LEGACY is sent as an empty style, so the survey page uses its own
 * default; every other style is sent by name.
 */
public enum SurveyStyle {
    LEGACY,
    MODERN;

    /**
     * Matches a name regardless of case. A null, blank or unknown name gives LEGACY.
     */
    public static SurveyStyle getStyleForString(String style) {
        // "modern" gives MODERN; "dark" gives LEGACY.
        for (SurveyStyle value : values()) {
            if (value.name().equalsIgnoreCase(style)) {
                return value;
            }
        }
        return LEGACY;
    }
}
