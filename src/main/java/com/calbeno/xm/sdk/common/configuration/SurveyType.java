/*
 * Parses a stored survey type name back into the enum, falling back rather than failing.
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * The kind of survey a measure opens. A measure stores it as its name (setType), and
 * getTypeForString reads it back.
 */
public enum SurveyType {
    DEFAULT,
    SURVEY_MANAGEMENT;

    /**
     * Matches a name regardless of case. A null, blank or unknown name gives DEFAULT.
     */
    public static SurveyType getTypeForString(String type) {
        // "survey_management" gives SURVEY_MANAGEMENT, but "survey-management" gives DEFAULT
        // because the hyphen does not match.
        for (SurveyType value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
