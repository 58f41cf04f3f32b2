/*
 * Turns the configured pagination text into an enum value, never failing on bad input.
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * How the survey page lays out its questions, from a measure's "paginationType".
 */
public enum PaginationType {
    DEFAULT,
    PAGED;

    /**
     * Matches a name regardless of case. A null, blank or unknown name gives DEFAULT.
     */
    public static PaginationType getPaginationTypeForString(String type) {
        // "paged" and "Paged" both give PAGED; "pages" gives DEFAULT.
        for (PaginationType value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
